/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * a static current playlist that other classes read through getCurrentPlaylist. Every status
 * change goes both to a volatile field and to private SharedPreferences, so the static helpers
 * such as readStatus can check progress from any context. Results go out as local broadcasts that
 * carry a filename, a playlist id or a status name. EXPAND and SAVE work on currentPlaylist, so
 * they need an earlier successful LOAD or a call to setCurrentPlaylist. CANCEL takes effect in
 * onStartCommand on the main thread, not in the queued handler.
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

public class Podcast11068_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and outlives the service; a successful LOAD, a
	 * successful EXPAND or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
    
    public Podcast11068_PlaylistManager() {
		super("Podcast11068_PlaylistManager");
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread and reassigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist; without this
	 * extra, onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context aContext, String aFileName) {
		Intent wIntent = new Intent(
    			getActionPrefix() + "action.LOAD",
				null, aContext,
    			Podcast11068_PlaylistManager.class
    		);
		wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", aFileName);
		wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return wIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In that last case the status stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs) {
		Playlist wPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return wPlaylist; }
    	try {
    		long wTimestamp = System.currentTimeMillis();
    		loader.load(this, aFileName);
	    	if (!loader.isCancelled() && !loader.hasFailed()) {
	    		long wAge = wTimestamp - loader.timestamp;
	    		// Example: with a max age of 86,400,000 ms, a file saved 25 hours ago has an age
	    		// of 90,000,000 ms and is STALE. A timestamp in the future gives a negative age,
	    		// which also counts as stale.
	    		if (aMaxAgeMillisecs > 0L && (wAge < 0L || wAge > aMaxAgeMillisecs)) {
	    			setStatus(PlaylistStatus.STALE); // playlist is stale.
	    			return wPlaylist;
	    		}
	    		wPlaylist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends its
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(wPlaylist);
	    	}
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return wPlaylist;
	}
	
    /**
     * Reads from preferences rather than the instance field, so callers outside the service see
     * the last stored status. It gives UNKNOWN if nothing has been stored, and valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
    	PlaylistStatus wStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences wPrefs = aContext.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager", Context.MODE_PRIVATE);
    	if (wPrefs != null && wPrefs.contains("STATUS")) {
    		wStatus = PlaylistStatus.valueOf(wPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return wStatus;
    }

    public static String getActionPrefix() {
    	return "com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager.";
    }
	
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }
    
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. A null
	 * name is left out of that broadcast by broadcastError.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(aFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(aPlaylist);
		if (loader == null) { return; }
    	try {
			loader.save(this, aFileName);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(aFileName);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(aFileName, null);
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy. The preference copy feeds readStatus, and
	 * commit() writes it synchronously before returning.
	 */
	private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
        storeStatus("STATUS", aStatus);
	}

    private void broadcastSaved(String aFileName) {
    	Intent wIntent = new Intent();
        wIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", aFileName);
    	broadcastManager.sendBroadcast(wIntent);
    }
	
    private void storeStatus(String aFieldName, PlaylistStatus aStatus) {
    	SharedPreferences wPrefs = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11068.PlaylistManager", MODE_PRIVATE);
    	if (wPrefs != null) {
	    	SharedPreferences.Editor wEditor = wPrefs.edit();
	    	if (wEditor != null) {
	    		wEditor.putString(aFieldName, aStatus.name());
				wEditor.commit();
	    	}
    	}
    }

	/**
	 * The STATUS extra comes from the field, so each caller runs setStatus first to report the
	 * failure that caused the error.
	 */
	private void broadcastError(String aFileName, String aPlaylistId) {
    	Intent wIntent = new Intent();
        wIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
    	if (aFileName != null) {
    		wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", aFileName);
    	}
    	if (aPlaylistId != null) {
    		wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
    	}
    	broadcastManager.sendBroadcast(wIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper aContext) {
    	return readStatus(aContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
    	PlaylistStatus wStatus = readStatus(aContext);
    	return wStatus == PlaylistStatus.LOADING || wStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
    	PlaylistStatus wStatus = readStatus(aContext);
    	return wStatus == PlaylistStatus.SAVING || wStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A save in progress is not cancelled here, so the file write can finish. A pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String wAction = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(wAction)) {

	    	setStatus(PlaylistStatus.LOADING);
	    	
			final String wFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
	    	
	        // If the extra is absent, the default is 86,400,000 ms (24 h). createLoadIntent always
	        // supplies 0 instead.
	        long wMaxAge = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
	        												24 /*hours*/ * 60 /*mins*/ * 60 /*secs*/ * 1000 /*millisecs*/);

	    	if (wFileName == null || "".equals(wFileName)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(wFileName, null);
				return;
	    	}

	    	Playlist wPlaylist = loadPlaylist(wFileName, wMaxAge);
			
			// Cancellation is checked before the result, so a playlist that did load is dropped
			// and not published once a CANCEL has arrived.
			if (cancelled
			    || (loader != null && loader.isCancelled())
			    || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(wFileName, null);
			} else if (wPlaylist == null) {
		    	Intent wNotifyIntent = new Intent();
		        wNotifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        wNotifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	wNotifyIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
		    	wNotifyIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", wFileName);
		    	broadcastManager.sendBroadcast(wNotifyIntent);
			} else if (wPlaylist != null) {
		    	Intent wNotifyIntent = new Intent();
		        wNotifyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        wNotifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        currentPlaylist = wPlaylist;
		    	wNotifyIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", wFileName);
		    	wNotifyIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", wPlaylist.id);
		    	broadcastManager.sendBroadcast(wNotifyIntent);
			}
			
		} else if ((getActionPrefix() + "action.EXPAND").equals(wAction)) {
			
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
	    	Playlist wPlaylist = null;

	    	// Expansion starts from the playlist published by the last LOAD or EXPAND or by
	    	// setCurrentPlaylist.
	    	wPlaylist = currentPlaylist;
			if (wPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
				return;
			}
	    	
	    	final String wPlaylistId = wPlaylist.id;
	    	final Playlist wSourcePlaylist = wPlaylist;
	    	
	        // When an extra is absent the id stays 0, which is not a valid resource id, and
	        // getStringArray then throws Resources.NotFoundException.
	        int wTrackFilesResourceId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
	        int wTrackTitlesResourceId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
	        int wTrackDescriptionsResourceId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        int wTrackTypesResourceId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String wFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			// A null filename passes this check, so a save request with no name reaches
			// savePlaylist and ends as ERROR_SAVING.
			boolean wSave = (!"".equals(wFileName)
	        		&& intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, wPlaylist.id);
				wPlaylist = null;
				return;
			} else if (wPlaylist != null) { 
		        Resources wResources = getResources();
		        if (wResources != null) {
			        // Stored in the field so that onStartCommand or onDestroy can cancel it while
			        // addTracks and build are still running.
			        expander = new Playlist.PlaylistExpander(wPlaylist.id, wPlaylist.title);
			        if (expander != null) {
						String[] wTrackFiles = wResources.getStringArray(wTrackFilesResourceId);
						String[] wTrackTitles = wResources.getStringArray(wTrackTitlesResourceId);
						String[] wTrackDescriptions = wResources.getStringArray(wTrackDescriptionsResourceId);
						String[] wTrackTypes = wResources.getStringArray(wTrackTypesResourceId);
				        expander.title = wPlaylist.title;
				        expander.author = wPlaylist.author;
				        expander.description = wPlaylist.description;
			        	expander.imageUrl = wPlaylist.imageUrl;
			        	wPlaylist = expander.addTracks(wTrackFiles, wTrackTitles, wTrackDescriptions, wTrackTypes)
			        				.build();
			        } else {
						wPlaylist = null;
			        }
		        } else {
					wPlaylist = null;
		        }
			}

			// This uses wPlaylistId, captured before wPlaylist was replaced or set to null, so the
			// error broadcast still names the source playlist.
			if ((expander != null) && expander.isCancelled()) { // cancelled?
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, wPlaylistId);
				return;
			}
			if (wPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, wPlaylistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the source playlist from before expansion, not the expanded one
			// that is published just below.
			AudioService.onPlaylistExpanded(wSourcePlaylist);

	    	if (wPlaylist != null) {
		    	Intent wIntent = new Intent();
		        wIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		        wIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        currentPlaylist = wPlaylist;
		    	wIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", wPlaylist.id);
		    	broadcastManager.sendBroadcast(wIntent);
	    	}

	        // Runs after the EXPANDED broadcast, so the stored status then moves on to SAVING and
	        // SAVED or ERROR_SAVING.
	        if (wSave) {
	        	savePlaylist(wPlaylist, wFileName);
	        }	        
			
		} else if ((getActionPrefix() + "action.SAVE").equals(wAction)) {
			
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	Playlist wPlaylist = null;

	        final String wFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			// Saves whatever is current when this intent reaches the front of the queue, which may
			// be a playlist expanded after the SAVE was sent.
			wPlaylist = currentPlaylist;
			savePlaylist(wPlaylist, wFileName);
			
		} else if ((getActionPrefix() + "action.CANCEL").equals(wAction)) {
			// NOP

		}
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL can interrupt work already in
     * onHandleIntent. The intent is still passed to super and is queued as a no-op, and stopSelf
     * leads to onDestroy, which cancels the loader or expander again if it is still active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String wAction = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(wAction)) {
				cancelled = true;
				if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
