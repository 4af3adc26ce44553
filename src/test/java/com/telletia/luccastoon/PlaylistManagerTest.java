/*
 * Runs the same cases against each manager class, found by name from the id, and reaches methods
 * whose names differ per manager through the names given in each parameter row. setUp learns the
 * manager's action and extra prefixes from its own load intent, clears both the manager's playlist
 * and the one AudioService follows, creates the service, and registers a receiver. The receiver
 * records each broadcast as its suffix plus its STATUS and PLAYLIST_ID extras, such as
 * "PLAYLIST_LOADED:p1". Tests call onHandleIntent directly on the test thread, then idle the main
 * looper so local broadcasts arrive, and compare the recorded list.
 */
package com.telletia.luccastoon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each test runs once for each of the four PlaylistManagers, through that manager's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The id becomes the name of each parameterized run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(new Object[][] {
            // id, load intent, playlist getter/setter, status, "loading" and "saving" helpers,
            // screen whose arrays it expands with, fields EXPAND carries over
            {"1581937149_ee7c365f9f", "buildLoadIntent", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding",
                "isSavingOrExpanding", "1581937399_71b60b1ec3", "author album description imageUrl"},
            {"1581937399_71b60b1ec3", "createLoadIntent", "LoadedPlaylist", "readStatus", "isLoading",
                "isSaving", "1581937399_71b60b1ec3", "author category description copyright"},
            {"1581937462_dc07909431", "createLoadIntent", "LoadedPlaylist", "readStatus", "isLoading",
                "isBusy", "1581937462_dc07909431", "description category author imageUrl"},
            {"1581937522_1557e1de9b", "createLoadIntent", "CurrentPlaylist", "getStatus", "isLoadingOrExpanding",
                "isSavingOrExpanding", "1581937522_1557e1de9b", "currentTrack shuffle repeatMode position"},
        });
    }

    /**
     * Filled from one parameter row, in the order the constructor takes them.
     */
    private final String id, loadIntent, playlist, status, loading, saving, arrays, copied;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing prefix plus "broadcast." leaves the bare name, such as PLAYLIST_SAVED.
            String s = intent.getAction().substring(prefix.length() + "broadcast.".length());
            // STATUS is appended before PLAYLIST_ID, so an ERROR carrying both reads
            // "ERROR:CANCELLED_EXPANDING:p2".
            for (String key : new String[] {"STATUS", "PLAYLIST_ID"}) {
                if (intent.hasExtra(extra + key)) {
                    s += ":" + intent.getStringExtra(extra + key);
                }
            }
            got.add(s);
        }
    };
    private Class<?> cls;
    private Service service;
    private String prefix, extra;

    public PlaylistManagerTest(String id, String loadIntent, String playlist, String status, String loading,
            String saving, String arrays, String copied) {
        this.id = id;
        this.loadIntent = loadIntent;
        this.playlist = playlist;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
        this.arrays = arrays;
        this.copied = copied;
    }

    @Before
    public void setUp() throws Exception {
        // The manager class is found from the id alone; a row whose class is missing fails here.
        cls = Class.forName("com.telletia.luccastoon.Audioplayer_" + id + "_PlaylistManager");
        // The manager's own load intent tells its action prefix and its extras' prefix.
        Intent load = load("p.json");
        // Keeps everything before action.LOAD, including the trailing separator that the
        // preference lookup later drops.
        prefix = load.getAction().replace("action.LOAD", "");
        // get() throws when no extra ends in FILENAME, which fails setup.
        extra = load.getExtras().keySet().stream().filter(k -> k.endsWith("FILENAME")).findFirst().get()
                .replace("FILENAME", "");
        // The cast makes null a single argument instead of a null varargs array, which call could
        // not read the length of.
        call("set" + playlist, (Object) null);
        AudioService.onPlaylistLoaded(null);
        // The instance is the target for every non-static method that call invokes.
        service = (Service) Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Without this, the receiver would go on recording broadcasts from later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Takes the first declared method with a matching name and argument count, whatever its
     * parameter types; inherited methods are not searched. Static methods are invoked with no
     * target.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Needed to reach private methods.
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent load(String filename) throws Exception {
        // The manager's own factory builds the load intent from a context and a file name.
        return (Intent) call(loadIntent, app, filename);
    }

    private Intent expand(boolean save) {
        Intent intent = new Intent(prefix + "action.EXPAND").putExtra(extra + "FILENAME", "p.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", save);
        // Each kind gets the id of the resource array with the matching name.
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(extra + kind + "_RES_ID", array(kind));
        }
        return intent;
    }

    private int array(String kind) {
        // For kind FILES this looks up audioplayer_<arrays>_files; getIdentifier returns 0 when
        // there is no such array.
        return app.getResources().getIdentifier("audioplayer_" + arrays + "_" + kind.toLowerCase(), "array", app.getPackageName());
    }

    /** Runs the intent as the manager's worker thread would, then lets the broadcasts arrive. */
    private List<String> handle(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            // Runs synchronously on the test thread, one intent after another.
            call("onHandleIntent", intent);
        }
        // Local broadcasts are delivered through the main looper, so they are recorded only after
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list, which keeps growing across calls within a test.
        return got;
    }

    private Playlist current() throws Exception {
        return (Playlist) call("get" + playlist);
    }

    @Test
    public void loadGivesTheSavedPlaylistFresh() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p1", "Saved")).save(app, "p.json");
        assertEquals(asList("PLAYLIST_LOADED:p1"), handle(load("p.json")));
        Playlist loaded = current();
        assertEquals("Saved", loaded.title);
        // FRESH is read back through the manager's status method, which takes a context.
        assertEquals(PlaylistStatus.FRESH, call(status, app));
        // AudioService now follows the loaded playlist.
        AudioServiceTest.play(Robolectric.buildService(AudioService.class).create().get(), "/data/a.mp3", 2);
        // AudioService wrote PLAY's index 2 into this very instance.
        assertEquals(2, loaded.currentTrack);
    }

    @Test
    public void ageLimitMakesAnOldFileStale() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p1", "Saved")).save(app, "p.json");
        // The file becomes at least 20 ms old: within the 60 000 ms limit but past the 10 ms one.
        Thread.sleep(20);
        handle(load("p.json").putExtra(extra + "MAX_AGE_MILLISECS", 60_000L));
        // Cleared so the null check below shows that the stale load set no playlist.
        call("set" + playlist, (Object) null);
        handle(load("p.json").putExtra(extra + "MAX_AGE_MILLISECS", 10L));
        assertEquals(asList("PLAYLIST_LOADED:p1", "PLAYLIST_NOT_LOADED:STALE"), got);
        assertNull(current());
    }

    @Test
    public void loadWithoutAPlaylistToGive() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // A missing file, a blank name and a file that does not parse, in that order, give the
        // three broadcasts below.
        handle(load("none.json"), load(""), load("bad.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), got);
        assertNull(current());
    }

    @Test
    public void expandMakesAPlaylistOfTheArraysAndSavesIt() throws Exception {
        Playlist original = PlaylistTest.full();
        call("set" + playlist, original);
        // The same instance is both the manager's playlist and the one AudioService follows, so
        // the switch to the expanded playlist can be seen below.
        AudioService.onPlaylistLoaded(original);
        // With SAVE_AFTER_EXPANDING true, the expansion is followed by a save.
        assertEquals(asList("PLAYLIST_EXPANDED:p1", "PLAYLIST_SAVED"), handle(expand(true)));
        Playlist expanded = current();
        String[] files = app.getResources().getStringArray(array("FILES"));
        String[] titles = app.getResources().getStringArray(array("TITLES"));
        String[] descriptions = app.getResources().getStringArray(array("DESCRIPTIONS"));
        String[] types = app.getResources().getStringArray(array("TRACK_TYPES"));
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertEquals(asList(files[i], titles[i], descriptions[i], types[i]),
                    asList(track.source, track.title, track.description, track.type));
        }
        assertEquals(asList("p1", "Title"), asList(expanded.id, expanded.title));
        // Only the fields this manager's row lists are expected to carry over from the original.
        for (String name : copied.split(" ")) {
            Field f = Playlist.class.getDeclaredField(name);
            assertEquals(name, f.get(original), f.get(expanded));
        }
        // AudioService now follows the expanded playlist.
        AudioServiceTest.play(Robolectric.buildService(AudioService.class).create().get(), "/data/a.mp3", 2);
        // The original keeps the 1 that full() gave it, and the new PLAY index 2 lands on the
        // expanded playlist.
        assertEquals(asList(1, 2), asList(original.currentTrack, expanded.currentTrack));
        // Loading the file back gives the expanded track count, showing the save wrote the
        // expanded playlist.
        handle(load("p.json"));
        assertEquals(files.length, current().tracks.size());
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        // setUp cleared the playlist, so there is nothing to expand.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), handle(expand(false)));
    }

    @Test
    public void saveWritesWhatALaterLoadGivesBack() throws Exception {
        Playlist saved = PlaylistTest.full();
        call("set" + playlist, saved);
        handle(new Intent(prefix + "action.SAVE").putExtra(extra + "FILENAME", "p.json"));
        // Cleared so the load below has to read the playlist back from the file.
        call("set" + playlist, (Object) null);
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED:p1"), handle(load("p.json")));
        PlaylistTest.assertSameContent(saved, current());
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() throws Exception {
        // The first save has a name but no playlist; the second has a playlist but no file name.
        handle(new Intent(prefix + "action.SAVE").putExtra(extra + "FILENAME", "p.json"));
        call("set" + playlist, new Playlist("p1", "Title"));
        handle(new Intent(prefix + "action.SAVE"));
        assertEquals(asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), got);
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansion() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p1", "Saved")).save(app, "p.json");
        call("set" + playlist, new Playlist("p2", "Current"));
        // CANCEL goes through onStartCommand. Both the load and the expansion handled after it end
        // cancelled, and the expansion names the current playlist p2.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(load("p.json"), expand(false));
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING:p2"), got);
        // The stored status stays at the last cancellation.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(status, app));
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() throws Exception {
        List<String> answers = new ArrayList<>();
        // A manager stores its status in the preference file named after its prefix.
        SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        // Each change to the preference file adds one entry as status:loading,expanding,saving,
        // read through this manager's helper methods.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, key) -> {
            try {
                answers.add(call(status, app) + ":" + call(loading, app) + "," + call("isExpanding", app) + "," + call(saving, app));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        new Playlist.PlaylistLoader(new Playlist("p1", "Saved")).save(app, "p.json");
        // One load followed by one expansion that saves makes six status writes in all.
        handle(load("p.json"), expand(true));
        assertEquals(asList("LOADING:true,false,false", "FRESH:false,false,false", "EXPANDING:true,true,true",
                "EXPANDED:false,false,false", "SAVING:false,false,true", "SAVED:false,false,false"), answers);
    }
}
