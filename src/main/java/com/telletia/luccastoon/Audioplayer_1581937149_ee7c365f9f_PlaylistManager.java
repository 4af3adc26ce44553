/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static readers
 * can query progress from other components, and error broadcasts carry that status name. The last
 * loaded or expanded playlist is kept in a static field, which expand and save requests use as
 * their input. Cancel requests skip the queue: onStartCommand flags the running loader or expander
 * from the main thread while onHandleIntent is still working.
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

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1581937149_ee7c365f9f_PlaylistManager extends IntentService {

	// Things we look at outside class
	private static Playlist currentPlaylist = null;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader is created on every load and every save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and this class never resets it, so later work on the same
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is set in onCreate, so the broadcast helpers depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.example.cartoons.Audioplayer_1581937149_ee7c365f9f.PlaylistManager.";
	}

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public Audioplayer_1581937149_ee7c365f9f_PlaylistManager() {
		super(Audioplayer_1581937149_ee7c365f9f_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure we cancel the loading or expansion process before leaving.
		
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// A loader created by savePlaylist is left alone while the status is SAVING, so a save
			// in progress is not cancelled; a pending or running load is marked CANCELLED.
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		// Call the super IntentService method that clears the worker queue
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loaded = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; buildLoadIntent always supplies 0,
				// which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and broadcasts ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// mid-load turns the result into a CANCELLED_LOADING error instead of a loaded
					// or not-loaded broadcast.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loaded != null) {
							broadcastPlaylistLoaded(loaded, filename);
						} else {
							// The broadcast carries the status loadPlaylist left, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist postExpansion = null;
				String playlistId = null;
				// Taking a local copy means a broadcast that replaces currentPlaylist during
				// expansion does not change which playlist is being expanded.
				Playlist original = currentPlaylist;
				
				if (original != null) {
					playlistId = original.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename)) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began stops the request here, before
					// any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before building, so a cancel
							// request or onDestroy can reach it while addTracks runs.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander is given the original's id, title, author, album,
								// description and image URL.
								expander.author = original.author;
								expander.album = original.album;
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;

								postExpansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						} 
					}
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even
					// if a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (postExpansion != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist; currentPlaylist
							// switches to it only in the next broadcast.
							AudioService.onPlaylistExpanded(postExpansion);
							broadcastPlaylistExpanded(postExpansion);
							// Saving runs after the expanded broadcast, on the same worker thread,
							// and its status replaces EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(postExpansion, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is nothing to expand because no playlist has been loaded, expanded or
					// set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Just a placeholder
				// Actual processing is handled by onStartCommand, because
				// it must be done in parallel with onHandleIntent.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread ahead of the queue, so it can reach the work
				// onHandleIntent is doing right now.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before opening, so time spent opening the file is not added to
				// the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load leaves the status at LOADING; onHandleIntent then reports
				// CANCELLED_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					loaded = null;
				} else {
					long timestamp = loader.timestamp;
					long delay = now - timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, delay is
					// 90,000,000, so the file is stale. A timestamp in the future (negative delay)
					// is also stale, and a maxAgeMillis of 0 or less accepts any age.
					boolean stale = ((maxAgeMillis > 0) && ((delay < 0) || (delay > maxAgeMillis)));
					if (stale) {
						setStatus(PlaylistStatus.STALE);
						loaded = null;
					} else {
						loaded = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				loaded = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loaded = null;
			}
		}
		return loaded;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// saved becomes true only after save returns, so an IOException falls through
					// to ERROR_SAVING.
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit stores the value synchronously, so a readStatus call from another component right
		// afterwards sees it.
		saveStatus(PLAYLIST_MANAGER_STATUS_KEY, s);
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This must use the same preferences name as saveStatus.
		SharedPreferences sp = cw.getSharedPreferences("com.example.cartoons.Audioplayer_1581937149_ee7c365f9f.PlaylistManager", Context.MODE_PRIVATE);
		// Before any status has been stored, UNKNOWN is returned.
		if ((sp != null) && (sp.contains(PLAYLIST_MANAGER_STATUS_KEY))) {
			String statusCode = sp.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusCode);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Other components can replace the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.example.cartoons.Audioplayer_1581937149_ee7c365f9f.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	final static String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	final static String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	final static String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	/**
	 * This is computed in int arithmetic as 86,400,000, which fits in an int, and then widened to
	 * long.
	 */
	final static long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;  // 1 day in milliseconds
	
	final static String EXTRA_FILENAME = "com.example.cartoons.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.example.cartoons.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.example.cartoons.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.example.cartoons.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILES_RES_ID = "com.example.cartoons.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.example.cartoons.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.cartoons.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.cartoons.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.cartoons.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	static Intent buildLoadIntent(Context callerContext, String filename) {
		// Creates an intent that, when passed on to Context.startService,
		// launches the IntentService that loads the playlist.
		Intent result = new Intent(
				ACTION_LOAD, 
				null, 
				callerContext, 
				Audioplayer_1581937149_ee7c365f9f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, so a load started with this intent
		// accepts a file of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastError(String filename, String playlistId) {
 		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status set just before, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is switched before sending, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = loaded;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the current playlist changes before receivers are notified.
			currentPlaylist = expanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
