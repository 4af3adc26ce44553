package com.telletia.luccastoon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with what the player shows about it and where playback stands in it.
 */
public class Playlist {
    String id;
    String title;
    String author;
    String album;
    String category;
    String description;
    String copyright;
    String imageUrl;
    /**
     * AudioService sets it on the main thread; a PlaylistManager reads it on its worker thread.
     */
    volatile int currentTrack;
    boolean shuffle;
    int repeatMode;
    long position;
    final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a private file, or saves one to it, as JSON text. The file also holds
     * the time it was saved, so a reader can tell how old it is.
     */
    public static class PlaylistLoader {
        enum LoaderCancelMode { CANCELLED }

        /**
         * Set on the main thread while open runs on a worker thread; open checks it as it goes.
         */
        volatile LoaderCancelMode cancelMode;
        /** When the file was saved (ms since the epoch), as open read it. */
        long timestamp;

        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;
        private JSONObject json;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** A loader that reads a file with open. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist with save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Content that is not a saved playlist leaves the loader
         * failed; a cancel stops the reading, and the caller drops what was read.
         */
        void open(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject read = new JSONObject(text.toString());
                JSONArray items = read.getJSONArray("tracks");
                for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem();
                    track.title = item.optString("title", null);
                    track.description = item.optString("description", null);
                    track.source = item.optString("source", null);
                    track.type = item.optString("type", null);
                    tracks.add(track);
                }
                timestamp = read.getLong("timestamp");
                json = read;
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /** Builds the playlist that open read. */
        Playlist createPlaylist(Context context) {
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
            result.author = json.optString("author", null);
            result.album = json.optString("album", null);
            result.category = json.optString("category", null);
            result.description = json.optString("description", null);
            result.copyright = json.optString("copyright", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.currentTrack = json.optInt("currentTrack");
            result.shuffle = json.optBoolean("shuffle");
            result.repeatMode = json.optInt("repeatMode");
            result.position = json.optLong("position");
            result.tracks.addAll(tracks);
            return result;
        }

        /**
         * Writes the playlist with the current time as its timestamp. A save that has started is
         * not cancelled, so the file is always whole.
         */
        void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("source", track.source)
                            .put("type", track.type));
                }
                JSONObject saved = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("album", playlist.album)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("copyright", playlist.copyright)
                        .put("imageUrl", playlist.imageUrl)
                        .put("currentTrack", playlist.currentTrack)
                        .put("shuffle", playlist.shuffle)
                        .put("repeatMode", playlist.repeatMode)
                        .put("position", playlist.position)
                        .put("tracks", items);
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(saved.toString());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Builds a new playlist from tracks given as parallel arrays, carrying over the fields the
     * caller sets.
     */
    public static class PlaylistExpander {
        String author;
        String album;
        String category;
        String description;
        String copyright;
        String imageUrl;
        int currentTrack;
        boolean shuffle;
        int repeatMode;
        long position;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /** Set by cancel on the main thread; addTracks checks it for each track. */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track a file, with the title, description and type at the same index. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem track = new AudioItem();
                track.source = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                tracks.add(track);
            }
            running = false;
            return this;
        }

        Playlist build() {
            Playlist result = new Playlist(id, title);
            result.author = author;
            result.album = album;
            result.category = category;
            result.description = description;
            result.copyright = copyright;
            result.imageUrl = imageUrl;
            result.currentTrack = currentTrack;
            result.shuffle = shuffle;
            result.repeatMode = repeatMode;
            result.position = position;
            result.tracks.addAll(tracks);
            return result;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
