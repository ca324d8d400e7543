package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15927_PlaylistManager extends IntentService {
	
	// static (class) fields.
	
	// Intent action constants for the handled intent actions.
	private static final String ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.action.CANCEL";
	
	// Intent extra constants for intent extras
	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	
	// Default maximum age (1 day in milliseconds), used when a load intent carries no maximum age.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	// Intent action constants for the broadcast intents that can be sent from this service to inform other components about status changes.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.broadcast.ERROR";
	
	// Name of the scratch preferences file.
	private static final String STATUS_FILE_NAME = "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager";
	
	// SharedPreferences file keys used to store values in the scratch file
	private static final String PREFKEY_STATUS = "STATUS";
	
	// static Playlist object variable holds the currently loaded Playlist object so it can be used by local components without having to reload it.
	private static Playlist loadedPlaylist;
	
	
	// Volatile instance fields that can safely be accessed from any thread.
	
	// PlaylistManager status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True if the client has made a request to cancel all asynchronous activity.
	private volatile boolean cancelRequested;

	// PlaylistLoader and PlaylistExpander used by onHandleIntent() and cancelled from onStartCommand() and onDestroy()
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Broadcast manager used to send messages to local receivers
	private LocalBroadcastManager broadcastManager;


	public Podcast15927_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast15927_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load a playlist file without a maximum age.
	 * 
	 * @param context		A Context object for the application
	 * @param filename		String containing a playlist file name to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit 0L stops onHandleIntent from falling back to DEFAULT_MAX_AGE_MILLISECS,
		// because loadPlaylist treats a maximum age of 0 or less as "never stale".
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15927_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file. This is called by onHandleIntent().
	 * 
	 * @param filename		The filename of the playlist file to load.
	 * @param maxAgeMilli	The maximum age (in milliseconds) that the file can be for it to be considered fresh.
	 * @return				The new Playlist object, null if the playlist could not be loaded, or if the playlist is older than the specified maximum age in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilli) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time before loading began, so time spent
					// reading the file does not count. For example, with maxAgeMilli 86,400,000
					// and a timestamp 90,000,000 ms before `before`, the playlist is STALE.
					final long age = before - loader.timestamp;
					// A negative age means the file's timestamp is in the future. This also counts
					// as stale whenever a maximum age is in force.
					if (maxAgeMilli > 0L && (age < 0L || age > maxAgeMilli)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is handed the playlist here, before onHandleIntent
						// publishes it to loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the PlaylistManager's status from the scratch SharedPreferences file.
	 * If no status has been saved it defaults to PlaylistStatus.UNKNOWN
	 * 
	 * @return	The current PlaylistManager status as stored in the scratch preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the persisted status rather than the volatile field, so callers without a
		// reference to the running service can still query it.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFKEY_STATUS)) {
				// A stored string that is not a PlaylistStatus name makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @return	Prefix of this service's action and broadcast string constants
	 */
	public static String getPackagePrefix() {
		// This must match the prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ constants
		// use a different prefix.
		return "com.garvalix.alquranfull.quranmp3.Podcast15927.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Create a broadcast manager so broadcasts can be sent to local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}
	
	/**
	 * Static setter for the loaded Playlist object. This method is provided so it can be called from local components.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file. This is called by onHandleIntent().
	 * Sets the status to ERROR_SAVING and broadcasts an error if the playlist is null, if the filename is null or blank, or if an IOException was thrown.
	 * 
	 * @param filename	The filename of the file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving. onDestroy relies on the SAVING status to
			// leave it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					// The playlist was successfully saved.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a message to listening components to let them know the playlist has been saved successfully.
					broadcastPlaylistSaved(filename);
					// This early return is what keeps a successful save from reaching the error
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The volatile field and the preferences file are updated together so that in-process
		// checks and getStatus agree.
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must set the failure status before
		// broadcasting. Null filename or playlist id extras are left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the Playlist object that has been loaded.
	 * 
	 * @return The Playlist object that has been loaded, or null if none was loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * 
	 * Checks if the playlist manager is currently expanding a playlist file.
	 * 
	 * @param context	Current activity used to access preferences from the PlaylistManager singleton preferences file
	 * @return			True if the playlist manager is currently expanding, false if it's not
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Checks if the playlist manager is currently loading or expanding a playlist file.
	 * 
	 * @param context	Current activity used to access preferences from the PlaylistManager singleton preferences file
	 * @return			True if the playlist manager is currently loading or expanding, false if it's not
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Checks if the playlist manager is currently saving or expanding a playlist file.
     * 
     * @param context	Current activity used to access preferences from the PlaylistManager singleton preferences file
	 * @return			True if the playlist manager is currently saving or expanding, false if it's not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// Cancel the loader or expander (whichever we have) if it's still at work, unless the loader is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread. A null intent is ignored.
		if (intent == null) {	return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) { // Load the playlist from the specified file.
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMilli);
				// Cancellation takes precedence over the load result, even when a playlist was
				// created.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Broadcast a message to listening components to let them know that loading the playlist file was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Broadcast a message to listening components to let them know that the playlist hasn't been loaded.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else /* playlist != null */ {
	    			// Broadcast a message to listening components to let them know that the playlist has been loaded successfully from a file.
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is assigned before sending, so receivers calling
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
	    		}
			}
		} else if (ACTION_EXPAND.equals(action)) { // Expand the loaded playlist with the items from the given string array resources.
			setStatus(PlaylistStatus.EXPANDING);
			// This takes a snapshot of the static field, so a concurrent setLoadedPlaylist cannot
			// change the playlist mid-expansion.
			final Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;
				// Missing resource IDs default to 0, and getStringArray then throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty check, so save can be true. savePlaylist
				// then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					// Initialize a PlaylistExpander, populate it with lists of Strings, and expand the playlist
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	    			// Hand the playlist to AudioService.
	    			AudioService.onPlaylistExpanded(sourcePlaylist);
	    			// Broadcast a message to listening components to let them know that the playlist has been expanded successfully.
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced before the broadcast, so receivers see the
						// expanded playlist.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
	    			if (save) {
	    				// Saving after expansion moves the status from EXPANDED to SAVING and then
	    				// to SAVED or ERROR_SAVING.
	    				savePlaylist(expandedPlaylist, filename);
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) { // Save the loaded playlist to the specified file.
			// SAVING is set before reading loadedPlaylist, so isSavingOrExpanding is already true
			// if savePlaylist rejects the input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/* (non-Javadoc)
	 * This method is overridden so we can pass an ACTION_CANCEL intent to the service to cancel ongoing work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so it stays true for the rest of this service
				// instance.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

}
