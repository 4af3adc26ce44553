/*
 * Gets TrackInfo for an AudioItem and fills the activity's track-info fields. Title and
 * description come from the item; artist, album and year come from the TrackInfo. Then it removes
 * dialog 3 and shows dialog 2.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937522_1557e1de9b_TrackInfoHandler implements TrackInfoListener {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b_TrackInfoHandler(Audioplayer_1581937522_1557e1de9b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.trackInfoLoaded = true;
        // Prepared after the fields and trackInfoLoaded are set, the reverse of the order in the
        // TrackInfoDialogRunnable.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
