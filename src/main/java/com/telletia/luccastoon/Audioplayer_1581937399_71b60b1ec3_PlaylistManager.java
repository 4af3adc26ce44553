/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a saved file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and keeps the result in a static field.
 * Expand rebuilds that playlist from four resource string arrays via Playlist.PlaylistExpander and
 * can go on to a save. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, and the static isLoading, isExpanding and isSaving checks read it from there.
 * Cancel is handled on the main thread in onStartCommand by flagging the active loader or
 * expander.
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

public class Audioplayer_1581937399_71b60b1ec3_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from getPackagePrefix, which returns a literal, so
     * calling it from these static initializers does not depend on field order.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
        
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kidsapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kidsapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kidsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.example.kidsapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.kidsapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.kidsapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kidsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kidsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, taken from the status
     * field at the moment of sending.
     */
    private static final String EXTRA_STATUS = "com.example.kidsapp.PlaylistManager.extra.STATUS";
    
    private static final String PREFS_NAME = "com.example.kidsapp.Audioplayer_1581937399_71b60b1ec3.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each request; volatile so that a cancel from onStartCommand on the main thread
	 * reaches the object the worker is using.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by a cancel intent and never cleared on this instance; only the load and expand branches
	 * check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE act on whatever the
	 * last successful load, expand or setLoadedPlaylist left here, and both end in an error status
	 * if it is null.
	 */
	private static Playlist loadedPlaylist; 
    
    static Playlist getLoadedPlaylist() {return loadedPlaylist;}
    
    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static boolean isLoading(final ContextWrapper context) {
        		
    	// Reads the persisted status, so it works from any component without a service instance;
    	// EXPANDING counts as loading and also as saving.
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
        		
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audioplayer_1581937399_71b60b1ec3_PlaylistManager() {
        // The name only labels the IntentService worker thread.
        super(Audioplayer_1581937399_71b60b1ec3_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, so the broadcast helpers can assume it is set.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, which lets a cancel
    	// reach work already running in onHandleIntent; a null intent maps to an empty action.
    	String intentAction = intent == null? "" : intent.getAction();

        if (intent != null && ACTION_CANCEL.equals(intentAction)) {
	    	cancelled = true;
	    	
	    	if (playlistLoader != null) {
	    		playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
	    	}
	    	
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	    	
	    	// After stopSelf the cancel intent is still passed to super and queued, but
	    	// onHandleIntent does nothing with it.
	    	stopSelf();
	    }
	        	
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// Cancels unfinished work when the service is destroyed, but leaves the loader alone while
    	// status is SAVING so that a save under way is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && 
    		playlistLoader != null && 
    		(playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
    	}
    	
    	if (playlistExpander != null && 
    		(playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
		
            	// Written first so that isLoading is true for the whole request, including the
            	// early error return below.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                Playlist playlist = null;
                
            	// Null or empty filename: the status is set to ERROR_LOADING before
            	// broadcastError, because broadcastError copies the current status into the
            	// intent.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	playlist = loadPlaylist(filename, maxAge);
                
            	// Checked after the load returns, so a cancel that arrived mid-read overrides any
            	// playlist that was produced.
            	if (cancelled || 
            		(playlistLoader != null && playlistLoader.isCancelled()) ||
            		(playlistExpander != null && playlistExpander.isCancelled())) {
            			
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// The status sent here was set by loadPlaylist (STALE, NOT_FOUND or
            	// ERROR_LOADING, also when the file open failed).
            	if (playlist == null) {
	        		final Intent playlistNotLoadedIntent = new Intent();
	        		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    			playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	        		return;
            	}
            	
            	if (playlist != null) {
            		final Intent playlistLoadedIntent = new Intent();
            		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Stored before the broadcast so that a receiver calling getLoadedPlaylist
        			// sees the new playlist; the expand branch does the same.
        			loadedPlaylist = playlist;
        			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(playlistLoadedIntent);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	Playlist playlist = null;
            	
        		setStatus(PlaylistStatus.EXPANDING);
            	// Status is already EXPANDING here, so isLoading and isSaving both report true
            	// while expansion runs.
            	final Playlist unexpandedPlaylist = loadedPlaylist;
        		            	
            	if (unexpandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	final String playlistId = unexpandedPlaylist.id;
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save; a null filename still reads the
                // flag, and savePlaylist then ends in ERROR_SAVING.
                final boolean shouldSave = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                          
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, unexpandedPlaylist.id);
            		return;
            	}
            	
            	if (unexpandedPlaylist != null) {            	
            		final Resources resources = getResources();
		            
		            if (resources != null) {
		            	playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
		            
		            	if (playlistExpander != null) {
		            		final String[] filenames = resources.getStringArray(filesResId);
		            		final String[] titles =  resources.getStringArray(titlesResId);
		            		final String[] descriptions = resources.getStringArray(descriptionsResId);
		            		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		            
		            		playlistExpander.author = unexpandedPlaylist.author;
		            		playlistExpander.category = unexpandedPlaylist.category;
		            		playlistExpander.description = unexpandedPlaylist.description;
		            		playlistExpander.copyright = unexpandedPlaylist.copyright;
		            
		            		playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
		            	}
		            }
            	}
            	
            	// Checked after build, so a cancel during addTracks or build discards the built
            	// playlist.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	if (playlist != null) {
            		// AudioService is told before the broadcast, and a requested save runs last on
            		// the same thread, so status goes EXPANDED, SAVING, then SAVED or
            		// ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		
            		if (playlist != null) {
	            		final Intent playlistExpandedIntent = new Intent();
	            		playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			loadedPlaylist = playlist;
	        			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(playlistExpandedIntent);
            		}
            		
		            if (shouldSave) {
		    			savePlaylist(playlist, filename);
		            }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	
        		// Saves the static loaded playlist; a null playlist or filename ends as
        		// ERROR_SAVING inside savePlaylist.
        		setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final Playlist playlist = loadedPlaylist;
            	
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    public static String getPackagePrefix() {
    	return "com.example.kidsapp.Audioplayer_1581937399_71b60b1ec3.PlaylistManager.";
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581937399_71b60b1ec3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final String DEFAULT = PlaylistStatus.UNKNOWN.name();
		return sp != null && sp.contains(PREFS_KEY_STATUS) ? PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, DEFAULT)) : PlaylistStatus.UNKNOWN; 
	}
	    	
	/**
	 * Every status change goes through here, so the field used in broadcasts and the value
	 * readStatus returns stay the same.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}
    
    private void writeStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) { 
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step or broadcast.
				edit.commit();
			}
		}
	}
    
    /**
     * Returns a playlist only when the file opened without cancel or failure and is fresh. A null
     * return leaves ERROR_LOADING, STALE or NOT_FOUND as status, except after a plain cancel,
     * which the caller detects itself.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();   		
		
		if (playlistLoader == null) {
    		return playlist;
		}
		
		try {
    		// The clock is read before opening the file, so reading time does not count toward the
    		// file's age.
    		final long currentTimeMillis = System.currentTimeMillis();
    	
    		playlistLoader.open(this, filename);
    		
    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    			if (playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		}
    	
    		// Example: maxAge 86,400,000 and a file saved 25 hours ago give an age of 90,000,000,
    		// which is over the limit, so the status is STALE; a future timestamp gives a negative
    		// age and is also STALE.
    		final long timeSinceSavedFile = currentTimeMillis - playlistLoader.timestamp;
    		
    		if (maxAge > 0 && (timeSinceSavedFile < 0 || timeSinceSavedFile > maxAge)) {
    			setStatus(PlaylistStatus.STALE);
    			return playlist;
    		}
    		
    		// FRESH is set only once createPlaylist has returned, and AudioService hears of the
    		// playlist before the caller broadcasts it.
    		playlist = playlistLoader.createPlaylist(this);
    		
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
            
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to yield
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
		
	    return playlist;
	}
    
    private void savePlaylist(final Playlist playlist, final String filename) { 
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
		// Replaces the loader field, so a later cancel intent sets the cancel mode on this saving
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader == null) {
    		return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
    
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field at send time, so every caller sets the error status before
    	// calling this.
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	
    	broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
    	final Intent playlistSavedIntent = new Intent();
    	playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(playlistSavedIntent);
	}
}
