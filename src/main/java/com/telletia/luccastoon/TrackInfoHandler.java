/*
 * Fills the owner's track-info fields when info for one AudioItem arrives. Title and source come
 * from the item, and artist, album and genre come from the TrackInfo, or are blank when it is
 * null; comment is always blank. Dialog 3 is removed first, and dialog 2 is shown only after the
 * text is updated and prepared.
 */
package com.telletia.luccastoon;

final class TrackInfoHandler implements TrackInfoListener {
    final Audioplayer_1581937462_dc07909431 owner;		
	final AudioItem item;
	
	TrackInfoHandler(final Audioplayer_1581937462_dc07909431 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {		            	    	                
        owner.removeDialog(3);
		owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;
        if (trackInfo != null) {     
        	owner.infoArtist = trackInfo.artist;
    		owner.infoAlbum = trackInfo.album;
    		owner.infoGenre = trackInfo.genre;
        } else {
			owner.infoArtist = "";
    		owner.infoAlbum = "";
    		owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoSource = item.source;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}
}
