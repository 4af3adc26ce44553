/*
 * Runnable that removes dialog 3, refreshes the owner's track-info fields from one AudioItem's
 * title and source with artist, album, genre and comment blanked, updates the text, and then shows
 * dialog 2.
 */
package com.telletia.luccastoon;

final class TrackInfoDialogRunnable implements Runnable {
    final Audioplayer_1581937462_dc07909431 owner;		
	final AudioItem item;
	
	TrackInfoDialogRunnable(final Audioplayer_1581937462_dc07909431 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
        owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoSource = item.source;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);        
	}
}
