/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and
 * comment left blank, then removes dialog 3 and shows dialog 2.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937522_1557e1de9b_TrackInfoDialogRunnable implements Runnable {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b_TrackInfoDialogRunnable(Audioplayer_1581937522_1557e1de9b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDialog();
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the
        // TrackInfoHandler calls it after.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoText();
        // The flag is set only after the text update, just before the dialog is shown.
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
