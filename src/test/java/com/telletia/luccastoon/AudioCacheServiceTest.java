/*
 * Drives AudioCacheService end to end under Robolectric, serving audio from a local AudioServer.
 * Each test binds to the service and works through the AudioCacheManager it hands out, or sends it
 * start commands. Results come back as broadcasts, which the Host rule records. The helpers then
 * filter them by action, URI or filename. Each test starts on a freshly named cache file whose
 * first selection ends in an ERROR broadcast. The tests cover download with progress and autoplay,
 * failed and cancelled downloads, delete, saving and reloading the cache map, merging an older
 * cache file, and eviction when the cache is full.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names as the service builds them; broadcasts and intents are matched on
     * these exact strings.
     */
    private static final String PREFIX = "com.example.kidsvideo.AudioCache.";
    private static final String FROM_URI = "com.example.kidsvideo.extra.FROM_URI";
    private static final String FILENAME = "com.example.kidsvideo.extra.FILENAME";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used below to create and bind the service, record broadcasts by action, run pending work and
     * wait for conditions.
     */
    @Rule
    public final Host host = new Host();
    private AudioServer server;
    private AudioCacheService service;
    private AudioCacheManager manager;
    private String cacheFile;
    private final List<String> statuses = new ArrayList<>();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        service = host.service(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheManager> binder = (ServiceBinder<AudioCacheManager>) service.onBind(new Intent());
        manager = binder.getService();
        // Every later check reads this list, so tests clear it whenever only broadcasts after that
        // point should count.
        broadcasts = host.record(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
                PREFIX + "broadcast.ERROR", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.SAVED",
                PREFIX + "broadcast.LOADED", PREFIX + "broadcast.STATUS_CHANGE");
        // A first run: the selected cache file is not found yet.
        cacheFile = "cache-" + System.nanoTime();
        manager.selectFile(cacheFile);
        // Waiting for that ERROR ensures the first selection has finished before a test starts;
        // clearing then leaves each test only its own broadcasts.
        host.await(() -> !received("ERROR").isEmpty());
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each action is the prefix, "broadcast." and the name, as in the list recorded in
            // setUp.
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Returns the status names broadcast for one URI, in the order received, for example QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private List<String> statusesOf(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra("com.example.kidsvideo.extra.FILE"))) {
                result.add(intent.getStringExtra("com.example.kidsvideo.extra.STATUS"));
            }
        }
        return result;
    }

    private boolean saved(String filename) {
        for (Intent intent : received("SAVED")) {
            if (filename.equals(intent.getStringExtra(FILENAME))) {
                return true;
            }
        }
        return false;
    }

    private Intent action(String name, String extra, String value) {
        return new Intent(PREFIX + "action." + name).putExtra(extra, value);
    }

    /**
     * Puts a 3000-byte file on the server, asserts that download accepts the request, and returns
     * the URL only once the manager reports it cached.
     */
    private String download(String name) {
        String url = server.add(name, 3000);
        assertTrue(manager.download(url));
        host.await(() -> manager.isCached(url));
        return url;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndAutoplays() throws Exception {
        String url = server.add("song.mp3", 50000);
        // The latch is counted down only after the notification shows progress above zero, so the
        // download is still running while the notification is checked.
        server.hold = new CountDownLatch(1);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD", FROM_URI, url)
                .putExtra("com.example.kidsvideo.extra.AUTOPLAY", true)
                .putExtra("com.example.kidsvideo.extra.AUTOPLAY_INTENT", autoplay), 0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The maximum equals the file's 50000 bytes, so the progress bar is sized from the
        // response length.
        assertEquals(50000, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        server.hold.countDown();
        host.await(() -> !received("DOWNLOADED").isEmpty());

        // Exactly these three statuses, in this order, are broadcast for the URL.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        String path = received("DOWNLOADED").get(0).getStringExtra("com.example.kidsvideo.extra.TO_PATH");
        assertEquals(manager.getFilePath(url), path);
        // The stored file holds the served bytes, and the partial file no longer exists once the
        // download is done.
        assertArrayEquals(server.files.get("song.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(manager.getPartialPath(url)).exists());
        // The autoplay PendingIntent was sent: its test.AUTOPLAY broadcast is the first broadcast
        // the application sent.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // With the server's files removed, the second request can only be answered from the cache.
        server.files.clear();
        assertTrue(manager.download(url));
        host.dispatch();
        assertEquals(url, received("ALREADY_IN_CACHE").get(0).getStringExtra(FROM_URI));
        // No download runs, so the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheMessage() {
        // Two failures: a name the server does not hold, and a file served with an HTML content
        // type.
        String missing = server.baseUrl() + "missing.mp3";
        String page = server.add("page.mp3", 100);
        server.types.put("page.mp3", "text/html; charset=utf-8");
        for (String url : List.of(missing, page)) {
            broadcasts.clear();
            assertTrue(manager.download(url));
            host.await(() -> !received("ERROR").isEmpty());
            assertEquals(CacheItem.Status.ERROR, manager.getItem(url).status);
            assertFalse(manager.isCached(url));
        }
        // The list is cleared on each pass, so this is the HTML page's error, and its FILE extra
        // carries a message naming the content type.
        assertTrue(received("ERROR").get(0).getStringExtra("com.example.kidsvideo.extra.FILE").contains("text/html"));
    }

    @Test
    public void aFileAlreadyOnDiskIsTakenWithoutARequest() throws Exception {
        String url = server.baseUrl() + "on-disk.mp3";
        // Two fresh maps give the cache directory and the generated filename, so the file sits
        // exactly where the manager will look for it.
        File file = new File(new AudioCacheMap(1, null).getDirectory(), new AudioCacheMap(1, null).generateFilename(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertTrue(manager.download(url));
        host.await(() -> manager.isCached(url));
        assertEquals(file.getAbsolutePath(), received("DOWNLOADED").get(0).getStringExtra("com.example.kidsvideo.extra.TO_PATH"));
        // Still 3 bytes, so the file already on disk was taken as it was, with no download written
        // over it.
        assertEquals(3, file.length());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String url = server.add("long.mp3", 40000);
        server.hold = new CountDownLatch(1);
        assertTrue(manager.download(url));
        host.await(() -> statusesOf(url).contains("DOWNLOADING"));
        String path = manager.getFilePath(url);

        // The cancel is sent while the response is still held, and the server is released only
        // afterwards; the test then waits for CANCELLED.
        manager.cancelDownload(url);
        host.dispatch();
        server.hold.countDown();
        host.await(() -> manager.getItem(url).status == CacheItem.Status.CANCELLED);
        // Neither the final file nor the partial file may remain after a cancel.
        assertFalse(new File(path).exists());
        assertFalse(new File(manager.getPartialPath(url)).exists());
        assertFalse(manager.isCached(url));
    }

    @Test
    public void deletesAStoredFile() {
        String url = download("old.mp3");
        String path = manager.getFilePath(url);

        // A DELETE start command takes the URI in FROM_URI; the start id 2 follows the earlier
        // one.
        service.onStartCommand(action("DELETE", FROM_URI, url), 0, 2);
        host.await(() -> !received("DELETED").isEmpty());
        assertEquals(url, received("DELETED").get(0).getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        // The entry stays in the map as READY, only without its file.
        assertEquals(CacheItem.Status.READY, manager.getItem(url).status);
        assertFalse(manager.isCached(url));
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        String url = download("kept.mp3");
        // An empty FILENAME saves to the selected cache file, as the wait for a SAVED broadcast
        // naming cacheFile shows.
        service.onStartCommand(action("SAVE_CACHE", FILENAME, ""), 0, 2);
        host.await(() -> saved(cacheFile));
        assertTrue(context.getFileStreamPath(cacheFile).exists());

        // Unchanged since the save: ONLY_IF_CHANGED writes nothing.
        service.onStartCommand(action("SAVE_CACHE", FILENAME, "")
                .putExtra("com.example.kidsvideo.extra.ONLY_IF_CHANGED", true), 0, 3);
        host.dispatch();
        // No further service start follows, which is how the skipped save is observed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        broadcasts.clear();
        // Selecting another file saves the current one and leaves the map without the downloaded
        // entry.
        manager.selectFile("second-" + System.nanoTime());
        host.await(() -> saved(cacheFile));
        assertFalse(manager.hasItem(url));

        // As in a new session, where no cache map is registered yet, the file is read back.
        AudioCacheService.registerCache(cacheFile, null);
        // Selecting it again reads the saved map back, so the entry is cached again and LOADED
        // names this file.
        manager.selectFile(cacheFile);
        host.await(() -> manager.isCached(url));
        assertEquals(cacheFile, received("LOADED").get(0).getStringExtra(FILENAME));

        // An explicit LOAD_CACHE of the same file sends a second LOADED, and the entry is still
        // cached.
        service.onStartCommand(action("LOAD_CACHE", FILENAME, cacheFile), 0, 4);
        host.await(() -> received("LOADED").size() == 2);
        assertTrue(manager.isCached(url));
    }

    @Test
    public void requestLoadMergesAnOlderCacheFileOnce() {
        String older = "older-" + System.nanoTime();
        // The download below is recorded in this older file, which is then saved when the next
        // file is selected.
        manager.selectFile(older);
        String url = download("merged.mp3");
        broadcasts.clear();
        manager.selectFile("current-" + System.nanoTime());
        host.await(() -> saved(older));
        AudioCacheService.registerCache(older, null);
        assertFalse(manager.hasItem(url));

        // The older file's entries are merged into the current map, and the older file is removed
        // from storage afterwards.
        manager.requestLoad(older);
        host.await(() -> manager.isCached(url) && !context.getFileStreamPath(older).exists());
        assertEquals(older, received("LOADED").get(0).getStringExtra(FILENAME));

        // A second request for the same file starts no service, so each file is merged only once.
        manager.requestLoad(older);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenByTheUpdater() {
        String url = server.add("late.mp3", 20000);
        String tagged = "tagged-" + System.nanoTime();
        manager.selectFile(tagged);
        server.hold = new CountDownLatch(1);
        assertTrue(manager.download(url));
        host.await(() -> statusesOf(url).contains("DOWNLOADING"));
        // Switching files while the download is still held; the test waits for the tagged file's
        // save before the server is released.
        manager.selectFile("other-" + System.nanoTime());
        // The tagged file is saved before the download ends, as a later save would take its place.
        host.await(() -> saved(tagged));
        server.hold.countDown();

        // The download finishes after the switch and still broadcasts DOWNLOADED, but its entry is
        // not in the current map.
        host.await(() -> !received("DOWNLOADED").isEmpty());
        assertEquals(url, received("DOWNLOADED").get(0).getStringExtra(FROM_URI));
        assertFalse(manager.hasItem(url));
        // Registering the tagged name with null makes the next selectFile read the file from
        // storage, where the finished download was recorded.
        AudioCacheService.registerCache(tagged, null);
        manager.selectFile(tagged);
        host.await(() -> manager.isCached(url));
        assertTrue(new File(manager.getFilePath(url)).exists());
    }

    @Test
    public void aFullCacheDropsItsEldestEntryAndFile() {
        String url = download("eldest.mp3");
        String path = manager.getFilePath(url);
        // Together with the downloaded URL these fill the map to exactly the default size; for a
        // size of N that is 1 + (N - 1) entries, so nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            manager.setItemStatus("uri" + i, CacheItem.Status.READY);
        }
        assertTrue(manager.hasItem(url));

        // One entry over the capacity evicts the eldest entry, the downloaded URL, deletes its
        // file, and broadcasts DELETED with its URI.
        manager.setItemStatus("one-more", CacheItem.Status.READY);
        host.dispatch();
        assertFalse(manager.hasItem(url));
        assertFalse(new File(path).exists());
        assertEquals(url, received("DELETED").get(0).getStringExtra(FROM_URI));
    }
}
