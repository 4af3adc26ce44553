/*
 * Keeps one current audio cache map tied to a cache filename and drives separate downloader,
 * loader, saver and updater services by intents, reacting to their local broadcasts through four
 * inner receivers. A download started by downloadFile marks the item QUEUED, raises
 * foregroundCount, shows the shared download notification, records the URI in pendingDownloads and
 * starts FileDownloader. Its later DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
 * broadcasts update item status, re-broadcast AudioCache events and lower the count, and at zero
 * any unsaved change is written and the foreground notification dropped. Saves and loads are keyed
 * by filename through savingFilename and loadingFilename, so a repeat request for the same file is
 * skipped. A static registry maps cache filenames to their maps so the caches survive between
 * service instances and can be found by filename.
 */
package com.telletia.luccastoon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating to currentCache, with a null guard on each
 * call because onDestroy sets currentCache to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles the five FileDownloader actions; every branch first requires a non-empty FROM_URI
     * and then either a match on the cache filename or an item already known to currentCache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.kidsvideo.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME that downloadFile sent, so this
            // is true only while the cache file that started the download is still selected; a
            // missing extra gives false.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The hasItem test also admits downloads started under another cache file when
                    // the present cache holds the same URI, so its item still moves to
                    // DOWNLOADING.
                    if(isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI may already be pending from downloadFile; ArraySet ignores the
                        // duplicate, so the set holds one entry per URI.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH");
                        // The flag is set before the status so that anything reacting to the
                        // DOWNLOADED status change already sees the flag set.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the PendingIntent the caller passed to downloadFile; a
                        // cancelled PendingIntent is ignored and the rest of the handler still
                        // runs.
                        boolean autoplay = intent.getBooleanExtra("com.example.kidsvideo.extra.AUTOPLAY", false);
                        if(autoplay) {
                            Parcelable autoplayIntent = intent.getParcelableExtra("com.example.kidsvideo.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    ((PendingIntent) autoplayIntent).send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No action
                                }
                            }
                        }
                        // Must be decided before the removal below, because after removal
                        // isPending would return false and the count would not be lowered.
                        boolean backgroundDownload = false;
                        if(isCurrentFile) {
                            backgroundDownload = true;
                        } else if(isPending(fromUri)) {
                            backgroundDownload = true;
                        }
                        // The set is dropped to null when it empties, and isPending treats null as
                        // not pending, so addPendingDownload builds a fresh set next time.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // downloadFile raises foregroundCount once per download that it starts,
                        // and each finished, cancelled or failed tracked download lowers
                        // it by one. Only at zero is the notification removed and any unsaved
                        // change written. Clamping keeps surplus completions from driving the
                        // count negative.
                        if(backgroundDownload) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under a different cache file is handed to
                    // AudioCacheUpdater with SET_DOWNLOADED so the result is recorded in that
                    // file; this runs even when the block above also updated currentCache for the
                    // same URI.
                    if(!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the updater is not started
                        // and the other cache file is left unchanged.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.kidsvideo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Every extra of the downloader broadcast is copied first,
                                // including AUTOPLAY and AUTOPLAY_INTENT, and the named extras
                                // below are then set on top of the copy.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.kidsvideo.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.example.kidsvideo.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.kidsvideo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only refreshes the notification; no item status changes and nothing is
            // re-broadcast.
            if("com.example.kidsvideo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.kidsvideo.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.kidsvideo.extra.TOTAL_BYTES", 0L);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH");
                        if(toPath != null) {
                            filename = toPath;
                            // The name is cut after the last '/', or after the last '\' only when
                            // there is no '/'; for example "/files/audio/a1.mp3" shows as
                            // "a1.mp3", and a path with neither separator is shown whole.
                            int slashPos = filename.lastIndexOf('/');
                            if(slashPos < 0) slashPos = filename.lastIndexOf('\\');
                            if(slashPos >= 0) {
                                filename = filename.substring(slashPos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting with the same id that startForeground used replaces the content
                        // of the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel sets the item to CANCELLED; the pending entry and the count are only
            // touched for a current-file or pending download, and no AudioCache broadcast besides
            // the status change is sent.
            if("com.example.kidsvideo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean backgroundDownload = false;
                        if(isCurrentFile) {
                            backgroundDownload = true;
                        } else if(isPending(fromUri)) {
                            backgroundDownload = true;
                        }
                        if(backgroundDownload) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An error sets the item to ERROR and re-broadcasts it, then does the same pending and
            // count bookkeeping as a cancel.
            if("com.example.kidsvideo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.kidsvideo.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent under the FILE extra; without
                        // one, broadcastError sends the same action with an empty FILE value.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.kidsvideo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.kidsvideo.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean backgroundDownload = false;
                        if(isCurrentFile) {
                            backgroundDownload = true;
                        } else if(isPending(fromUri)) {
                            backgroundDownload = true;
                        }
                        if (backgroundDownload) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver results only for the save now in progress; each of the three outcomes clears
     * savingFilename so the next startSaver for that file is not skipped, then starts any deferred
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.kidsvideo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on a successful save, so after a cancel or error
                    // isChangedSinceSave still reports the change and the next saveIfChanged tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        // loadFile already clears the field when it starts this load, but it skips
                        // a file that is already loading, so the field is cleared here for that
                        // case as well.
                        pendingLoadFilename = "";
                    }
                }
            }
            if("com.example.kidsvideo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if("com.example.kidsvideo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; a MERGE_AND_DELETE load comes from requestLoad and folds another
     * cache file into the current one, while a plain load comes from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.kidsvideo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // Merging requires a filename other than the current one; the loaded map
                        // is found through the static registry under that filename, and if none is
                        // registered nothing happens and no broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if(cache != null) {
                                if(cache != null) {
                                    // Reassociate cache with new listeners
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = cacheStatusListener;
                                    // The items of the present map are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFilename, so the other file's contents live on under
                                    // the current name.
                                    if(cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;

                                    // Register the main current cache
                                    AudioCacheService.registerCache(currentFilename, currentCache);
                                }

                                // Delete the merged file and mark it as not found
                                File target = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged cache file is expected to be.
                                String targetPath = target.getAbsolutePath();
                                // Deletion runs in a FileDeleteTask whose result is ignored; the
                                // file is marked not found below whether or not the delete
                                // succeeds.
                                if (target.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // No action, ignore result
                                        }
                                    }).execute(targetPath);
                                }
                                // The not-found flag is stored in SharedPreferences, so
                                // requestLoad will not try this filename again, even in a later
                                // session.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the merged cache from the registered caches
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The old filename's registry entry is removed so a later
                                    // getCache for it returns null and its map is not reused.
                                    cacheMaps.remove(filename);
                                }

                                // Bumping lastChangeTime marks the merged result as unsaved, so
                                // the next saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still current, so a load for
                        // a file the user switched away from is ignored and loadingFilename is
                        // left as it was.
                        if (filename.equals(currentFilename)) {
                            boolean fileChange = true;
                            // loadingFilename still equals this filename during the call, so if no
                            // map were registered the loadFile inside setCurrentFilename would be
                            // skipped instead of starting the same load again.
                            setCurrentFilename(filename, fileChange);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load in progress is reported as cancelled; stale results for other names
            // are dropped.
            if("com.example.kidsvideo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merging load the file is only marked not found so requestLoad stops asking;
            // for a plain load the caller gets an error broadcast if it was the load in progress.
            if("com.example.kidsvideo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors from a merging load are dropped without a broadcast; only a failed plain load
            // in progress is reported.
            if("com.example.kidsvideo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished under another cache file; the URI
     * arrives in KEY and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.kidsvideo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.kidsvideo.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.kidsvideo.extra.AUTOPLAY", false);
                    if(autoplay) {
                        Parcelable autoplayIntent = intent.getParcelableExtra("com.example.kidsvideo.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                ((PendingIntent) autoplayIntent).send();
                            } catch (PendingIntent.CanceledException e) {
                                // No action
                            }
                        }
                    }
                    boolean backgroundDownload = false;
                    // The URI is still pending only when the downloader's DOWNLOADED handler
                    // skipped its bookkeeping, which happens when currentCache did not hold the
                    // URI; in that case the count is lowered here.
                    if(isPending(fromUri)) {
                        backgroundDownload = true;
                    }
                    if(backgroundDownload) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast in both branches, so listeners hear about the
                        // file whether or not this service was tracking it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled update only clears the pending entry and lowers the count; no AudioCache
            // broadcast is sent.
            if("com.example.kidsvideo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean backgroundDownload = false;
                    if(isPending(fromUri)) {
                        backgroundDownload = true;
                    }
                    if(backgroundDownload) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An updater error is handled like a cancel: pending and count bookkeeping only, with
            // no error broadcast.
            if("com.example.kidsvideo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kidsvideo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean backgroundDownload = false;
                    if(isPending(fromUri)) {
                        backgroundDownload = true;
                    }
                    if(backgroundDownload) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry shared by all instances and the static helpers, created lazily by registerCache;
     * until then getCache returns null. Entries outlive a destroyed service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through startForegroundNotification that have not yet ended;
     * handlers clamp it at zero when they lower it.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Empty means no cache file is selected yet; selectFile then merges the items gathered so far
     * into the first selected file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress or "" when idle; null until onCreate sets it, and equals on a
     * null field returns false.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A load deferred until the running save ends; the saver receiver starts it and clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Both times start at zero; the cache counts as unsaved while lastChangeTime is later, for
     * example a change at 5000 after a save at 4000.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * An extra listener that cacheStatusListener calls after its own work when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * URIs whose download outcome is still awaited; null rather than empty when none are pending.
     */
    private Set<String> pendingDownloads;

    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each item status change in the current map bumps lastChangeTime, which makes saveIfChanged
     * write the cache later, then re-broadcasts the change and forwards it.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if(AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * The count rises before startForeground, and repeated calls with the same id update one
     * notification instead of stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null filename is ignored; a null map removes the filename's entry, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Static so handlers can call it with the service as context; the flag key is "notfound_" plus
     * the filename and apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if(sharedPrefsEditor != null) {
                    sharedPrefsEditor.putBoolean("notfound_" + filename, true);
                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver receives
     * only the filename. A request for the file already being saved is skipped; a different
     * filename replaces savingFilename, so results of the earlier save are then ignored by the
     * saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null) {
            if(!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map a fresh one is created, registered and loaded from the file, and the
     * old map's items are not carried over; with a registered map its listeners are reattached
     * and, when asked, the old map is merged into it.
     */
    private void setCurrentFilename(String value, boolean checkCurrentCache) {
        AudioCacheMap cache = getCache(value);
        if(cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(value, currentCache);
            loadFile(value);
        } else {
            // Reassociate cache with new listeners
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // Merge the previous cache in if requested, then make this the current cache
            if(checkCurrentCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set after the map is chosen so that loader results compared against currentFilename
        // match the file just selected.
        currentFilename = value;
    }

    /**
     * Starts AudioCacheLoader as a plain service unless that same file is already loading; the
     * result arrives through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if(filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder around this service to call the AudioCacheManager methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This channel id must match the one in getNotificationBuilder, or notifications on
            // Android O and later have no valid channel.
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel newChannel = new NotificationChannel(channelId, channelName, importance);
            newChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            newChannel.setShowBadge(false);
            newChannel.enableLights(false);
            newChannel.enableVibration(false);
            notificationManager.createNotificationChannel(newChannel);
        }
        // Replaces a missing or EMPTY map so the setters and downloadFile have a real map to write
        // into.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.kidsvideo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.kidsvideo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.kidsvideo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.kidsvideo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kidsvideo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.kidsvideo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.kidsvideo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-progress names start as "" here so the comparisons in the receivers work
                // from the first broadcast.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kidsvideo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.kidsvideo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.kidsvideo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.kidsvideo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kidsvideo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.kidsvideo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.kidsvideo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(currentCache != null) {
            // Detaching the listeners keeps the registered map, which outlives this instance, from
            // calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.kidsvideo.AudioCache.action.START")) {
            // No action
        } else if (action.equals("com.example.kidsvideo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // successful save; a missing FILENAME falls back to currentFilename.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.kidsvideo.extra.ONLY_IF_CHANGED", false);
            boolean save = true;
            if(onlyIfChanged) {
                save = isChangedSinceSave();
            }
            // saveCache always writes currentCache, even when FILENAME names a different file than
            // the current one.
            if(save) saveCache(filename);
        } else if (action.equals("com.example.kidsvideo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.example.kidsvideo.AudioCache.action.SET_ITEM")) {
            // No action
        } else if (action.equals("com.example.kidsvideo.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.kidsvideo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.kidsvideo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kidsvideo.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.kidsvideo.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Reports a download request satisfied by a file already on disk, with the same FROM_URI and
     * TO_PATH extras as DOWNLOADED.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kidsvideo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kidsvideo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kidsvideo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE; unlike broadcastErrorMessage it carries no
     * ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message under ERROR_MESSAGE and the item key under FILE, the same action as
     * broadcastError with a different set of extras.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.kidsvideo.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kidsvideo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the item URI as filename; the status is sent by enum name, so receivers can map
     * it back with valueOf.
     */
    final void broadcastStatus(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.kidsvideo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kidsvideo.extra.STATUS", status.name());
        intent.putExtra("com.example.kidsvideo.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False until the first change, since both times start at zero.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set on it for one notification, such as content text or
     * progress, stay until a later call sets them again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return  notificationBuilder;
    }

    /**
     * Saves under currentFilename; when it is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Creates the set lazily because the handlers set it to null whenever it empties.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public void setItemSize(String uri, int size) {
        if(currentCache != null) {
            currentCache.setItemSize(uri, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setItemSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setItemStatus(uri, status);
        }
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        if(currentCache != null) {
            currentCache.setItemFlag(uri, flag);
        }
    }

    @Override
    public boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if(isPending(url)) {
            result = true;
        } else {
            if (currentCache != null && url != null && url.length() > 0) {
                boolean doDownload = true;

                // The overwrite argument decides only whether an existing cached file is reused;
                // an item marked cached whose file is gone falls through to a new download.
                if (!overwrite && currentCache.isCached(url)) {
                    String toPath = currentCache.getFilePath(url);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setItemStatus(url, CacheItem.Status.READY);
                        notifyAlreadyInCache(url, toPath);
                        result = true;
                        doDownload = false;
                    }
                }
                if (doDownload) {
                    if (ConnectionChecker.isAvailable()) {
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText("").build();
                        // The count rises and the notification appears before the downloader
                        // starts, so the first broadcast always finds a foreground service to
                        // update.
                        startForegroundNotification(notification);
                        currentCache.setItemStatus(url, CacheItem.Status.QUEUED);
                        File dir = new File(currentCache.getDirectory());
                        if (dir != null) dir.mkdirs();
                        // The item's filename is stored before getFilePath is read below, so
                        // TO_PATH reflects the newly generated name.
                        String toFilename = currentCache.generateFilename(url);
                        currentCache.setItemFilename(url, toFilename);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.example.kidsvideo.extra.FROM_URI", url);
                        intent.putExtra("com.example.kidsvideo.extra.TO_PATH", currentCache.getFilePath(url));
                        intent.putExtra("com.example.kidsvideo.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.kidsvideo.extra.AUTOPLAY", autoplay);
                        // The downloader sends this name back in its broadcasts, which the
                        // receiver compares with currentFilename to decide where the result
                        // belongs.
                        intent.putExtra("com.example.kidsvideo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.example.kidsvideo.extra.TIMESTAMP", System.currentTimeMillis());
                        if(autoplayIntent != null) {
                            intent.putExtra("com.example.kidsvideo.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets OVERWRITE false, whatever the overwrite
                        // argument was.
                        intent.putExtra("com.example.kidsvideo.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.example.kidsvideo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        addPendingDownload(url);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getCacheDirectory() {
        return (currentCache == null ? "" : currentCache.getDirectory());
    }

    @Override
    public boolean deleteCachedFile(String uri) {
        boolean result = false;
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (ConnectionChecker.isAvailable()) {
                if (currentCache.isCached(uri)) {
                    result = true;
                    String filePath = currentCache.getFilePath(uri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        // Holds the URI in a final local so the anonymous callback can use it.
                        final String filename = uri;
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        // currentCache is read when the callback runs, so if the
                                        // selected cache changed meanwhile the flag and status are
                                        // written to the new current map.
                                        currentCache.setItemFlag(filename, false);
                                        currentCache.setItemStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, filePath);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // When the file is already gone the item is reset at once, with no
                            // DELETED broadcast.
                            currentCache.setItemFlag(filename, false);
                            currentCache.setItemStatus(filename, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void requestLoad(String filename) {
        if(filename.length() > 0) {
            // Check to see if this filename was already determined to be missing in a previous session
            boolean isNotFound = false;
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                isNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }

            // If the file is not the current one, and it has not
            // been determined to be missing in a previous session, attempt a merging load
            if(!isNotFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    @Override
    public void selectFile(String value) {
        if (value.length() > 0) {
            if (currentCache != null) {
                if (value.equals(currentFilename)) {
                    return;
                } else if(currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else {
                    boolean checkCurrentCache = true;
                    setCurrentFilename(value, checkCurrentCache);
                    return;
                }
            }
            // Reached when a named file was left or when currentCache is null; the new file's map
            // is used without merging.
            boolean checkCurrentCache = false;
            setCurrentFilename(value, checkCurrentCache);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem result;
        if(currentCache != null) {
            result = currentCache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean hasItem(String uri) {
        boolean result = false;
        if(currentCache != null) {
            result = currentCache.hasItem(uri);
        }
        return result;
    }

    @Override
    public boolean isCached(String uri) {
        boolean result = false;
        if(currentCache != null) {
            result = currentCache.isCached(uri);
        }
        return result;
    }

    /**
     * A null URI or a null set counts as not pending.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if(pendingDownloads != null && uri != null) {
            result = pendingDownloads.contains(uri);
        }
        return result;
    }

    @Override
    public String getFilePath(String uri) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getFilePath(uri);
        }
        return result;
    }

    @Override
    public String getPartialPath(String uri) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getPartialPath(uri);
        }
        return result;
    }

    @Override
    public boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    @Override
    public void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.kidsvideo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.kidsvideo.extra.FROM_URI", uri);
                intent.putExtra("com.example.kidsvideo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.kidsvideo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
}
