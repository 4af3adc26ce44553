package com.telletia.luccastoon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gets an item's audio as a local file: a local source at once, any other from the audio server
 * through the audio cache, which it binds. One load is followed at a time.
 */
public class ItemLoader implements ServiceConnection {
    public interface ResultCallback {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    /** The cache file that the app's cache map is kept in. */
    static final String CACHE_FILENAME = "audio_cache";

    private final Context context;
    private AudioCacheManager cache;
    private AudioItem pendingItem;
    private ResultCallback pendingCallback;
    private String pendingUrl;
    private boolean failed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (pendingUrl == null) {
                return;
            }
            if ("com.example.kidsvideo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The cache's ERROR broadcast does not name the URI; this status change before it
                // does.
                if (pendingUrl.equals(intent.getStringExtra("com.example.kidsvideo.extra.FILE"))) {
                    failed = CacheItem.Status.ERROR.name().equals(intent.getStringExtra("com.example.kidsvideo.extra.STATUS"));
                }
            } else if ("com.example.kidsvideo.AudioCache.broadcast.ERROR".equals(action)) {
                if (failed) {
                    fail(intent.getStringExtra("com.example.kidsvideo.extra.FILE"), -1);
                }
            } else if (pendingUrl.equals(intent.getStringExtra("com.example.kidsvideo.extra.FROM_URI"))) {
                ResultCallback callback = pendingCallback;
                clearPending();
                callback.onResult(new LoadResult(new File(intent.getStringExtra("com.example.kidsvideo.extra.TO_PATH"))));
            }
        }
    };

    public ItemLoader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("com.example.kidsvideo.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.kidsvideo.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.kidsvideo.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.example.kidsvideo.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheManager> binder = (ServiceBinder<AudioCacheManager>) service;
        cache = binder.getService();
        cache.selectFile(CACHE_FILENAME);
        // A load asked for before the cache was bound starts now.
        if (pendingItem != null) {
            load(pendingItem, pendingCallback);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    /**
     * Reports the item's file to callback.onResult. When it can't be had, callback.onError comes
     * first, with -1 when the download failed and -3 when there is no connection, and the
     * result has no file.
     */
    public void load(AudioItem item, ResultCallback callback) {
        File local = new File(item.source);
        if (local.isFile()) {
            callback.onResult(new LoadResult(local));
            return;
        }
        pendingItem = item;
        pendingCallback = callback;
        if (cache != null) {
            pendingUrl = resolve(item.source);
            failed = false;
            if (!cache.downloadFile(pendingUrl, false, false, null)) {
                fail(context.getString(R.string.no_connection), -3);
            }
        }
    }

    /**
     * The item's stored file, or null when it has none.
     */
    File getStoredFile(AudioItem item) {
        File file = new File(item.source);
        if (!file.isFile() && cache != null) {
            String url = resolve(item.source);
            file = new File(cache.isCached(url) ? cache.getFilePath(url) : "");
        }
        return (file.isFile() ? file : null);
    }

    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
        cache = null;
    }

    /**
     * A source is resolved against the audio server's URL: the default shared preference
     * "audio_base_url", else the string audio_base_url.
     */
    private String resolve(String source) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("audio_base_url", context.getString(R.string.audio_base_url));
        try {
            return new URL(new URL(baseUrl), source).toString();
        } catch (MalformedURLException e) {
            return source;
        }
    }

    private void fail(String message, int code) {
        ResultCallback callback = pendingCallback;
        clearPending();
        callback.onError(message, code);
        callback.onResult(new LoadResult(null));
    }

    private void clearPending() {
        pendingItem = null;
        pendingCallback = null;
        pendingUrl = null;
        failed = false;
    }
}
