/*
 * Loads, expands and saves a single playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Callers start it
 * with an intent carrying an action and extras, and onHandleIntent dispatches on that action.
 * Loading and saving go through a Playlist.PlaylistLoader, while expansion builds a
 * Playlist.PlaylistExpander from string-array resources. The resulting playlist is kept in a
 * static field shared with the package, and every status change is also written to
 * SharedPreferences so the static is* helpers can read it. A cancel intent is acted on in
 * onStartCommand so it can flag work that is still running on the worker thread.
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

public class Podcast11055_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * All broadcast actions share ACTION_PREFIX, which getActionPrefix exposes to receivers.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Preferences file holding only the last status under STATUS_KEY, so getStatus can read it
	 * from any ContextWrapper without a service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11055.PlaylistManager";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager mgr;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; load and expand set it, expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Instance copy used for broadcast extras; getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * assigns and uses these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	// set when a cancel request arrives
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast11055_PlaylistManager() {
		super("Podcast11055_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; an intent without this extra gets 24 hours instead.
	 */
	static Intent createLoadIntent(Context context,
			String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11055_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override 
	public void onCreate() { 
		super.onCreate();
		mgr = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * These read the persisted status, so they reflect the last setStatus call even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress, while a pending or running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			// a running save is left to finish
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here because IntentService queues intents, so a cancel handled in
			// onHandleIntent would run only after the work it targets. The intent is still passed
			// to super and reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxLastModifiedPeriodMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /* - 24 hours, in msec*/); 
				// A null filename sends the error without a filename extra, while an empty one
				// sends it with the empty string.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxLastModifiedPeriodMillis);
					
					// Cancellation is checked after the load returns and wins over its result, so
					// even a loaded playlist is dropped.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
						// as set by loadPlaylist, or still LOADING when the loader was cancelled
						// or failed without throwing.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						mgr.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// see the new playlist.
							Podcast11055_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mgr.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				int tracksResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean savePlaylistAfterExpanding;
				Playlist playlist = null;
				
				// Expansion needs a loaded current playlist. The four resource ids default to 0
				// when absent, and getStringArray throws Resources.NotFoundException for an id
				// that does not exist, so callers supply all four.
				Playlist currentPlaylistFinal = Podcast11055_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylistFinal != null)
				{
					playlistId = currentPlaylistFinal.id;
					tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					savePlaylistAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				if (cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylistFinal.id);
					return;
				}
				else if (currentPlaylistFinal != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The new playlist keeps the current one's id, title, author, link and
						// description, with the tracks taken from the four arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylistFinal.id, currentPlaylistFinal.title);
						if (expander != null)
						{
							String[] tracks = res.getStringArray(tracksResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.author = currentPlaylistFinal.author;
							expander.link = currentPlaylistFinal.link;
							expander.description = currentPlaylistFinal.description;
	
							playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the build result, so a cancel that arrives during expansion
				// reports CANCELLED_EXPANDING even if a playlist was built.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the playlist as it was before expansion, before the
					// current playlist is replaced.
					AudioService.onPlaylistExpanded(currentPlaylistFinal);
	
					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the expanded playlist replaces the current one
						Podcast11055_PlaylistManager.setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mgr.sendBroadcast(expandedIntent);
					}
					// Saving follows the expanded broadcast, so receivers can see EXPANDED and
					// then either SAVED or an error with ERROR_SAVING.
					if (savePlaylistAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist falls through to an ERROR_SAVING
				// broadcast.
				Playlist previousPlaylist = Podcast11055_PlaylistManager.getCurrentPlaylist();
				savePlaylist(previousPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING. Only
	 * success returns early, after broadcasting SAVED. The loader is kept in a field so onDestroy
	 * can see that a save is running and leave it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The time is taken before load, so time spent loading does not add to the age. For example,
	 * with the default 86,400,000 ms and a timestamp 25 hours old, the age is 90,000,000, which
	 * exceeds the limit, so the result is STALE and null. A timestamp in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename,
			long maxLastModifiedPeriodMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		
		if (loader != null)
		{
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns without changing status, so it stays LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					return null;
				}
				
				long lastModifiedPeriod = now - loader.timestamp;
				if ((maxLastModifiedPeriodMillis > 0) && ((lastModifiedPeriod < 0) || (lastModifiedPeriod > maxLastModifiedPeriodMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified on the worker thread before onHandleIntent
					// broadcasts the load.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return loadedPlaylist;
	}
	
	/**
	 * commit writes synchronously, so the persisted status is visible to getStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first. The filename and id
	 * extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) 
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mgr.sendBroadcast(errorIntent);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) 
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		mgr.sendBroadcast(savedIntent);
	}
}
