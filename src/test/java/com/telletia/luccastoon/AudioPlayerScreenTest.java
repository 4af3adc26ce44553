/*
 * Runs once per screen listed in screens(), each with the labels its track-info text should use
 * for the fourth and last lines. Before each test, the audio base URL preference points at a local
 * AudioServer holding the screen's files, and AudioCacheService is bound. Any shared playlist is
 * cleared, and the screen is launched through its launcher intent. The tests check the shown
 * titles and the saved playlist, playback through the cache on tap, the no-connection toast, and
 * the long-press info dialog with tags, a read failure and a timeout.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen started as the launcher starts it, with Robolectric as the host and AudioServer as
 * the audio server. The shows-its-playlist test writes what the screen shows to
 * target/screens/NAME.png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerScreenTest {
    /**
     * Each row gives the screen id, the label of the fourth info line and the label of the last;
     * the run is named after the id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"1581937399_71b60b1ec3", "Genre", "Description"},
                {"1581937462_dc07909431", "Genre", "Source"},
                {"1581937522_1557e1de9b", "Year", "Description"},
        });
    }

    /** The device without a network connection. */
    @Implements(ConnectionChecker.class)
    public static class ShadowNoConnection {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Rule
    public final Host host = new Host();
    private final String id;
    /**
     * Expected to be either "Genre" or "Year", chosen per screen in screens().
     */
    private final String fourthLabel;
    /**
     * Expected to be either "Description" or "Source"; with "Source" the last line shows the
     * track's file name.
     */
    private final String lastLabel;
    private final AudioServer server;
    private AudioPlayerActivity screen;
    private ActivityController<? extends Activity> controller;
    private String[] files;
    private String[] titles;

    public AudioPlayerScreenTest(String id, String fourthLabel, String lastLabel) throws Exception {
        this.id = id;
        this.fourthLabel = fourthLabel;
        this.lastLabel = lastLabel;
        // A new server for each test instance, closed in tearDown.
        server = new AudioServer();
    }

    @Before
    public void setUp() throws Exception {
        // Files and titles come from the screen's string-array resources in matching order, so
        // index i of one belongs with index i of the other.
        files = array("files");
        titles = array("titles");
        for (String file : files) {
            server.add(file, 4000);
        }
        // commit writes the preference at once, so the screen launched later already reads the
        // server's URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("audio_base_url", server.baseUrl()).commit();
        host.bind(AudioCacheService.class);
        // A new process: no playlist is loaded, and the device plays any file for a second.
        ((AudioPlayerActivity) Class.forName(getClass().getPackage().getName() + ".Audioplayer_" + id)
                .getDeclaredConstructor().newInstance()).setPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes a launched screen through pause, stop and destroy before the server closes.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private String[] array(String kind) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(RuntimeEnvironment.getApplication()
                .getResources().getIdentifier("audioplayer_" + id + "_" + kind, "array", "com.telletia.luccastoon"));
    }

    /** Starts the screen as the launcher does, and waits until its tracks show. */
    private void launch() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Lists the package's launcher activities and keeps the one whose class name ends with the
        // id, started with the same intent the launcher would use.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.telletia.luccastoon");
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith(id)) {
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // setup takes the activity through create, start and resume, so its views exist
                // once it returns.
                controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            }
        }
        screen = (AudioPlayerActivity) controller.get();
        // Tracks count as shown once the adapter holds one item per file; the extra 100 ms lets
        // queued main-looper work run.
        host.await(() -> list().getAdapter().getItemCount() == files.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.track_list);
    }

    private TextView track(int position) {
        // Only works for positions already laid out, since findViewHolderForAdapterPosition
        // returns null for the others.
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the recorded started-service intents whose component is the given class, in start
     * order.
     */
    private List<Intent> started(Class<?> serviceClass) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                result.add(intent);
            }
        }
        return result;
    }

    /** Taps the track, and waits until AudioService is asked to play or a toast shows. */
    private Intent tap(int position) {
        // Counted before the tap, so a new play request is the intent at index plays.
        int plays = started(AudioService.class).size();
        ShadowToast.reset();
        track(position).performClick();
        host.await(() -> started(AudioService.class).size() > plays || ShadowToast.getLatestToast() != null);
        List<Intent> now = started(AudioService.class);
        // null means the wait ended on a toast, not a play request.
        return now.size() > plays ? now.get(plays) : null;
    }

    /** Long-presses the track: dialog 3 shows, then what follows it. */
    private String longPress(int position) {
        ShadowToast.reset();
        int dialogs = ShadowDialog.getShownDialogs().size();
        track(position).performLongClick();
        // The first dialog shown must be the progress dialog; the wait ends when it is replaced or
        // a toast appears.
        assertTrue(ShadowDialog.getShownDialogs().get(dialogs) instanceof ProgressDialog);
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        // Dialog 3 must be gone by then, whichever way the wait ended.
        assertEquals(null, shadowOf(screen).getDialogById(3));
        if (ShadowToast.getLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // Without a toast, dialog 2 must be showing and its message is the info text.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void showsItsPlaylistThenLoadsItOnTheNextRun() throws Exception {
        // Records the PLAYLIST_LOADED broadcast of the screen's own playlist manager, whose action
        // prefix comes from its static getPackagePrefix.
        List<Intent> loaded = host.record(Class.forName(getClass().getPackage().getName() + ".Audioplayer_" + id
                + "_PlaylistManager").getMethod("getPackagePrefix").invoke(null) + "broadcast.PLAYLIST_LOADED");
        launch();
        for (int i = 0; i < files.length; i++) {
            assertEquals(titles[i], track(i).getText().toString());
        }
        assertTrue(screen.getFileStreamPath(screen.getPlaylistFilename()).exists());
        // The first run builds its playlist without reading a saved file, so no load broadcast is
        // sent.
        assertEquals(0, loaded.size());
        // A phone's grid has the preferred columns.
        assertEquals(AudioPlayerActivity.PREFERRED_SPAN_COUNT, ((ColumnGridLayoutManager) list().getLayoutManager()).getSpanCount());

        // The whole window is drawn into a bitmap of its own size, which is written as a PNG.
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/Audioplayer_" + id + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With the playlist cleared again, the second launch reads the file the first run wrote
        // and sends exactly one PLAYLIST_LOADED.
        screen.setPlaylist(null);
        launch();
        assertEquals(1, loaded.size());
        assertEquals(titles[files.length - 1], track(files.length - 1).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackFetchedThroughTheCache() throws Exception {
        launch();
        // Tapping track 0 fetches it through the cache: the played file holds the served bytes,
        // and FileDownloader is started once.
        Intent play = tap(0);
        String path = play.getStringExtra(AudioService.EXTRA_FILE_PATH);
        assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(Arrays.equals(server.files.get(files[0]), Files.readAllBytes(new File(path).toPath())));
        assertEquals(1, started(FileDownloader.class).size());

        // With the server emptied, a second tap plays the same cached path and starts no further
        // download.
        server.files.clear();
        assertEquals(path, tap(0).getStringExtra(AudioService.EXTRA_FILE_PATH));
        assertEquals(1, started(FileDownloader.class).size());

        // Track 1 was never cached and the server now has no file for it, so the tap ends in a
        // toast mentioning 404 and no play request.
        assertEquals(null, tap(1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    @Config(shadows = ShadowNoConnection.class, instrumentedPackages = "com.telletia.luccastoon.ConnectionChecker")
    public void tapWithoutAConnectionSaysSo() throws Exception {
        launch();
        // Without a connection the tap starts no playback and shows the no_connection string.
        assertEquals(null, tap(0));
        assertEquals(screen.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        launch();
        String[] descriptions = array("descriptions");
        // With the Source label the last line is the track's file name; otherwise it is the
        // track's description.
        String last = lastLabel.equals("Source") ? files[1] : descriptions[1];
        assertEquals("Title: " + titles[1] + "\n" + lastLabel + ": " + last, longPress(1));

        // Tapping caches the file, giving a local path for which the shadow retriever is given
        // tags.
        String path = tap(1).getStringExtra(AudioService.EXTRA_FILE_PATH);
        DataSource file = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // With tags present, artist and album lines follow the title, then the fourth line shows
        // the year or the genre, as the screen's label selects.
        assertEquals("Title: " + titles[1] + "\nArtist: The Band\nAlbum: First\n" + fourthLabel + ": "
                + (fourthLabel.equals("Year") ? "1999" : "Folk") + "\n" + lastLabel + ": " + last, longPress(1));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The field checked after the dialog closes depends on the screen: one id uses
        // trackInfoLoaded and the others showingTrackInfo, and it must be false.
        assertEquals(false, screen.getClass().getDeclaredField(id.startsWith("1581937522") ? "trackInfoLoaded" : "showingTrackInfo").get(screen));

        // Reading tags for this file now throws, so the long press ends in the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), longPress(1));

        // A read that never ends: the timer gives up.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        // The executor drops every task, so the read never runs; once the timeout has passed on
        // the main looper, the toast must show and dialog 3 must be gone.
        track(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }
}
