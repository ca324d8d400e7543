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
 * Podcast15928_PlaylistManager loads, expands and saves Playlist objects in the background and broadcasts the results.
 */

public class Podcast15928_PlaylistManager extends IntentService
{
	// Special intent actions private to this service
	private static final String ACTION_BASE = "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager";
	/**
	 * All actions share ACTION_BASE, which is also the name of the SharedPreferences file holding
	 * the status, so getActionPrefix() matches every action.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	// Broadcasts implying the result of this service's operations
	public static final String BROADCAST_BASE = "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager";
	/**
	 * Broadcast actions use the same base string as the actions, so they also start with
	 * getActionPrefix(); extras use the different EXTRA_BASE.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".broadcast.ERROR";

	// Extra information for intents to this service
	private static final String EXTRA_BASE = "com.garvalix.alquranfull.quranmp3.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	// Broadcast extra information
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

	// XML tag containing the status of the last Playlist loading, expansion or saving
	private static final String XML_TAG_STATUS = "STATUS";

	// Cached playlist - this happens to be the last loaded or expanded playlist
	private static Playlist loadedPlaylist = null;

	// Broadcast manager, must be set when this service is created
	private LocalBroadcastManager broadcastManager;

	// Status, available instance loader/builder and cancellation flag - all volatile to guarantee accessibility from any thread
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand, on the main thread, can cancel the loader or builder while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;

	/** Constructor, names the worker thread of this service */
	public Podcast15928_PlaylistManager()
	{
		super("Podcast15928_PlaylistManager");
	}

	/** Generic function to initialize an Intent to this service */
	private static Intent createActivityIntent(Context context, String action)
	{
		return new Intent(action, null, context, Podcast15928_PlaylistManager.class);
	}

	/** Generic function to read the status of the PlaylistManager - we need a context here because it is
	 * very likely that this service is not running and the status must be shared among all activities and sessions of
	 * the phone */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException.
		if (prefs != null && prefs.contains(XML_TAG_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(XML_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** Generic function to update the status of the PlaylistManager */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so readStatus can report it from any context, even when this
		// service is not running.
		saveStatus(XML_TAG_STATUS, status);
	}

	/** Generic function to receive the base of PlaylistManager actions */
	public static String getActionPrefix()
	{
		return ACTION_BASE + ".";
	}

	/** Create a new Intent suitable to trigger a playlist loading */
	static Intent createLoadIntent(Context activity, String filename)
	{
		Intent intent = createActivityIntent(activity, ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
		// timestamp. Without this extra the default is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/** Return the last Playlist loaded or expanded by the PlaylistManager service, no matter if failures or cancellations
	 * have happened afterwards */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/** Update the last loaded playlist manually, only for very special cases and when you know what you are doing */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/** Test function to receive whether the PlaylistManager service is currently loading a playlist or not */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts both as loading and, in isSaving, as saving, because an expansion may
		// end with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Test function to receive whether the PlaylistManager service is currently expanding a playlist or not */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/** Test function to receive whether the PlaylistManager service is currently saving a playlist or not */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Default onCreate, overrided only to set suitable values */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Instantiate the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Override the default onDestroy, just to stop any loader or builder still at work */
	@Override
	public void onDestroy()
	{
		// If some loader has been instantiated, stop it
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// If some builder has been instantiated, stop it
		if (builder != null)
			if (builder.isPending() || builder.isRunning()) builder.cancel();

		// Continue with default destroying stuff
		super.onDestroy();
	}

	/** Hook called when a new Intent is dispatched to this IntentService: handle the intent supplied, if it is a known
 	  * and well-formed intent. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and changes no status.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Perform the loading
				updateStatus(PlaylistStatus.LOADING);
				// Status is already LOADING here, so a missing filename still leaves a persisted
				// ERROR_LOADING rather than the old status.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long expiration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A filename is required
				if ((filename == null) || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Blocks on the worker thread. loadPlaylist replaces the loader field, so the
				// check below looks at this load's loader.
				Playlist playlist = loadPlaylist(filename, expiration);

				// If cancelled meanwhile or anyway another loader started itself, exit
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))
				{
					// A builder still marked cancelled from an earlier expansion also sends a load
					// here, as does the cancelled flag, which this instance never clears.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Now broadcast success or failure
				if (playlist != null) broadcastLoaded(filename, playlist);
				else
				{
					// loadPlaylist has set the status to STALE, NOT_FOUND or ERROR_LOADING, and it
					// is sent so receivers can tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action))
			{
				// Perform the expansion
				Playlist playlist = null;
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the cached playlist. Without an earlier load or
				// expansion it ends in ERROR_EXPANDING.
				Playlist parent = getLoadedPlaylist();
				String parentId = null;

				if (parent != null)
				{
					parentId = parent.id;

					// Missing extras give id 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled)
					{
						if (parent != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder takes the parent's id and title, so the expanded
								// playlist keeps the parent's id.
								builder = new Playlist.PlaylistExpander(parent.id, parent.title);
								if (builder != null)
								{
									String filesXmlArray[] = resources.getStringArray(filesResId);
									String titlesXmlArray[] = resources.getStringArray(titlesResId);
									String descriptionsXmlArray[] = resources.getStringArray(descriptionsResId);
									String trackTypesXmlArray[] = resources.getStringArray(trackTypesResId);
									builder.description = parent.description;
									builder.imageUrl = parent.imageUrl;
									builder.author = parent.author;
									builder.category = parent.category;
									playlist = builder.addTracks(filesXmlArray, titlesXmlArray, descriptionsXmlArray, trackTypesXmlArray).build();
								}
							}
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					}

					// If cancelled meanwhile or anyway another builder started itself, exit
					if ((builder != null) && (builder.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
						return;
					}

					// Broadcast the success or failure
					if (playlist != null)
					{
						// Order matters: broadcastExpanded replaces the cached playlist before the
						// optional save, and AudioService is given the parent, not the result.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(parent);
						broadcastExpanded(playlist);
						if (save) savePlaylist(playlist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
					return;
				}

				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentId);
				return;
			}

			if (ACTION_SAVE.equals(action))
			{
				// Perform the orderly save
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached, which may be an expanded playlist. If nothing is
				// cached, the result is ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand
				return;
			}
		}
	}

	/** Override onStartCommand overriding the whole flow to quickly catch cancellation intents */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while earlier work is still running.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}
		// The cancel intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Saves the status into a SharedPreferences file */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(name, status.name());
		// commit() writes synchronously, so readStatus in another component sees the new value at
		// once.
		editor.commit();
	}

	/** Load the playlist from the supplied filename, unless it is older than the supplied maximum age */
	private Playlist loadPlaylist(String filename, long ageMaxMillis)
	{
		Playlist loaded = null;

		// Perform the loading creating a loader and storing it for cancellation purposes
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open(), so the time spent opening does not count toward
				// the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Continue only if the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A positive maximum age rejects playlists that are too old or dated in the future
					long ageMillis = nowMillis - loader.timestamp;
					// With a max age of 86400000 (one day), a file stamped 90000000 ms ago is
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					// A max age of 0 or less accepts any file.
					if ((ageMaxMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= ageMaxMillis)))
					{
						loaded = loader.getPlaylist(this);
						// FRESH is set even if read() returns null.
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/** Cache the loaded playlist and share it with all the interested parties */
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist == null) return;

		// Broadcast the intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache is updated before the broadcast, so receivers calling getLoadedPlaylist get
		// this playlist.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Cache the expanded playlist and share it with all the interested parties */
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist == null) return;

		// Broadcast the intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache is updated before the broadcast, so receivers calling getLoadedPlaylist get
		// the expanded playlist.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Save the supplied playlist under the supplied filename */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy does not cancel the loader while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		// Report the failure
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Share the saved playlist's filename with all the interested parties */
	private void broadcastSaved(String filename)
	{
		// Broadcast the intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Share the error produced by PlaylistManager service with all the interested parties */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller has just set.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
