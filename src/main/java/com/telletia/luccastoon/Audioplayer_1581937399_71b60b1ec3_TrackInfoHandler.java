/*
 * Receives track info for one AudioItem and fills the owner's info fields, using the item's title
 * and description and the info's artist, album and genre. It then updates the text and shows
 * dialog 2 after removing dialog 3.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937399_71b60b1ec3_TrackInfoHandler implements TrackInfoListener {
    final Audioplayer_1581937399_71b60b1ec3 owner;
    final AudioItem item;

    Audioplayer_1581937399_71b60b1ec3_TrackInfoHandler(final Audioplayer_1581937399_71b60b1ec3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoDialog();
        this.owner.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty, as in the dialog runnable.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and text are set, unlike in the runnable.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
