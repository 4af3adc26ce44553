/*
 * Fills the owner's track info fields from the item alone, leaving every other field empty, then
 * updates the text and shows dialog 2 after removing dialog 3.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937399_71b60b1ec3_TrackInfoDialogRunnable implements Runnable {
    final Audioplayer_1581937399_71b60b1ec3 owner;
    final AudioItem item;

    Audioplayer_1581937399_71b60b1ec3_TrackInfoDialogRunnable(final Audioplayer_1581937399_71b60b1ec3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same fields as onTrackInfo with a null TrackInfo, but prepareTrackInfoDialog
        // runs before the fields are set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoDialog();
        this.owner.prepareTrackInfoDialog();
        this.owner.infoTitle = this.item.title;
        // Blanking these fields means no values from a previously shown track remain.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
