package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistExpander;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistLoader;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * acted on in onStartCommand on the main thread. Status is kept in SharedPreferences so readStatus
 * can report it without a service instance.
 */
public class Podcast11069_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.";

	/**
	 * Every action and broadcast name below starts with this prefix. Extra keys use a different
	 * prefix and cannot be built from it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	private static final String ACTION_LOAD_FROM_FILE = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE_TO_FILE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
	/**
	 * Senders must use these exact key strings; they do not start with ACTION_BASE.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Playlist ID and file name when saving and loading playlist to/from file
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Playlist expanding and saving options
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status codes
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	// Name of SharedPreferences struct where the status is stored
	private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager";
	// Keys for the prefs
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	// The current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The current playlist
	private static Playlist currentPlaylist;
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * A convenience function to build a load playlist intent.
	 *
	 * @param context The calling context (or ApplicationContext)
	 * @param fileName The file name of the file to load
	 * @return An appropriately constructed load playlist intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = null;
		intent = new Intent(ACTION_LOAD_FROM_FILE, null, context, Podcast11069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent uses 24 hours, which is 86400000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist from a file.
	 *
	 * @param fileName The file to load the playlist from
	 * @param maxAgeMillisecs The maximum age in milliseconds of the playlist
	 * @return The playlist, or null if there was an error
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Create a new PlaylistLoader object to actually load the playlist items
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Get the current system time in milliseconds
				long now = System.currentTimeMillis();
				// Try to load from a file
				loader.load(this, fileName);

				// Make sure the loading wasn't cancelled or stopped
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Loading cancelled
					return null;
				}
				else
				{
					// Compute the number of milliseconds since this playlist
					// was saved to file
					long playlist_age = now - loader.timestamp;

					// Return null if playlist expired
					if (maxAgeMillisecs > 0)
					{
						// A negative age means the saved time is later than now, and it is treated
						// as stale. With a 24 hour limit, a file saved 25 hours ago has an age of
						// 90000000 ms, which is over 86400000, so it is STALE.
						if (playlist_age < 0 || playlist_age > maxAgeMillisecs)
						{
							// Playlist expired
							updateStatus(PlaylistStatus.STALE);
							// The caller reports this null result as PLAYLIST_NOT_LOADED with
							// status STALE.
							return null;
						}
					}

					// If we got this far, the playlist must have been successfully loaded
					playlist = loader.getPlaylist(this);
					// The status becomes FRESH before AudioService is told. currentPlaylist is set
					// later, by the caller, and only when not cancelled.
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// Playlist not found; that's ok
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Error loading playlist
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// This is null when the load was cancelled, stopped, stale, not found or failed. Only the
		// cancelled and stopped cases leave the status unchanged.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
	 * name, because valueOf throws on anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Get the last recorded status code
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// See if the status is stored
			if (prefs.contains(PREFS_STATUS_KEY))
			{
				// Yes, read it
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		// Return the status
		return status;
	}

	/**
	 * This is static, so it is shared by every service instance in the process and outlives
	 * onDestroy.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Every status change is persisted at once, so the static isLoading, isSaving and isExpanding
	 * checks see it.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		// Update the playlist status
		status = newStatus;
		// Store it in the prefs struct
		storeStatus(PREFS_STATUS_KEY, status);
	}

	/**
	 * A null or empty file name, or a null playlist, ends in ERROR_SAVING with an error broadcast.
	 * No playlist ID is sent.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Save the playlist to a file

		if (playlist == null || fileName == null || "".equals(fileName))
		{
			// No playlist or file name -- treat this as a saving to file error.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// Update status to saving
		updateStatus(PlaylistStatus.SAVING);

		// This replaces any earlier loader, so cancel and onDestroy act on the saving loader.
		loader = new PlaylistLoader(playlist);

		if (loader == null) return;

		try
		{
			loader.save(this, fileName);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			// Failed to save; report the error
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The broadcast carries the status at the time of the call, so callers set the failure status
	 * first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end in a save when saveAfterExpanding
	 * is set.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	public Podcast11069_PlaylistManager()
	{
		// Constructor
		super("Podcast11069_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A running save is left to finish. Only a loading or saving loader is cancelled when
		// status is not SAVING.
		if (status != PlaylistStatus.SAVING &&
		    loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Stop any Loader that is running, IF we're not saving
			loader.state = LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Stop any Expander that's running
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD_FROM_FILE.equals(action))
		{
			// Set before the file name is checked, so isLoading is true for the whole request.
			updateStatus(PlaylistStatus.LOADING);

			// Get the file name from the intent extras
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Get the max age of the file in milliseconds from the intent extras (set
			// to default maximum age of 24 hours)
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName))
			{
				// No file name -- treat this as an error loading from file error.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				// Load the playlist
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// See if we were cancelled
				boolean cancelled = (this.cancelled ||
				                     (loader != null && loader.isCancelled()) ||
				                     (expander != null && expander.isCancelled()));

				// A cancel wins over a loaded playlist. The playlist is dropped and
				// currentPlaylist is left as it was.
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (playlist != null)
				{
					// Playlist loaded -- notify the caller
					if (playlist != null)
					{
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, uncancelled load.
						Podcast11069_PlaylistManager.setCurrentPlaylist(playlist);
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
				else
				{
					// Playlist not loaded; send response intent
					Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells STALE, NOT_FOUND or ERROR_LOADING apart. It stays LOADING
					// if the loader stopped without being cancelled.
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(responseIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// Get the current playlist
			Playlist basePlaylist = currentPlaylist;

			// An expand needs a playlist already loaded into currentPlaylist.
			if (basePlaylist == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				// Taken before expanding so the error broadcasts can name the base playlist.
				String playlistId = basePlaylist.id;

				// Get the resource IDs passed in the intent extras
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four IDs default to 0. getStringArray throws Resources.NotFoundException for
				// that, so callers must pass all four.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Get the file name and "save after expanding" option from the intent extras
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns the save off. A null name still reaches savePlaylist,
				// which reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// See if we were cancelled
				if (cancelled)
				{
					// Nothing to do except send back a broadcast to indicate we were
					// cancelled
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null)
				{
					// Get the resources from the app
					Resources res = getResources();

					if (res != null)
					{
						// Create the playlist expander with the specified ID and title
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);

						if (expander != null)
						{
							// Get the specified string arrays
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Expand the playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander wins even when a playlist was built. That playlist is
				// dropped.
				if (expander != null && expander.isCancelled())
				{
					// We were cancelled -- send back a CANCELLED_EXPANDING broadcast
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					// Send back a PLAYLIST_EXPANDED broadcast
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);

					if (playlist != null)
					{
						// Playlist expanded -- notify the caller
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the base one as currentPlaylist.
						Podcast11069_PlaylistManager.setCurrentPlaylist(playlist);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}

					// If caller indicated, save playlist to a file
					if (saveAfterExpanding) savePlaylist(playlist, fileName);
				}
				else
				{
					// Send back a ERROR_EXPANDING broadcast
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
		}
		else if (ACTION_SAVE_TO_FILE.equals(action))
		{
			// savePlaylist may overwrite this with ERROR_SAVING or SAVED.
			updateStatus(PlaylistStatus.SAVING);
			Playlist basePlaylist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(basePlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so the flags reach work already in
	 * progress. super still queues ACTION_CANCEL, and onHandleIntent ignores it. cancelled is
	 * never reset in this instance.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle cancelling here, on the main thread
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Set the flags here so loading/saving/expanding that is
				// in progress can be cancelled.
				cancelled = true;

				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				// Stop the service
				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * commit() writes synchronously. Its boolean result is ignored.
	 */
	private void storeStatus(String pref, PlaylistStatus status)
	{
		// Stores the current status in the SharedPrefs struct to persist it
		// between Activity and Service instances.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Get an Editor to modify the prefs struct
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Put the status name in the prefs struct
				editor.putString(pref, status.name());
				// Commit the changes
				editor.commit();
			}
		}
	}
}
