/*
 * Holds per-URI download state (file name, size, status, stored flag) in an access-ordered map, so
 * lookups and setters make an entry youngest and put evicts from the eldest end. Setters go
 * through obtain, which creates an entry on first touch and can therefore evict. Status changes
 * are reported to statusListener, and evicted entries with a file are reported to deleteListener.
 * write and read turn the map into and out of a JSON object whose items array keeps that order.
 * mergeFrom copies another map in without holding both locks at once.
 */
package com.telletia.luccastoon;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache map: URI to {@link CacheItem}, kept in least-recently-used order. When a new entry
 * makes more than maxItems, the eldest is dropped and its file deleted. The service works on it
 * from the main thread and the loader, saver and updater from their worker threads, so every
 * method is synchronized.
 */
public class AudioCacheMap {
    /**
     * deleted is File.delete's result, so false means the file was not removed.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * With maxItems 0 every put evicts at once, so this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxItems;
    /**
     * The third argument, true, selects access order: get and put move an entry to the end.
     * Iteration therefore runs least recently used first, which eviction in put and the order in
     * write rely on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI is answered with CacheItem.empty() rather than with an entry, and nothing
        // is added to the map.
        return (item == null ? CacheItem.empty() : item);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).stored;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telletia.luccastoon/cache/audio").getAbsolutePath();
    }

    public synchronized String getFilePath(String uri) {
        // items.get here also counts as an access. pathOf gives "" for an unknown URI or a missing
        // file name.
        return pathOf(items.get(uri));
    }

    public synchronized String getPartialPath(String uri) {
        String filePath = getFilePath(uri);
        // For example, ".../abc.mp3" becomes ".../abc.mp3.part", while an empty path stays ""
        // rather than becoming ".part".
        return (filePath.length() > 0 ? filePath + ".part" : "");
    }

    /**
     * The MD5 of the URL in hex, plus the extension of the URL's last path segment, so the same
     * URL always gets the same name.
     */
    public String generateFilename(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive. %032x restores the leading zeros that BigInteger
            // drops, so the name is always 32 hex digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // This fallback name is up to 8 hex digits and is not padded.
            name = Integer.toHexString(url.hashCode());
        }
        String path = url.replaceAll("[?#].*$", "");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dotPos = segment.lastIndexOf('.');
        if(dotPos >= 0 && segment.substring(dotPos + 1).matches("[A-Za-z0-9]{1,8}")) {
            name += segment.substring(dotPos);
        }
        return name;
    }

    public synchronized void setItemFilename(String uri, String filename) {
        obtain(uri).filename = filename;
    }

    public synchronized void setItemStatus(String uri, CacheItem.Status status) {
        // The check is made before obtain creates the entry, so a new entry always reports its
        // status.
        boolean isNew = !items.containsKey(uri);
        CacheItem item = obtain(uri);
        if(isNew || item.status != status) {
            item.status = status;
            if(statusListener != null) {
                // The listener runs while this map's lock is held.
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        obtain(uri).stored = flag;
    }

    public synchronized void setItemSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public synchronized void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        // Both changes happen under one lock, so other threads never see the new size with the old
        // status.
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    /**
     * Copies every entry of other in, replacing an entry with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under other's lock and put under this one, so the two locks are never
        // held together. The CacheItem objects end up shared by both maps.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : entries) {
                // Entries arrive eldest first and become youngest here; if the total passes
                // maxItems, this map's own eldest entries are evicted first.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries as JSON text, eldest first.
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet is not an access, so writing leaves the order unchanged.
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("filename", item.filename)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("stored", item.stored));
        }
        out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the entries of JSON text written by {@link #write}.
     */
    public synchronized void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream; a return of 0 just loops again.
        while((count = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        // Decoding as UTF-8 matches write. A missing "items" key throws JSONException.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filename = object.getString("filename");
            item.size = object.getInt("size");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.stored = object.getBoolean("stored");
            // Putting eldest first rebuilds the written order. A repeated uri keeps the later item
            // and makes it youngest.
            put(object.getString("uri"), item);
        }
    }

    private String pathOf(CacheItem item) {
        if(item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Puts the entry, then drops the eldest ones past maxItems, deleting their files.
     */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The hasNext guard ends the loop once the map is empty. Example: with maxItems 2 holding
        // a and b, putting c removes a. With maxItems 0, the entry just put is removed as well.
        while(items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            String filePath = pathOf(eldest.getValue());
            iterator.remove();
            if(filePath.length() > 0) {
                // The listener is told even when delete fails, with deleted false.
                boolean deleted = new File(filePath).delete();
                if(deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), filePath, deleted);
                }
            }
        }
    }
}
