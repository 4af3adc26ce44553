package com.telletia.luccastoon;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time. Started with ACTION_PLAY (EXTRA_FILE_PATH, the track's local file,
 * and EXTRA_TRACK_INDEX, its index in the playlist) or ACTION_STOP.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY = "com.telletia.luccastoon.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.telletia.luccastoon.AudioService.action.STOP";
    public static final String EXTRA_FILE_PATH = "com.telletia.luccastoon.AudioService.extra.FILE_PATH";
    public static final String EXTRA_TRACK_INDEX = "com.telletia.luccastoon.AudioService.extra.TRACK_INDEX";

    /**
     * The playlist playback follows. PlaylistManagers set it from their worker threads, so it is
     * volatile.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    /** A freshly loaded playlist becomes the one playback follows. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist, with the added tracks, becomes the one playback follows. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_PLAY.equals(intent.getAction())) {
                play(intent.getStringExtra(EXTRA_FILE_PATH), intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
            } else if (ACTION_STOP.equals(intent.getAction())) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path, int trackIndex) {
        release();
        Playlist followed = playlist;
        if (followed != null) {
            followed.currentTrack = trackIndex;
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    private void stop() {
        release();
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
