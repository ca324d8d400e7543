/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with the
 * intent's action choosing the branch in onHandleIntent. Each step records a status in shared
 * preferences, so static helpers can tell from any context whether work is under way, and ends by
 * sending a local broadcast that names the outcome. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read, so a load must succeed
 * before those have anything to work on. Cancel requests are acted on in onStartCommand, on the
 * main thread, by flagging the running loader and expander.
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

public class Podcast11066_PlaylistManager extends IntentService
{

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and checked by the worker between steps; it is
	 * never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	
	public Podcast11066_PlaylistManager()
	{
		super("Podcast11066_PlaylistManager");
	}
	
	// Builds an intent that loads a playlist from the given file, whatever its age.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11066_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // any age is okay
		return intent;
	}
	
	/**
	 * Returns the loaded playlist only when it is fresh, otherwise null with the reason left in
	 * status. If the loader ends cancelled or failed, no status is set here and status stays at
	 * whatever the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		PlaylistStatus newStatus = null;
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the playlist's age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// Criteria to use loaded playlist:
				// 1. Not cancelled or interrupted
    			// 2. Not too old, or maxAgeMillis <= 0
				long ageMillis = (currentTimeMillis - loader.timestamp);
				// With the 24-hour default of 86,400,000 ms, a playlist stamped 25 hours earlier
				// has an age of 90,000,000 ms and is marked STALE. A timestamp in the future gives
				// a negative age and is also STALE.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
				{			
    				loadedPlaylist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e)
		{
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		if (newStatus != null)
			setStatus(newStatus);

		return loadedPlaylist;
	}
	
	/**
	 * Writes the status through to preferences each time, so the static getStatus and the is...
	 * checks see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PLAYLISTMANAGER_STATUS_KEY, status);
	}
	
	// Reads the last status saved in the preferences.
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager", Context.MODE_PRIVATE);
		// Without a saved key the result stays UNKNOWN. The stored value must be an exact enum
		// name for valueOf to accept it.
		if (prefs != null && prefs.contains(PLAYLISTMANAGER_STATUS_KEY))
		   status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString(key, value.name());
	    		// commit writes synchronously, which is acceptable here because this runs on the
	    		// worker thread.
	    		editor.commit();
	        }
		}
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
				return;
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell one kind of failure from another by this status name, since every error
		// uses the same action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// These checks read the persisted status rather than the field, so they work from other
		// components without a reference to the service.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING; 
	}
		

	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING; 
	}
	

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING; 
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Stop a running load or expansion; a playlist being saved is left
		// to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a long load or expansion is still running. The cancel intent is still
		// passed on to super, but onHandleIntent has no branch for it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding reports true as soon
				// as handling begins.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit; createLoadIntent passes 0 to accept any
				// age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Broadcast error notification on invalid parameters
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// If the service was requested to stop, then do not continue.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						         (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Playlist could not be loaded
				if (loadedPlaylist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells why nothing was loaded, for example NOT_FOUND,
					// ERROR_LOADING or STALE.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
					return;
				}

				if (loadedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that reacts by calling
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// Expand the current playlist from resources
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on a playlist already made current by a load or by
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistID = playlist.id;
				
				// A missing resource ID extra defaults to 0, which is passed on unchanged to
				// getStringArray.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a null filename does not, and is then
				// rejected by savePlaylist as an error.
				boolean saveAfterExpand = !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Import playlist definition from resources
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							// Load resources
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] types = resources.getStringArray(trackTypesResID);
							
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four arrays are passed together to addTracks, while author,
							// description and image URL are copied from the current playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				// If an expansion was requested (not null) and was canceled, then don't do any
				// more work.
				if (expander != null && expander.isCancelled())				
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				
				if (expandedPlaylist == null)
				{
					// Report error -- couldn't expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after the status is EXPANDED, so a failed expansion leaves
						// the previous current playlist in place.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpand)
						savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment, which may be one set by a
				// later load or expansion than the caller expected.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Shared by the action constants and every broadcast action, so senders and receivers must
	 * build names from this same prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.garvalix.alquranfull.quranmp3.Podcast11066.PlaylistManager.";
	}
	
	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String PLAYLISTMANAGER_STATUS_KEY = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, small enough to compute in int arithmetic before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
