/*
 * Fits one module's playlist manager, resource arrays and six track info fields into the shared
 * player screen. The base class asks it for four objects. A load-result handler stores load errors
 * in lastErrorMessage. A track info handler and a no-info runnable both fill the track fields, set
 * trackInfoLoaded and show dialog 2. An error runnable shows a toast. Dismissing the dialog clears
 * trackInfoLoaded.
 */
package com.telletia.luccastoon;

import android.content.Intent;

/**
 * The audio player screen of module 1581937522_1557e1de9b. Its track info shows the title,
 * artist, album, year, comment and description.
 */
public class Audioplayer_1581937522_1557e1de9b extends AudioPlayerActivity {
    /**
     * Year and description stand in the fourth and sixth places, matching the order of the values
     * that updateTrackInfoText passes.
     */
    private static final int[] TRACK_INFO_LABELS = {R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_description};

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    public Audioplayer_1581937522_1557e1de9b() {
        super("1581937522_1557e1de9b", Audioplayer_1581937522_1557e1de9b_PlaylistManager.class,
                Audioplayer_1581937522_1557e1de9b_PlaylistManager.getPackagePrefix(),
                "com.example.cartoons.PlaylistManager.extra.",
                R.array.audioplayer_1581937522_1557e1de9b_files, R.array.audioplayer_1581937522_1557e1de9b_titles,
                R.array.audioplayer_1581937522_1557e1de9b_descriptions, R.array.audioplayer_1581937522_1557e1de9b_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581937522_1557e1de9b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is reached only through the manager's static getter and setter, and is not
        // held by the activity.
        return Audioplayer_1581937522_1557e1de9b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581937522_1557e1de9b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.ResultCallback createResultCallback(AudioItem item) {
        return new Audioplayer_1581937522_1557e1de9b_ItemResultHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1581937522_1557e1de9b_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581937522_1557e1de9b_TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581937522_1557e1de9b_TrackInfoErrorRunnable(this);
    }

    @Override
    void onTrackInfoDismissed() {
        // Both info handlers set this to true just before they show dialog 2. This is the only
        // place in the shown code where it returns to false.
        trackInfoLoaded = false;
    }

    void handleLoadedItem(AudioItem item, LoadResult result) {
        // lastErrorMessage is written only for load error codes -3 and -1 and is never cleared
        // here, so a result is passed with whatever message was stored last.
        playLoadResult(item, result, lastErrorMessage);
    }

    void updateTrackInfoText() {
        makeTrackInfoText(TRACK_INFO_LABELS, trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }
}
