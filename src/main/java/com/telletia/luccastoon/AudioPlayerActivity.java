package com.telletia.luccastoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the audio player screens share: the track grid of the screen's playlist, which its
 * PlaylistManager loads (or, on a first run, expands from the screen's arrays and saves); a tap
 * plays a track through the audio cache and AudioService; a long press shows the track's info in
 * dialog 2, with dialog 3 shown while the info is read.
 */
abstract class AudioPlayerActivity extends Activity {
    /** The columns of the track grid on a phone. */
    static final int PREFERRED_SPAN_COUNT = 2;
    /** How long reading a track's info may take before the screen gives up. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    private final String moduleId;
    private final Class<?> managerClass;
    private final String managerPrefix;
    private final String extraPrefix;
    private final int[] arrays;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemLoader itemLoader;
    private String trackInfoText = "";
    private Runnable trackInfoTimer;
    /** The track info request that is being waited for, or null once given up or answered. */
    private Object trackInfoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // A first run: the playlist is made from the screen's arrays and saved.
                setPlaylist(new Playlist(moduleId, getTitle().toString()));
                startService(new Intent(managerPrefix + "action.EXPAND", null, AudioPlayerActivity.this, managerClass)
                        .putExtra(extraPrefix + "FILES_RES_ID", arrays[0])
                        .putExtra(extraPrefix + "TITLES_RES_ID", arrays[1])
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(extraPrefix + "FILENAME", getPlaylistFilename())
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
            } else if (getPlaylist() != null) {
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * @param moduleId the screen's module, which names its playlist
     * @param managerClass its PlaylistManager
     * @param managerPrefix that manager's getPackagePrefix()
     * @param extraPrefix the prefix of that manager's extras
     * @param arrays the ids of the files, titles, descriptions and track types arrays
     */
    AudioPlayerActivity(String moduleId, Class<?> managerClass, String managerPrefix, String extraPrefix, int... arrays) {
        this.moduleId = moduleId;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.arrays = arrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The screen's callback for the load result of a tapped track. */
    abstract ItemLoader.ResultCallback createResultCallback(AudioItem item);

    /** The screen's listener that shows the info read from a track's file. */
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** The screen's part that shows the info of a track with no stored file. */
    abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    /** The screen's part that says the info could not be had. */
    abstract Runnable createTrackInfoErrorRunnable();

    /** Clears the screen's flag that dialog 2 shows track info. */
    abstract void onTrackInfoDismissed();

    String getPlaylistFilename() {
        return "playlist_" + moduleId + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, PREFERRED_SPAN_COUNT));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
                holder.itemView.setOnClickListener(view -> itemLoader.load(item, createResultCallback(item)));
                holder.itemView.setOnLongClickListener(view -> {
                    requestTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackList.setAdapter(adapter);
        itemLoader = new ItemLoader(this);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        resetTrackInfoDialog();
        itemLoader.close();
        super.onDestroy();
    }

    /**
     * Plays the track when the result has a file, else shows the error message in a toast.
     */
    void playLoadResult(AudioItem item, LoadResult result, String errorMessage) {
        if (result.file != null) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_FILE_PATH, result.file.getAbsolutePath())
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, tracks.indexOf(item)));
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows dialog 3 and starts the give-up timer, then reads the track's stored file off the main
     * thread.
     */
    void requestTrackInfo(AudioItem item) {
        showDialog(3);
        Object request = new Object();
        trackInfoRequest = request;
        Runnable errorRunnable = createTrackInfoErrorRunnable();
        trackInfoTimer = () -> {
            trackInfoRequest = null;
            errorRunnable.run();
        };
        handler.postDelayed(trackInfoTimer, TRACK_INFO_TIMEOUT_MILLIS);
        File file = itemLoader.getStoredFile(item);
        if (file == null) {
            trackInfoRequest = null;
            createNoTrackInfoRunnable(item).run();
            return;
        }
        new AsyncTask<String, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(String... paths) {
                try {
                    return TrackInfo.read(paths[0]);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                if (trackInfoRequest != request) {
                    return;
                }
                trackInfoRequest = null;
                if (failed) {
                    resetTrackInfoDialog();
                    errorRunnable.run();
                } else {
                    createTrackInfoListener(item).onTrackInfo(trackInfo);
                }
            }
        }.execute(file.getAbsolutePath());
    }

    /** Stops the timer that gives up on reading the info for dialog 2. */
    void resetTrackInfoDialog() {
        handler.removeCallbacks(trackInfoTimer);
    }

    /**
     * Makes dialog 2's text: a line for each label and its value, where the value is not empty.
     */
    void makeTrackInfoText(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
            }
        }
        trackInfoText = text.toString();
    }

    /** Drops the dialog 2 built for an earlier track, so showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> onTrackInfoDismissed());
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
