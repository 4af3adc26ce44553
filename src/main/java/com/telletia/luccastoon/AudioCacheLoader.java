/*
 * Each queued intent is handled on the IntentService worker thread. readCache builds a fresh map
 * at AudioCacheService's default size and fills it from the private file; AudioCacheUpdater also
 * uses it. The map is registered only once it has been read in full. The outcome goes out as a
 * local broadcast that echoes the requested filename and MERGE_AND_DELETE.
 */
package com.telletia.luccastoon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from its private file, registers it with AudioCacheService under the file's
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the private file does not exist.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        // The map has no delete listener. If the file holds more entries than the default size,
        // put evicts the eldest while reading and deletes their files without telling anyone.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // try-with-resources closes the stream even when read throws.
        try (InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.kidsvideo.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, readCache(this, filename));
            result = "com.example.kidsvideo.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.example.kidsvideo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "com.example.kidsvideo.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.kidsvideo.extra.FILENAME", filename);
        // The flag is not used here; it is passed back unchanged, defaulting to false.
        broadcast.putExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.kidsvideo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
