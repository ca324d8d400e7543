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

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Results go out as broadcasts through broadcaster. The last status is also written to
 * shared preferences so the static helpers can read it from any context.
 */
public class Podcast11056_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager.";
    /**
     * Actions are built from getActionPrefix(), which differs from EXTRA_PREFIX used for the
     * extras. Receivers must match these exact strings.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance. An expand request works on whatever a previous
     * load or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. Once set to true it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast11056_PlaylistManager() {
        super("Podcast11056_PlaylistManager");
    }
    
    /**
     * Creates an intent to load the specified file.
     * 
     * @param	context		The context.
     * @param	filename	The filename.
     * @return	The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11056_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns the age check off, so this load accepts a file of any age. Without
    	// this extra, onHandleIntent falls back to one day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }

    /**
     * Loads a playlist file.
     *
     * @param	filename		The filename.
     * @param	maxAgeMillisecs	The max age (in milliseconds) the file can be. If it is greater than 0,
     *                          a file older than that (or with a creation time in the future) is not
     *                          loaded. Set the value to 0 to deactivate this check.
     * @return 	The playlist loaded from the file or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns null for a stale, missing, unreadable, failed or cancelled load. setStatus
    	// records the reason, except when the loader fails or is cancelled without throwing.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The clock is read before loading, so the age is measured from the request start.
    			// For example, now 1,000,000 and creationTime 900,000 give an age of 100,000 ms,
    			// which passes a one-day limit of 86,400,000.
    			long time = System.currentTimeMillis();
    			loader.load(this, filename); 
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    			time = time - loader.timestamp;
		    		// Check playlist age.
		    		if (maxAgeMillisecs <= 0 || (time >= 0 && time <= maxAgeMillisecs)) {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told about the playlist before onHandleIntent broadcasts
		    			// ACTION_PLAYLIST_LOADED.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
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
     * Get the status of the playlist manager.
     * 
     * @param context The context wrapper. 
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Get the prefix's value for the intent's actions.
     * 
     * @return The prefix.
     */
    public static String getActionPrefix() {
        return "com.garvalix.alquranfull.quranmp3.Podcast11056.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist The playlist to be set. 
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Podcast11056_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     *
     * @param	playlist	The playlist.
     * @param	filename	The filename.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	    	// Saving reuses the loader field, so a cancel in onStartCommand or onDestroy can reach
	    	// a running save.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}    	
	}
    
    /**
     * Sets the status.
     * 
     * @param status The status to set. 
     */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds the broadcast extras. The stored copy feeds the static getStatus
    	// helpers, across service instances.
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
	/**
	 * Sends a broadcast indicating the Playlist has been saved.
	 * 
	 * @param	filename	The name of the file.
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}
	
    /**
     * Saves a status value.
     *
     * @param	key		The key to be saved.
     * @param	value   The status to be saved.
     */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			// commit writes synchronously on the calling thread, so getStatus sees the new value
			// as soon as setStatus returns.
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
		    	// Commit the edits.
		    	editor.commit();
			}
		}
	}
	
    /**
	 * Sends a broadcast indicating an error.
	 * 
	 * @param	filename	The name of the file.
	 * @param	playlistId	The playlist id.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the status set just before this call, which tells receivers which step failed.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop the loader if it is running and the playlist is not being saved.
    	if (status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Stop the expander if it is running.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so isLoading reports true while this request
            	// runs.
            	setStatus(PlaylistStatus.LOADING);
            	// Without the max-age extra the default is one day, 86,400,000 ms.
            	// createLoadIntent always passes 0.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default max age: one day.
            	final long maxAgeMillisecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
            		// Cancellation wins over a result. Even if a playlist came back, a cancel flag
            		// on the service, loader or expander turns it into CANCELLED_LOADING.
            		Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Loading cancelled. Broadcast an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                    		(expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendErrorBroadcast(filename, null);
            			return;
                    }
                    if (playlist != null) {
        				if (playlist != null) {
        				    Intent loadedIntent = new Intent();
        				    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        				    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				    // Stored before the broadcast, so a receiver that answers with
        				    // ACTION_EXPAND finds this playlist.
        				    currentPlaylist = playlist;
        				    loadedIntent.putExtra(EXTRA_FILENAME, filename);
        				    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				    broadcaster.sendBroadcast(loadedIntent);
        				}
                    } else {
        	    		// The playlist could not be loaded. Then send a broadcast with "not loaded"
        	    		// message.
                    	Intent notLoadedIntent = new Intent();
        			    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			    // Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It is
        			    // still LOADING when the loader failed without throwing.
        			    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        			    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        			    broadcaster.sendBroadcast(notLoadedIntent);
        	    	}
            	} else {
		    		// Invalid filename. Broadcast an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on a local copy of the static field for the rest of this request.
            	final Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	Playlist expandedPlaylist = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
                    // Each resource id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, and nothing here
                    // catches it.
                    final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                    final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename passes this check. Saving can therefore be requested with no
                    // filename, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			sendErrorBroadcast(null, playlist.id);
            			return;
            		} else if (playlist != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
                			// Takes the original id and name, and below the category,
                			// so the expanded playlist keeps the original's identity.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expander != null) {
                    			String[] files = resources.getStringArray(extraFilesResId);
                    			String[] titles = resources.getStringArray(extraTitlesResId);
                    			String[] descriptions = resources.getStringArray(extraDescriptionsResId);
                    			String[] trackTypesStr = resources.getStringArray(extraTrackTypesResId);
                    			expander.category = playlist.category;
                    			// The four arrays are passed in a fixed order: files, titles,
                    			// descriptions, track types.
                    			expandedPlaylist = expander.addTracks(files, titles, descriptions, 
                    					trackTypesStr).build();
                    		}            			
                    	}
            		}
            		// Expanding cancelled. Broadcast an error.
                    if (expander != null && expander.isCancelled()) {
            			// Checked after build, so a cancel that arrives during expansion discards
            			// the result.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			sendErrorBroadcast(null, playlistId);
            			return;
                    }

                    if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives the original playlist, not expandedPlaylist.
        				AudioService.onPlaylistExpanded(playlist);
        				if (expandedPlaylist != null) {
        				    Intent expandedIntent = new Intent();
        				    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        				    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				    // Replaced before the broadcast and before the optional save, so a
        				    // later ACTION_SAVE stores the expanded version.
        				    currentPlaylist = expandedPlaylist;
        				    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				    broadcaster.sendBroadcast(expandedIntent);
        				}
                        if (saveAfterExpand) {
                        	// If saving fails, status becomes ERROR_SAVING after the EXPANDED
                        	// broadcast has already gone out.
                        	savePlaylist(expandedPlaylist, filename);
                        }
            		} else {
                		// Unable or error expanding. Broadcast an error.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	sendErrorBroadcast(null, playlistId);
                	}
            	} else {
		    		// No current playlist. Broadcast an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Handled here because IntentService queues intents for onHandleIntent. There, a
            	// cancel would wait behind the load or expand it is meant to stop.
            	cancelled = true;
            	// 1. Stop the loader (if it is running).
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	// 2. Stop the expander if running.
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// 3. Stop service.
            	stopSelf();
            }
    	}

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the current playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return Podcast11056_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Indicates if the playlist is expanding.
     * 
     * @param	context - Context.
     * @return 	True if it is expanding or false otherwise.
     */
    static boolean isExpanding (ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist is loading.
     * 
     * @param	context - Context.
     * @return 	True if it is loading/expanding or false otherwise.
     */
    static boolean isLoading (ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// Also true during EXPANDING. isSaving counts EXPANDING the same way.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist is saving.
     * 
     * @param	context - Context.
     * @return 	True if it is saving/expanding or false otherwise.
     */
    static boolean isSaving (ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
}
