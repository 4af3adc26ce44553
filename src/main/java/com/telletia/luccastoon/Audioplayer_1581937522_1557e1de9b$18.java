package com.telletia.luccastoon;

/**
 * Shows the details dialog with only the item's own title and description, and no fetched info.
 */
final class Audioplayer_1581937522_1557e1de9b$18 implements Runnable {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b$18(Audioplayer_1581937522_1557e1de9b activity, AudioItem paramAudioItem) {
        this.activity = activity;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1581937522_1557e1de9b.access$5300(this.activity);
        Audioplayer_1581937522_1557e1de9b.access$5500(this.activity);
        // Artist, album, year and comment are cleared so values from an earlier track do not show.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1581937522_1557e1de9b.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
