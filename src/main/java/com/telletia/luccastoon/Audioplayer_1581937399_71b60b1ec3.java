/*
 * Supplies this module's pieces to AudioPlayerActivity: its PlaylistManager, its four resource
 * arrays, and handler objects for loading and track info, each built with this screen. None of the
 * fields is set here. handleLoadedItem passes loadErrorMessage to playLoadResult, and
 * updateTrackInfoText passes the six info fields to makeTrackInfoText. showingTrackInfo is cleared
 * whenever dialog 2 is dismissed.
 */
package com.telletia.luccastoon;

import android.content.Intent;

/**
 * The audio player screen of module 1581937399_71b60b1ec3. Its track info shows the title,
 * artist, album, genre, comment and description.
 */
public class Audioplayer_1581937399_71b60b1ec3 extends AudioPlayerActivity {
    /**
     * The order must match the values in updateTrackInfoText, because label i formats value i.
     */
    private static final int[] TRACK_INFO_LABELS = {R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_description};

    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    public Audioplayer_1581937399_71b60b1ec3() {
        // The arrays must come in files, titles, descriptions, track types order, since the parent
        // sends arrays[0] to arrays[3] under those extras.
        super("1581937399_71b60b1ec3", Audioplayer_1581937399_71b60b1ec3_PlaylistManager.class,
                Audioplayer_1581937399_71b60b1ec3_PlaylistManager.getPackagePrefix(),
                "com.example.kidsapp.PlaylistManager.extra.",
                R.array.audioplayer_1581937399_71b60b1ec3_files, R.array.audioplayer_1581937399_71b60b1ec3_titles,
                R.array.audioplayer_1581937399_71b60b1ec3_descriptions, R.array.audioplayer_1581937399_71b60b1ec3_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581937399_71b60b1ec3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581937399_71b60b1ec3_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // The playlist is kept by the manager, so getPlaylist returns what is set here.
        Audioplayer_1581937399_71b60b1ec3_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemLoader.ResultCallback createResultCallback(AudioItem item) {
        return new Audioplayer_1581937399_71b60b1ec3_ItemResultHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1581937399_71b60b1ec3_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581937399_71b60b1ec3_TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581937399_71b60b1ec3_TrackInfoErrorRunnable(this);
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }

    void handleLoadedItem(AudioItem item, LoadResult result) {
        // loadErrorMessage is shown only when the result has no file.
        playLoadResult(item, result, loadErrorMessage);
    }

    void updateTrackInfoText() {
        // Null or empty values are skipped, so their labels do not appear in dialog 2.
        makeTrackInfoText(TRACK_INFO_LABELS, infoTitle, infoArtist, infoAlbum,
                infoGenre, infoComment, infoDescription);
    }
}
