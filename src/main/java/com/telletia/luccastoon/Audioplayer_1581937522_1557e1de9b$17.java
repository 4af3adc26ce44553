package com.telletia.luccastoon;

/**
 * Fills the track detail fields from the fetched info and then shows dialog 2.
 */
final class Audioplayer_1581937522_1557e1de9b$17 implements TrackInfoListener {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b$17(Audioplayer_1581937522_1557e1de9b activity, AudioItem paramAudioItem) {
        this.activity = activity;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed first, so it is never left open under dialog 2.
        this.activity.removeDialog(3);
        Audioplayer_1581937522_1557e1de9b.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // With null info, artist, album and year become empty strings instead of stale values from
        // an earlier track.
        if (paramTrackInfo != null) {
            this.activity.trackArtist = paramTrackInfo.artist;
            this.activity.trackAlbum = paramTrackInfo.album;
            this.activity.trackYear = paramTrackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1581937522_1557e1de9b.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        Audioplayer_1581937522_1557e1de9b.access$5500(this.activity);
        // The dialog is shown last, so it reads fields that are already filled.
        this.activity.showDialog(2);
    }
}
