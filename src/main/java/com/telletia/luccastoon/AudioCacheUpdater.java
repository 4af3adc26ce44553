package com.telletia.luccastoon;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one. Started and in the
 * foreground as the saver is. SET_DOWNLOADED takes the map registered under
 * AUDIO_CACHE_FILENAME, else reads that file, marks KEY stored and DOWNLOADED with PATH's file
 * name, writes the file and registers the map. It broadcasts SAVED with the received extras, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || !"com.example.kidsvideo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.kidsvideo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.kidsvideo.extra.KEY");
        String path = intent.getStringExtra("com.example.kidsvideo.extra.PATH");
        Intent broadcast = new Intent("com.example.kidsvideo.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setItemFilename(key, new File(path).getName());
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            writeCache(this, filename, cache);
            AudioCacheService.registerCache(filename, cache);
            broadcast.putExtras(intent.getExtras());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast = new Intent("com.example.kidsvideo.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.example.kidsvideo.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
