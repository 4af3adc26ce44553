/*
 * Tests that Playlist.PlaylistLoader reads back exactly what it saved, with a timestamp from the
 * save, and that a cancelled loader or expander does no work. It also provides full() and
 * assertSameContent, which PlaylistManagerTest uses. assertSameContent compares by reflection, so
 * every field Playlist or AudioItem declares is checked, including fields added later.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist with every field set to something other than its default, and two tracks. */
    static Playlist full() {
        Playlist p = new Playlist("p1", "Title");
        p.author = "Author";
        p.album = "Album";
        p.category = "Category";
        p.description = "Description";
        p.copyright = "Copyright";
        p.imageUrl = "http://localhost/image.png";
        p.currentTrack = 1;
        p.shuffle = true;
        p.repeatMode = 2;
        p.position = 3000L;
        for (String name : new String[] {"a", "b"}) {
            AudioItem track = new AudioItem();
            track.title = name + " title";
            track.description = name + " description";
            // Every source ends in .mp3 and every track's type is audio/mpeg.
            track.source = name + ".mp3";
            track.type = "audio/mpeg";
            p.tracks.add(track);
        }
        return p;
    }

    /** Compares every instance field the class declares; lists of tracks track by track. */
    static void assertSameContent(Object expected, Object actual) throws Exception {
        // Only fields declared by the expected object's own class are compared; inherited ones are
        // not.
        for (Field f : expected.getClass().getDeclaredFields()) {
            // Synthetic and static fields hold no playlist content.
            if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            // Tracks are compared one by one with this same field walk, so no equals method of the
            // track class is needed.
            if (f.getName().equals("tracks")) {
                Playlist e = (Playlist) expected;
                assertEquals(e.tracks.size(), ((Playlist) actual).tracks.size());
                for (int i = 0; i < e.tracks.size(); i++) {
                    assertSameContent(e.tracks.get(i), ((Playlist) actual).tracks.get(i));
                }
            } else {
                // The field name is the failure message, so a mismatch names the field.
                assertEquals(f.getName(), f.get(expected), f.get(actual));
            }
        }
    }

    @Test
    public void savedPlaylistReadsBackWholeWithItsSaveTime() throws Exception {
        Playlist saved = full();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        long after = System.currentTimeMillis();
        // The pause means a timestamp taken at read time would fall after `after` and fail the
        // check below.
        Thread.sleep(20);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        assertFalse(loader.hasFailed());
        // The timestamp lies between the clock readings taken just before and just after the save.
        assertTrue(before <= loader.timestamp && loader.timestamp <= after);
        assertSameContent(saved, loader.createPlaylist(app));
    }

    @Test
    public void cancelledLoaderAndExpanderDoNoWork() throws Exception {
        new Playlist.PlaylistLoader(full()).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        // Set before open, so open reads nothing and the timestamp stays 0.
        loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        loader.open(app, "p.json");
        assertTrue(loader.isCancelled());
        assertFalse(loader.isRunning());
        assertEquals(0L, loader.timestamp);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Title");
        assertTrue(expander.isPending());
        expander.cancel();
        String[] one = {"a"};
        // Even cancelled, addTracks and build still return a playlist, but with no tracks.
        assertEquals(0, expander.addTracks(one, one, one, one).build().tracks.size());
        assertTrue(expander.isCancelled());
    }
}
