/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which handles one
 * queued intent at a time. The current playlist is kept in a static field that callers read with
 * getLoadedPlaylist. Each step records its status in private SharedPreferences, so the static
 * helpers can check progress from any ContextWrapper. Results go out as local broadcasts. EXPAND
 * and SAVE both use whatever playlist a prior LOAD or setLoadedPlaylist stored. CANCEL is caught
 * on the main thread in onStartCommand, which sets flags that the worker checks after loading or
 * expansion.
 */
package com.telletia.luccastoon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581937462_dc07909431_PlaylistManager extends IntentService {
    /**
     * Set on the main thread and read on the worker thread, hence volatile. It is never set back
     * to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker is still using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; sendErrorBroadcast and onDestroy read it instead
     * of going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers through the static
     * getter and setter.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1581937462_dc07909431_PlaylistManager() {
        super("Audioplayer_1581937462_dc07909431_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the age check in loadPlaylist. An intent without
     * this extra gets the 86400000 ms default (24 × 60 × 60 × 1000, one day) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.LOAD", null, context, Audioplayer_1581937462_dc07909431_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IO error, and
     * sets a matching status in each case except cancel. For example, with maxAgeMillis 86400000
     * and a timestamp 90000000 ms in the past, the difference exceeds the limit and the result is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before open, so a CANCEL or onDestroy can reach the loader while it
        // is reading.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so time spent reading does not count toward the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled loader returns null and leaves the status at LOADING; onHandleIntent
                // then detects the cancel and sets CANCELLED_LOADING.
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (((currentTimeMillis - this.loader.timestamp) < 0L) || (currentTimeMillis - this.loader.timestamp > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that putStatus writes, and gives UNKNOWN when the
     * key is absent. Enum valueOf throws IllegalArgumentException for a stored name that matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * lack the middle segment.
     */
    public static String getPackagePrefix() {
        return "com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING. The loader field is
     * replaced by one that wraps the playlist, and while the status is SAVING, onDestroy leaves it
     * alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together, so the broadcasts and the static helpers see
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so a receiver can tell which stage failed. The
     * filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Unlike isLoading, LOADING does not count as busy. Because the status is kept in preferences,
     * a value written before the process stopped is still read back here.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast sender depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader that is saving is left to finish; only a running or pending load is marked
        // cancelled. The expander is cancelled whatever the status.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        String filename;
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so readers see progress at once;
            // an empty name replaces it with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals discards the result, even a playlist that was loaded
            // successfully.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getLoadedPlaylist gets this playlist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                return;
            }
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING, so receivers can tell why nothing was loaded.
            playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
            playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            return;
        }
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Needs an earlier LOAD or setLoadedPlaylist; without one, expansion ends at once with
            // ERROR_EXPANDING.
            Playlist unexpandedPlaylist = loadedPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = unexpandedPlaylist.id;
            // An absent id stays 0, which is not a valid resource id, so getStringArray would
            // throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            Playlist expandedPlaylist;
            // Saving follows only when SAVE_AFTER_EXPANDING is true and the name is not empty. A null
            // name still passes, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist == null) {
                expandedPlaylist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Stored in the field before any tracks are added, so a CANCEL can reach it
                    // during expansion.
                    this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                    if (this.expander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] filenames = resources.getStringArray(filesResId);

                        String[] titles = resources.getStringArray(titlesResId);

                        String[] descriptions = resources.getStringArray(descriptionsResId);

                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        this.expander.description = unexpandedPlaylist.description;
                        this.expander.category = unexpandedPlaylist.category;
                        this.expander.author = unexpandedPlaylist.author;
                        this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                        // The four arrays go to addTracks as read; their lengths are not compared
                        // here. The metadata copied above carries the unexpanded playlist's
                        // details over to the built one.
                        expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after addTracks returns, so a cancel that arrives during expansion wins over
            // the built playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; after that, the static playlist is replaced and the
                // broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the static playlist, so a later SAVE writes the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // The save runs within the same intent, after the broadcast, and moves the status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }
            // Reached when no resources were available, so nothing was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
        }
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the static playlist. savePlaylist sets SAVING again unless it rejects the
            // input.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            savePlaylist(loadedPlaylist, filename);
            return;
        }

        // CANCEL is handled in onStartCommand.
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while the worker is still busy with an
     * earlier intent. The intent is still passed to super, which queues it for onHandleIntent; no
     * branch there matches it. stopSelf then leads to onDestroy, which also cancels.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
