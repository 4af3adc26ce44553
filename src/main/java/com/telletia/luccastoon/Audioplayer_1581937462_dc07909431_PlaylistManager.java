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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Status is kept both
 * in a field and in shared preferences, so other components can read it through the static
 * helpers.
 */
public class Audioplayer_1581937462_dc07909431_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand sets them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist survives this service instance and is shared with callers of
     * getLoadedPlaylist. EXPAND and SAVE work on whatever playlist was last stored here.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1581937462_dc07909431_PlaylistManager() {
        super("Audioplayer_1581937462_dc07909431_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist. If the extra were missing,
     * onHandleIntent would use a default of one day instead.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1581937462_dc07909431_PlaylistManager.class);
        localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * Only a FRESH result is non-null.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist localPlaylist = null;
        PlaylistStatus localPlaylistStatus;
        if (this.loader != null) {
            try {
                // The time is taken before open, so time spent reading does not count toward the
                // playlist's age.
                long l = System.currentTimeMillis();
                this.loader.open(this, paramString);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return localPlaylist;
                }
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (paramLong > 0L && (((l - this.loader.timestamp) < 0L) || (l - this.loader.timestamp > paramLong))) {
                    // For example, now = 100000, timestamp = 40000 and max age = 50000 give an age
                    // of 60000, which is more than 50000, so the playlist is STALE.
                    setStatus(PlaylistStatus.STALE);
                    return localPlaylist;
                }
                localPlaylist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(localPlaylist);
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(localPlaylistStatus);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(localPlaylistStatus);
            }
        }
        return localPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
        }
        return localPlaylistStatus;
    }

    public static String getPackagePrefix() {
        return "com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist paramPlaylist) {
        loadedPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast.
     * That broadcast may carry no file name.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, (String) null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null)
            return;

        try {
            this.loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(paramString);
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, (String) null);
        }
    }

    /**
     * The field and the preference are written together, so the static readers and this instance
     * agree.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        putStatus("STATUS", paramPlaylistStatus);
    }

    private void sendSavedBroadcast(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                localEditor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The receiver tells failures apart by this status, so callers must call setStatus before
        // sendErrorBroadcast.
        localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means SAVING or EXPANDING. LOADING is not counted.
     */
    static boolean isBusy(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so nothing may send before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // The loader is left alone while SAVING, so destroying the service does not abort a save
        // in progress.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent paramIntent) {
        // A null intent is ignored.
        if (paramIntent == null)
            return;

        String str1 = paramIntent.getAction();
        String str2;
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.LOAD".equals(str1)) {
            setStatus(PlaylistStatus.LOADING);
            str2 = paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            // The default is one day when the extra is absent. createLoadIntent always sends 0.
            long l = paramIntent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str2 == null) || ("".equals(str2))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(str2, (String) null);
                return;
            }
            Playlist localPlaylist1 = loadPlaylist(str2, l);
            // Cancellation overrides any result, so even a playlist that loaded ends as
            // CANCELLED_LOADING.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(str2, (String) null);
                return;
            }
            if (localPlaylist1 != null) {
                if (localPlaylist1 != null) {
                    Intent localIntent2 = new Intent();
                    localIntent2.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent2.addCategory("android.intent.category.DEFAULT");
                    // The static field is set before the broadcast, so receivers calling
                    // getLoadedPlaylist see the new playlist.
                    loadedPlaylist = localPlaylist1;
                    localIntent2.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", str2);
                    localIntent2.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                    this.broadcastManager.sendBroadcast(localIntent2);
                }
                return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // The status here is whatever loadPlaylist left, for example NOT_FOUND, STALE or
            // ERROR_LOADING.
            localIntent1.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
        }
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.EXPAND".equals(str1)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs an earlier successful LOAD. Without one it reports ERROR_EXPANDING.
            Playlist localPlaylist2 = loadedPlaylist;
            if (localPlaylist2 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast((String) null, (String) null);
                return;
            }
            String str3 = localPlaylist2.id;
            // All four resource ids must be supplied. A default of 0 is not a valid resource, so
            // getStringArray would throw Resources.NotFoundException.
            int i = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            str2 = paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            Playlist localPlaylist3;
            // n is 1 only when SAVE_AFTER_EXPANDING is true and the name is not empty. A null name
            // still gives 1, and savePlaylist then rejects it with ERROR_SAVING.
            int n = ("".equals(str2)) || (!paramIntent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? 0 : 1;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast((String) null, localPlaylist2.id);
                return;
            } else if (localPlaylist2 == null) {
                localPlaylist3 = null;
            } else {
                Resources localResources = getResources();
                if (localResources == null) {
                    localPlaylist3 = null;
                } else {
                    this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
                    if (this.expander == null) {
                        localPlaylist3 = null;
                    } else {
                        String[] arrayOfString1 = localResources.getStringArray(i);

                        String[] arrayOfString2 = localResources.getStringArray(j);

                        String[] arrayOfString3 = localResources.getStringArray(k);

                        String[] arrayOfString4 = localResources.getStringArray(m);

                        this.expander.description = localPlaylist2.description;
                        this.expander.category = localPlaylist2.category;
                        this.expander.author = localPlaylist2.author;
                        this.expander.imageUrl = localPlaylist2.imageUrl;
                        localPlaylist3 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                    }
                }
            }
            // Checked after addTracks returns, so a cancel that arrives during expansion wins over
            // the built playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast((String) null, str3);
                return;
            }
            if (localPlaylist3 != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(localPlaylist3);
                if (localPlaylist3 != null) {
                    Intent localIntent3 = new Intent();
                    localIntent3.setAction("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent3.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the loaded one before the broadcast, so a
                    // later SAVE writes the expanded version.
                    loadedPlaylist = localPlaylist3;
                    localIntent3.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                    this.broadcastManager.sendBroadcast(localIntent3);
                }
                if (n != 0)
                    savePlaylist(localPlaylist3, str2);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast((String) null, str3);
            return;
        }
        if ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.SAVE".equals(str1)) {
            // SAVE writes the last loaded or expanded playlist. If there is none, it ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String str5 = paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            savePlaylist(loadedPlaylist, str5);
            return;
        }

        "com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.CANCEL".equals(str1);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while a job is
     * still running instead of waiting in the queue. The cancelled flag stays set for the rest of
     * this instance's life.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if ((paramIntent != null) && ("com.example.audioapp.Audioplayer_1581937462_dc07909431.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
