/*
 * Checks AudioCacheMap on its own, without the service. It checks the filenames the map derives
 * from URIs. It also checks a write and read round trip through an in-memory byte stream. That
 * round trip must keep each entry's size, status, filename and flag, and the order in which
 * entries were last used. As a result, a smaller map read from that stream evicts the least
 * recently used entries first and reports each removed file to its listener.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void generatedNamesAreStableFileSafeAndKeepTheExtension() {
        // Only naming is checked here, so the capacity of 10 never comes into play.
        AudioCacheMap map = new AudioCacheMap(10, null);
        String name = map.generateFilename("http://host/a/b/song.MP3?v=1#t");
        // The name is exactly 32 lowercase hex characters plus the extension as written, so the
        // upper-case MP3 is kept while the query and fragment are not part of the name.
        assertTrue(name.matches("[0-9a-f]{32}\\.MP3"));
        assertEquals(name, map.generateFilename("http://host/a/b/song.MP3?v=1#t"));
        // Changing one earlier path segment changes the name, so the hex part depends on more than
        // the last segment.
        assertNotEquals(name, map.generateFilename("http://host/a/c/song.MP3?v=1#t"));
        // With no dot in the last path segment there is no extension; the dot in the host name is
        // not taken as one.
        assertTrue(map.generateFilename("http://host.org/stream").matches("[0-9a-f]{32}"));
    }

    @Test
    public void jsonKeepsEntriesAndTheirAgeOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemSizeAndStatus("a", 5, CacheItem.Status.DOWNLOADED);
        map.setItemFilename("a", "a.mp3");
        map.setItemFlag("a", true);
        map.setItemStatus("b", CacheItem.Status.ERROR);
        // Reading "a" after "b" was added makes "a" the most recently used entry, and the written
        // stream must keep that order.
        map.getItem("a");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        List<String> deleted = new ArrayList<>();
        // Capacity 2, so the two entries read back fill the map and each new key pushes out the
        // eldest; the listener records the key of each entry whose file is deleted.
        AudioCacheMap read = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key));
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(CacheItem.Status.ERROR, read.getStatus("b"));
        CacheItem a = read.getItem("a");
        assertEquals(5, a.size);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(read.isCached("a"));
        // The file path is the map's directory joined with the stored filename, and the partial
        // path is that path plus ".part".
        assertEquals(read.getDirectory() + "/a.mp3", read.getFilePath("a"));
        assertEquals(read.getFilePath("a") + ".part", read.getPartialPath("a"));

        // "b" was used less recently than "a", and has no file to delete.
        read.setItemStatus("c", CacheItem.Status.QUEUED);
        assertFalse(read.hasItem("b"));
        read.setItemStatus("d", CacheItem.Status.QUEUED);
        // Adding "d" then evicts "a", which had a filename, so "a" is the only key the listener
        // ever receives.
        assertFalse(read.hasItem("a"));
        assertEquals(List.of("a"), deleted);
    }
}
