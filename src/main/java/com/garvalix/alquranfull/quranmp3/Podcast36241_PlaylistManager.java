/*
 * An IntentService that loads, expands and saves a playlist on a worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * in a volatile field and also in private shared preferences, so the static helpers such as
 * isLoading can read it from any context. Loading reads a file through Playlist.PlaylistLoader
 * and, if it is fresh enough, keeps it in the static currentPlaylist. Expanding rebuilds that
 * playlist with tracks from string-array resources and can then save it. Cancel intents are caught
 * in onStartCommand before queued work runs, and onCreate must run first because it sets the
 * broadcast manager.
 */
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

public class Podcast36241_PlaylistManager extends IntentService {

	/**
	 * Actions are the prefix plus a suffix, so LOAD is getActionPrefix() followed by
	 * "action.LOAD"; onHandleIntent dispatches on these exact strings.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The four *_RES_ID extras carry ids of string-array resources that supply the tracks for an
	 * expand request.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Preferences file holding the last status under the key "STATUS", read back by getStatus.
	 */
	private static final String PREFERENCES_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager";
	
	/**
	 * Static, so it is shared by every service instance and outlives a stopped service while the
	 * process lives; load, expand and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; as an instance field it starts false in each new service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Names the worker thread that IntentService creates.
	 */
	public Podcast36241_PlaylistManager() {
        super("Podcast36241_PlaylistManager");
    }
    
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file read without error
	 * counts as fresh; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast36241_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		
		return intent;
	}
	
	/**
	 * Check playlist on disk and if up to date load it. 
	 * 
	 * @param filename Name of the playlist file
	 * @param maxAgeMillisecs Maximum age in milliseconds
	 * @return The playlist, or null if not found or not loaded successfully for some other reason.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel it while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
        	try {
        		// The time is taken before reading, so time spent in load does not add to the
        		// file's age.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		// If the loader ends cancelled or failed without throwing, playlist stays null and
        		// the status stays LOADING as set by onHandleIntent.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			
        			long ageMillisecs = now - playlistLoader.timestamp;
        			// Only a positive max age is checked. Example: max 86400000 and a timestamp
        			// 90000000 ms old gives STALE and a null result; a timestamp in the future
        			// gives a negative age and is also STALE.
        			if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {
        				playlist = playlistLoader.getPlaylist(this);
        			    setStatus(PlaylistStatus.FRESH);
        			    // AudioService is told before onHandleIntent stores the playlist and sends
        			    // the LOADED broadcast.
        			    AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        	}
        	catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch( IOException e ) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists; a missing key gives UNKNOWN, and a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    	
    }
    
    public static String getActionPrefix() {
    	return "com.garvalix.alquranfull.quranmp3.Podcast36241.PlaylistManager.";
    }
	
	/**
	 * ACTION_SAVE writes whatever is stored here, so callers can set the playlist to save.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to file
	 * 
	 * @param playlist Playlist
	 * @param filename Name of file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Create a loader for writing the playlist.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
        	return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is recorded only after save returns without an exception, and the SAVED
            // broadcast follows it.
            setStatus(PlaylistStatus.SAVED);
            
            // Broadcast playlist has been successfully saved to file.
        	broadcastPlaylistSaved(filename);
        }
        catch( IOException e ) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
	}

	/**
	 * The field serves this instance, and the preference serves getStatus in other components;
	 * commit writes synchronously, so the new value is stored before setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Send broadcast that playlist has been saved.
	 * 
	 * @param filename Filename for saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(Podcast36241_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast36241_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Any failure to get preferences or an editor is skipped silently, leaving only the in-memory
	 * status updated.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
        intent.setAction(Podcast36241_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast36241_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(Podcast36241_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	intent.putExtra(Podcast36241_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, so callers see one busy state for the whole
	 * load-and-expand work.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving because an expand request may end by saving the playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so nothing may broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is pending or running is cancelled by setting its state directly, except while
	 * status is SAVING so a write in progress is not cut off.
	 */
	@Override
	public void onDestroy() {
		// Stop a busy loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
			    playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService delivers intents here one at a time in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a file older than 86400000 ms (one day) is treated as
                // stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Checked after the load so a cancel that came in during reading wins over a
                // result; a leftover cancelled expander from an earlier request also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                		        (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist != null) {
                	if (playlist != null) {
                        // Broadcast playlist has been fresh and loaded successfully from file.
                	    Intent new_intent = new Intent();
                	    new_intent.setAction(Podcast36241_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                	    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                	    // Stored before broadcasting so a receiver calling getCurrentPlaylist sees
                	    // the new playlist.
                	    currentPlaylist = playlist;
                	    new_intent.putExtra(Podcast36241_PlaylistManager.EXTRA_FILENAME, filename);
                	    new_intent.putExtra(Podcast36241_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                	    broadcastManager.sendBroadcast(new_intent);
                	}
                }
                else {
                	// Broadcast playlist not loaded.
                	Intent new_intent = new Intent();
                	new_intent.setAction(Podcast36241_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                	new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                	// the loader failed without an exception.
                	new_intent.putExtra(EXTRA_STATUS, status.name());
                	new_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(new_intent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist oldPlaylist = currentPlaylist;
        		// Expanding needs a playlist already in currentPlaylist, normally from an earlier
        		// load.
        		if (oldPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
		    	int files_res_id = 0;
		    	int titles_res_id = 0;
		    	int descriptions_res_id = 0;
		    	int trackTypes_res_id = 0;
		    	String playlist_id = oldPlaylist.id;
        	    // All four extras must name string-array resources; an absent one stays 0, and
        	    // getStringArray with that id throws Resources.NotFoundException.
        	    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	    trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	    String filename = intent.getStringExtra(EXTRA_FILENAME);
        	    // An empty filename disables saving; a null filename passes this test and then
        	    // ends as ERROR_SAVING inside savePlaylist.
        	    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        		Playlist playlist = null;
        		// Checked before reading resources so a cancel that arrived while this intent
        		// waited skips the build.
        		if (cancelled)  {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylist.id);
            		return;
        		}
        		else if (oldPlaylist != null) {
        		    Resources resources = getResources();
        		    if (resources != null) {
        				// Id, title, author, link and category are copied from the old
        				// playlist; only the tracks come from the resource arrays.
        				playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
        		        if (playlistExpander != null) {
        		        	String[] files = resources.getStringArray(files_res_id);
        		        	String[] titles = resources.getStringArray(titles_res_id);
        		        	String[] descriptions = resources.getStringArray(descriptions_res_id);
        		        	String[] trackTypes = resources.getStringArray(trackTypes_res_id);
        		        	playlistExpander.author = oldPlaylist.author;
        		        	playlistExpander.link = oldPlaylist.link;
        		        	playlistExpander.category = oldPlaylist.category;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                            	                       .build();
        		        }
        		    }
        		}
                // Checked again after build, since onStartCommand may cancel the expander while
                // tracks are added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist_id);
            		return;
            	}
                if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService gets the old playlist, and is called before currentPlaylist is
            		// replaced by the expanded one.
            		AudioService.onPlaylistExpanded(oldPlaylist);
            		
                	if (playlist != null) {
                        // Broadcast playlist has been expanded successfully.
                	    Intent new_intent = new Intent();
                	    new_intent.setAction(Podcast36241_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                	    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                	    currentPlaylist = playlist;
                	    new_intent.putExtra(Podcast36241_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                	    broadcastManager.sendBroadcast(new_intent);
                	}
                	
                	// Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
                	// EXPANDED does not remain the stored status.
                	if (saveAfterExpanding) {
            		    savePlaylist(playlist, filename);
            		}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
	    	    // Saves whatever currentPlaylist holds; if it is null, savePlaylist records
	    	    // ERROR_SAVING and broadcasts an error.
	    	    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) {
	    	    // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Handles a cancel request as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         
       // This runs on the main thread as each start request arrives, while onHandleIntent runs
       // queued requests on the worker, so a cancel reaches work already in progress.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    	   cancelled = true;
           if (playlistLoader != null) {
    	       // The loader is cancelled by writing its state directly, which load and isCancelled
    	       // are expected to observe.
    	       playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           if (playlistExpander != null) {
        	   playlistExpander.cancel();
           }
           stopSelf();
       }

       // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it is
       // reached.
       return super.onStartCommand(intent, flags, startId);
    }
}
