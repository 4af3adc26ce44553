/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each step writes a PlaylistStatus both to a volatile field and to
 * a private SharedPreferences entry under "STATUS". The static query methods read that entry, so
 * other components can poll progress from any ContextWrapper. The loaded or expanded playlist
 * lives in a static field that expand and save work on, so a successful load or a
 * setCurrentPlaylist call must come first. Cancel requests are handled in onStartCommand on the
 * main thread, so they can flag the running loader or expander while onHandleIntent is still busy.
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

public class Audioplayer_1581937522_1557e1de9b_PlaylistManager extends IntentService {

	/**
	 * Doubles as the SharedPreferences file name, so getStatus and putStatus must both use it to
	 * see the same status.
	 */
	private static final String TAG = "com.example.cartoons.Audioplayer_1581937522_1557e1de9b.PlaylistManager";
	private static final String PACKAGE_PREFIX =
		"com.example.cartoons.Audioplayer_1581937522_1557e1de9b.PlaylistManager.";

	/**
	 * Actions and broadcast names share PACKAGE_PREFIX, which getPackagePrefix exposes to
	 * receivers that match them.
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, so senders and receivers must use these exact constants
	 * rather than rebuild them from PACKAGE_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.example.cartoons.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILISSECS =
		"com.example.cartoons.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.cartoons.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.cartoons.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.cartoons.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.cartoons.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.cartoons.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.example.cartoons.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.cartoons.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Each one goes out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process get it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it must stay
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty,
	 * and is still there for the next EXPAND or SAVE in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Both are replaced on the worker thread and cancelled from main-thread callbacks, so they
	 * must stay volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1581937522_1557e1de9b_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1581937522_1557e1de9b_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1581937522_1557e1de9b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILISSECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only on FRESH, and only then is AudioService told; every other outcome
	 * returns null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilisecs) {
		PlaylistStatus status;
		Playlist result = null;

		store = new Playlist.PlaylistLoader();
		if(store != null) {
			try {
				// Time is sampled before open, so age is measured from the start of loading.
				// Example: timestamp 1000, now 5000, max 3000 gives age 4000, so the playlist is
				// STALE.
				long currentTime = System.currentTimeMillis();

				store.open(this, fileName);
				// A cancelled or failed open that throws nothing leaves the result null; a failed
				// one is ERROR_LOADING.
				if(store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(!store.isCancelled() && !store.hasFailed()) {
					// A negative age, meaning a timestamp later than now, also counts as stale
					// when a limit is set.
					long playlistAge = currentTime - store.timestamp;

					if (maxAgeMilisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilisecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = store.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Writes the local status chosen by the catch clause, which hides the field of the
			// same name.
			setStatus(status);
		}
		return result;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			currentStatus = PlaylistStatus.valueOf(statusString);
		}
		return currentStatus;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Status starts as ERROR_SAVING, so a null playlist, a null or empty name, or an IOException
	 * all end in an error broadcast; playlistId is never set here, so that broadcast carries only
	 * the file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		String playlistId = null;

		if(playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlistToSave);
			if(store != null) {
				try {
					store.save(this, fileName);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(status);
		broadcastError(fileName, playlistId);
	}

	/**
	 * Keeps the field and the stored copy in step, so broadcasts and getStatus callers see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(messageIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns; this blocks the worker thread, not the UI.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * cause.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			messageIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(messageIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the helpers below, this reads the stored status, so a caller needs only a context, not
	 * a binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);

		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);

		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load still pending or running is cancelled, unless the service is saving, which is
		// left to finish.
		if (status != PlaylistStatus.SAVING && (store != null)) {
			if(store.isPending() || store.isRunning()) {
				store.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// No campo de execução do programa de PlaylistManager, fará a decisão de qual ação tomar, em cima do parâmetro "action".
	// Ações disponíveis: LOAD, EXPAND, SAVE e CANCEL.
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always supplies 0.
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILISSECS, 24 * 60 * 60 * 1000); // Padrão: 24 horas
				Playlist newPlaylist = null;

				if(fileName != null && !"".equals(fileName)) {

					newPlaylist = loadPlaylist(fileName, maxAgeMilisecs);

					// Treats a cancel flag on the service, the loader or the expander as a
					// cancelled load, even when a playlist came back.
					if(!cancelled && !(store != null && store.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (newPlaylist != null) {
							if(newPlaylist != null) {
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								messageIntent.putExtra(EXTRA_FILENAME, fileName);
								messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(messageIntent);
							}
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Reached when loadPlaylist returned null without a cancel; the broadcast carries
				// the status it set, such as STALE or NOT_FOUND.
				Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(messageIntent);
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				String playlistId = null;
				// Works on a snapshot, so a setCurrentPlaylist call during expansion doesn't
				// change the playlist being extended.
				Playlist oldPlaylist = currentPlaylist;

				if(oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes here, and savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if(oldPlaylist != null) {
							Resources res = getResources();

							if(res != null) {
								expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
								if(expander != null) {
									// The four extras must name string-array resources; each array
									// is passed to addTracks in the same order.
									String[] newEntryFileNames = res.getStringArray(filesResId);
									String[] newEntryTitles = res.getStringArray(titlesResId);
									String[] newEntryDescriptions = res.getStringArray(descriptionsResId);
									String[] newEntryTrackTypes = res.getStringArray(trackTypesResId);

									// Copies playback state so the expanded playlist resumes at
									// the same track, shuffle, repeat mode and position.
									expander.currentTrack = oldPlaylist.currentTrack;
									expander.shuffle = oldPlaylist.shuffle;
									expander.repeatMode = oldPlaylist.repeatMode;
									expander.position = oldPlaylist.position;
									newPlaylist = expander.addTracks(newEntryFileNames,
										newEntryTitles, newEntryDescriptions, newEntryTrackTypes).build();
								}
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}

					// Catches a cancel that arrived while addTracks ran; the built playlist is
					// dropped without replacing currentPlaylist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist, before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(messageIntent);
						}

						// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist there leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if(ACTION_CANCEL.equals(action)) {
				// A cancelação é feita no onStartCommand.
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind queued work. The super call still queues it, and onHandleIntent
	 * then ignores it. stopSelf leads to onDestroy, which cancels again whatever is still pending
	 * or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(store != null) {
					store.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
