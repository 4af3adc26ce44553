/*
 * Fits one module's playlist storage, resource arrays and track info fields into the shared audio
 * player screen. The base class calls the four create methods to get objects for each item. Those
 * objects write into the package-private fields here and then call updateTrackInfoText to turn the
 * fields into dialog text. showingTrackInfo is set by those objects and cleared when the dialog is
 * dismissed.
 */
package com.telletia.luccastoon;

import android.content.Intent;

/**
 * The audio player screen of module 1581937462_dc07909431. Its track info shows the title,
 * artist, album, genre, comment and source.
 */
public class Audioplayer_1581937462_dc07909431 extends AudioPlayerActivity {
    /**
     * The six labels are in the same order as the six values that updateTrackInfoText passes, so
     * each label pairs with the value at its index.
     */
    private static final int[] TRACK_INFO_LABELS = {R.string.label_title, R.string.label_artist,
            R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_source};

    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    boolean showingTrackInfo;

    public Audioplayer_1581937462_dc07909431() {
        super("1581937462_dc07909431", Audioplayer_1581937462_dc07909431_PlaylistManager.class,
                Audioplayer_1581937462_dc07909431_PlaylistManager.getPackagePrefix(),
                "com.example.audioapp.PlaylistManager.extra.",
                R.array.audioplayer_1581937462_dc07909431_files, R.array.audioplayer_1581937462_dc07909431_titles,
                R.array.audioplayer_1581937462_dc07909431_descriptions, R.array.audioplayer_1581937462_dc07909431_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581937462_dc07909431_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is read and written only through the manager's static methods, and the
        // activity holds no copy of it.
        return Audioplayer_1581937462_dc07909431_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581937462_dc07909431_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemLoader.ResultCallback createResultCallback(AudioItem item) {
        return new ItemResultHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoHandler(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }

    void handleLoadedItem(AudioItem item, LoadResult result) {
        // The result and lastErrorMessage go to the base class together. This class never resets
        // that field, so the message stays until something overwrites it.
        playLoadResult(item, result, lastErrorMessage);
    }

    void updateTrackInfoText() {
        makeTrackInfoText(TRACK_INFO_LABELS, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
    }
}
