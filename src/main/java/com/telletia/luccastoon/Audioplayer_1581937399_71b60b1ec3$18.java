package com.telletia.luccastoon;

final class Audioplayer_1581937399_71b60b1ec3$18 implements Runnable {
    final Audioplayer_1581937399_71b60b1ec3 owner;
    final AudioItem item;

    Audioplayer_1581937399_71b60b1ec3$18(final Audioplayer_1581937399_71b60b1ec3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same fields as onTrackInfo with a null TrackInfo, but disable runs before the
        // fields are set.
        this.owner.removeDialog(3);
        Audioplayer_1581937399_71b60b1ec3.stoptimer(this.owner);
        Audioplayer_1581937399_71b60b1ec3.disable(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1581937399_71b60b1ec3.startviews(this.owner);
        // This flag is set before dialog 2 is shown, as in onTrackInfo.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
