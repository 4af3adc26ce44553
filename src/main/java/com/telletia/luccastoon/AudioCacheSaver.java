/*
 * onStartCommand puts the service in the foreground with an ongoing notification on the
 * "audio_cache" channel, then hands the intent to IntentService's queue. onHandleIntent writes the
 * map AudioCacheService holds for FILENAME through writeCache, which AudioCacheUpdater also calls.
 * The notification is removed in onDestroy, after IntentService stops itself at the end of its
 * queue.
 */
package com.telletia.luccastoon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that private file and broadcasts SAVED, or
 * ERROR when no map is registered or writing fails. It is started with startForegroundService,
 * so it runs in the foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass such as AudioCacheUpdater name its own worker thread.
     */
    protected AudioCacheSaver(String name) {
        super(name);
    }

    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, before the intent is queued. Reusing the same id keeps
        // a single notification.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is preset so that a missing map and a failed write share one broadcast.
        String result = "com.example.kidsvideo.AudioCacheSaver.broadcast.ERROR";
        if(cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "com.example.kidsvideo.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
