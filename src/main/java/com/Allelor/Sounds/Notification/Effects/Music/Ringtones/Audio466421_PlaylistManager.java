/*
 * Loads a playlist from a file, expands the current playlist with track data from string-array
 * resources, and saves it back to a file, handling one queued request at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers such as getStatus and isBusy can report progress without a
 * service instance. Results go out as local broadcasts whose extras carry the file name, playlist
 * id or status name. The expand and save actions work on a static current playlist set by an
 * earlier load or expand. Cancel requests are caught in onStartCommand and reach running work
 * through the cancelled flag and the loader and expander state.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander;
import com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466421_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the single STATUS key, written by saveStatus and
	 * read by getStatus.
	 */
	private static final String PREFERENCE_NAME = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String EMPTY_STRING = "";

	private static final String ACTION_LOAD = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_LOADED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread, and broadcastError copies it
	 * into every error broadcast.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Set by onStartCommand on the main thread and checked by the worker thread after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
	 * CANCELLED from the main thread; volatile for that cross-thread access, as is expander.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; ACTION_EXPAND and ACTION_SAVE both read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio466421_PlaylistManager() {
        super("Audio466421_PlaylistManager");
    }

	/**
	 * Creates an intent that makes this service load the playlist from the specified file in background.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Setting max age to 0 disables the staleness check in loadPlaylist; a load intent without
		// this extra falls back to one day in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466421_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	//0 means never expire = always fresh
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	/**
	 * Builds a Playlist only when the loader neither reports finished nor has state FAILED and the
	 * data is within maxAgeMillis; otherwise returns null and leaves the reason in status. Only
	 * AudioService is notified here, while the caller decides whether to store it as
	 * currentPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so age is measured from the start of this call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
		        if (!loader.isFinished() && loader.state != PlaylistLoader.State.FAILED) {
		        	long age = now - loader.loadedAt;
		        	// Example: maxAgeMillis 86,400,000 (one day) with loadedAt two days before now
		        	// gives age 172,800,000, which exceeds it, so STALE and null. A loadedAt later
		        	// than now gives a negative age, also STALE. A maxAgeMillis of 0 skips the
		        	// test.
		        	if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
		        		setStatus(STALE);
		        	} else {
		        		playlist = new Playlist(loader, this);
		        		setStatus(FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
		        	}
		        }
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns true if the stored status is saving or expanding.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		// Reads the persisted status, so any Context can query it; a missing key yields UNKNOWN.
		// valueOf throws IllegalArgumentException for a string that is no constant name, but
		// values written by saveStatus use name() and round-trip.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}
	
	/**
	 * Returns true if the stored status is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}
	
	/**
	 * Returns true if this process already holds the playlist and a load or expansion is still
	 * running.
	 */
	static boolean isInitialized(ContextWrapper contextWrapper) {
		// Both checks are needed because the preference survives a process restart while the
		// static playlist starts out null in a new process.
		return (getCurrentPlaylist() != null) && isLoading(contextWrapper);
	}

	/**
	 * Returns true if the stored status is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * Returns the last loaded or expanded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input ends with ERROR_SAVING and an error broadcast carrying that file
		// name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
    		return;
		}
		
		setStatus(SAVING);
		// Replaces the loader field with one built from the playlist; onDestroy skips cancelling
		// while status is SAVING, so a running save is not marked cancelled.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
	        try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
    @Override
	public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	//Cancel running load or expand tasks
    	if (status != SAVING && loader != null 
    			&& (loader.state == PlaylistLoader.State.STARTED || loader.state == PlaylistLoader.State.LOADING)) {
    		loader.state = PlaylistLoader.State.CANCELLED;
    	}
    	if (expander != null && (expander.state == PlaylistExpander.State.STARTED
    			|| expander.state == PlaylistExpander.State.EXPANDING)) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Handles the load, expand and save actions specified in the passed Intent.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent does nothing.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
	    		
				setStatus(LOADING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		
	    		// Status is LOADING first, then ERROR_LOADING for a missing name, so the error
	    		// broadcast reports ERROR_LOADING.
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
	    		}
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    		// A cancel request, or a loader or expander reporting finished, turns the outcome
	    		// into CANCELLED_LOADING even if a playlist was built, and currentPlaylist is not
	    		// replaced.
	    		if (cancelled || (loader != null && loader.isFinished())
	    				|| (expander != null && expander.isFinished())
	    			) {
	    			setStatus(CANCELLED_LOADING);
		    		broadcastError(filename, null);
					return;
	    		}
	    		// The status extra tells receivers why nothing loaded, for example STALE,
	    		// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
	    		if (playlist == null) {
	    			Intent statusIntent = new Intent();
	    			statusIntent.setAction(BROADCAST_NOT_LOADED);
	        		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		statusIntent.putExtra(EXTRA_STATUS, status.name());
	        		statusIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(statusIntent);
	    		} else {
	        			Intent loadedIntent = new Intent();
	        			loadedIntent.setAction(BROADCAST_LOADED);
	            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Stored before sending, so receivers calling getCurrentPlaylist get this
	            		// playlist.
	            		currentPlaylist = playlist;
	            		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	            		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(loadedIntent);
	    		}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(EXPANDING);
				Playlist playlist = currentPlaylist;
				// Without a prior load there is nothing to expand; the error broadcast then
				// carries neither file name nor id.
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saving needs the boolean extra and a name other than ""; a null name passes here
	    		// and savePlaylist then reports ERROR_SAVING.
	    		boolean saveAfterExpanding = !EMPTY_STRING.equals(outputFilename)
	    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
	    		Playlist expanded = null;
	    		if (cancelled) {
	    			setStatus(CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
		    		Resources resources = getResources();
		    		if (resources != null) {
	    				// Stored in the field before the long work so a cancel can reach it; the
	    				// source playlist's metadata is copied across so the expanded playlist
	    				// keeps it.
	    				expander = new PlaylistExpander(playlist.id, playlist.category);
	    				if (expander != null) {
		    	    		// A missing resource id extra defaults to 0, which is not a valid
		    	    		// resource id, so getStringArray would throw
		    	    		// Resources.NotFoundException.
		    	    		String[] files = resources.getStringArray(filesResId);
		    	    		String[] titles = resources.getStringArray(titlesResId);
		    	    		String[] descriptions = resources.getStringArray(descriptionsResId);
		    	    		String[] trackTypes = resources.getStringArray(trackTypesResId);
		    	    		expander.source = playlist.source;
		    	    		expander.groupName = playlist.groupName;
		    	    		expander.displayName = playlist.displayName;
		    	    		expander.extra = playlist.extra;
		    	    		expanded = expander.populate(files, titles, descriptions, trackTypes)
		    	    				.build();
		    			}
		    		}
	    		}
			    		
	    		// An expander reporting finished here counts as cancelled and any expanded result
	    		// is dropped.
	    		if (expander != null && expander.isFinished()) {
	    			setStatus(CANCELLED_EXPANDING);
	    			broadcastError(null, id);
	    		} else {
		    		if (expanded != null) {
		    			setStatus(EXPANDED);
		    			AudioService.onPlaylistExpanded(expanded);
		    			Intent expandedIntent = new Intent();
		    			expandedIntent.setAction(BROADCAST_EXPANDED);
		        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// The expanded playlist replaces the current one before the broadcast, and
		        		// the optional save runs afterwards, so listeners get EXPANDED before
		        		// SAVED or an error.
		        		currentPlaylist = expanded;
		        		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    			broadcastManager.sendBroadcast(expandedIntent);
			    		
			    		if (saveAfterExpanding) {
			    			savePlaylist(expanded, outputFilename);
			    		}
		    		} else {
		    			setStatus(ERROR_EXPANDING);
		    			broadcastError(null, id);
		    		}
	    		}
    	} else if (ACTION_SAVE.equals(action)) {
    		/* Save the current Playlist in the specified file */
			setStatus(SAVING);
			// savePlaylist rejects a null current playlist or a missing file name with
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(action)) {
    		//Cancelling is handled in onStartCommand
    	}
	  }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		//Interrupt playlist loading or expanding tasks
	    		cancelled = true;
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches work that onHandleIntent is still doing for an earlier intent.
				if (loader != null) {
	        		loader.state = PlaylistLoader.State.CANCELLED;
	        	}
				if (expander != null) {
	        		expander.cancel();
	        	}
		    	//Stop the service
	        	stopSelf();
	        }
		}
    	// The super call queues every intent, including cancels, for onHandleIntent, which ignores
    	// ACTION_CANCEL.
    	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field serves this instance and its broadcasts; the persisted copy serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a getStatus call after setStatus returns sees
    			// the new value; it only runs from the worker-thread paths of onHandleIntent.
    			editor.commit();
    		}
    	}
	}
    
    private void broadcastError(String filename, String id) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current status field, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The saved broadcast carries only the file name, not the playlist id.
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
