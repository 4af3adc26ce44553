/*
 * Drives AudioService through onStartCommand under Robolectric. It checks that a PLAY releases the
 * previous player, starts a new one and writes the track index into the playlist handed to
 * AudioService.onPlaylistLoaded. It also checks that STOP and the end of a track release the
 * player and stop the service. The play helper is shared with PlaylistManagerTest.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;

    @Before
    public void setUp() {
        // Cleared before each test so a playlist given in one test is not followed in the next.
        AudioService.onPlaylistLoaded(null);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Hands the service a PLAY of a one-second file (the device knows its media) and returns the player it made. */
    static ShadowMediaPlayer play(AudioService service, String path, int index) {
        // The shadow player only plays a data source it has media info for; this one lasts 1000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-slot array, because the lambda can only capture an effectively final local.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The listener catches the player the service creates while handling the command below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_FILE_PATH, path)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Stays null if the command created no player.
        return created[0];
    }

    @Test
    public void playReplacesWhatPlayedAndRecordsTheTrack() {
        Playlist followed = new Playlist("p1", "Followed");
        AudioService.onPlaylistLoaded(followed);
        ShadowMediaPlayer first = play(service, "/data/a.mp3", 1);
        ShadowMediaPlayer second = play(service, "/data/b.mp3", 2);
        assertEquals(State.END, first.getState());
        assertEquals(State.STARTED, second.getState());
        assertEquals(DataSource.toDataSource("/data/b.mp3"), second.getDataSource());
        // The index of the latest PLAY, 2, is written into the followed playlist.
        assertEquals(2, followed.currentTrack);
    }

    @Test
    public void stopReleasesThePlayer() {
        ShadowMediaPlayer player = play(service, "/data/a.mp3", 0);
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        assertEquals(State.END, player.getState());
        // True once the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trackEndReleasesThePlayer() {
        ShadowMediaPlayer player = play(service, "/data/a.mp3", 0);
        // Two seconds of looper time run past the 1000 ms track, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.END, player.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
