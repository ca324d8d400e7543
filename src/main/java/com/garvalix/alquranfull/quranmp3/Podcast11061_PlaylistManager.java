/*
 * Runs playlist work as a queued background service: a load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from four string-array resources, and
 * a save intent writes the current playlist to a file. Work runs one intent at a time on the
 * IntentService worker thread, while onStartCommand handles a cancel intent at once on the main
 * thread by flagging and cancelling the active loader or expander. The loaded or expanded playlist
 * is kept in a static field shared with other components. Each status change is written to private
 * SharedPreferences so static helpers can report progress without a service instance, and outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name.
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

public class Podcast11061_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; written by setCurrentPlaylist, after a
	 * successful load and after an expansion, and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this same field for its writer.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Set only by a cancel intent, and never reset in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean					cancelled;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name, while the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so a file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Podcast11061_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the parsed playlist only when loading finished without cancel or failure and the
	 * file is fresh enough; otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged when the loader reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file is loaded, so the time spent loading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Playlists older than maxAgeMillis are stale.
					long ageMillis = now - loader.timestamp;
					// For example, with a one-day limit of 86,400,000 ms, a file stamped two days
					// ago has age 172,800,000 and is stale; a timestamp in the future gives a
					// negative age, which is also stale unless the limit is 0 or less.
					if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Reads the persisted status, so any component with a context can query it even when the
	 * service is not running; a missing key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String text = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(text);
		}
		return status;
	}
	
	/**
	 * Matches the start of the ACTION and BROADCAST constants below but not the EXTRA keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.";
	}


	final static String	ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.CANCEL";
	final static String	ACTION_EXPAND = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.EXPAND";
	final static String	ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.LOAD";
	final static String	ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.SAVE";
	private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager";
	final static String	BROADCAST_ERROR = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.ERROR";
	final static String	BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String	BROADCAST_PLAYLIST_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String	BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String	BROADCAST_PLAYLIST_SAVED = "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String	EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String	EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	final static String	EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	final static String	EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String	EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	final static String	EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	final static String	EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String	EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	final static String	EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Evaluates to 86,400,000 in int arithmetic, well under the int maximum, before widening to
	 * long; onHandleIntent uses it as the default max age when a load intent lacks that extra.
	 */
	final static long		MILLISECONDS_PER_DAY = 1000 * 60 * 60 *	24;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * before touching the loader; otherwise the playlist is wrapped in a new loader stored in the
	 * shared field, so a cancel arriving meanwhile targets this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes both to the field and to preferences, keeping broadcasts and the
	 * static helpers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, a readStatus call from
				// another component already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whichever failure status was set just before, letting one error
	 * broadcast cover load, expand and save failures; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Podcast11061_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast11061_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Podcast11061_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast11061_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * These three helpers read the persisted status rather than the field, so they reflect the
     * last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	

	public Podcast11061_PlaylistManager() {
		super("Podcast11061_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	 @Override
	    public void onDestroy() {
		 	// While the status is SAVING the loader is the writer from savePlaylist, so it is left
		 	// alone rather than marked cancelled when the service is destroyed.
		 	if (status != PlaylistStatus.SAVING &&
		 			loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null && (expander.isPending() || expander.isRunning())) {
	            expander.cancel();
	        }
	        super.onDestroy();
	    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load the playlist from a file.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit; createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		MILLISECONDS_PER_DAY);
			// The status stays LOADING through this check and the load, so the static helpers
			// report loading while this intent runs.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The flag and the loader state are set from onStartCommand on the main thread, so
			// this check catches a cancel that arrived while the file was being read.
			if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
	                if (playlist != null) {
	                    final Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(Podcast11061_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // On the load path the static playlist is replaced only after a
	                    // successful, uncancelled load.
	                    currentPlaylist = playlist;
		                loadedIntent.putExtra(Podcast11061_PlaylistManager.EXTRA_FILENAME, filename);
	                    loadedIntent.putExtra(Podcast11061_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcaster.sendBroadcast(loadedIntent);
	                }
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Podcast11061_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
					notLoadedIntent.putExtra(Podcast11061_PlaylistManager.EXTRA_STATUS, status.name());
	                notLoadedIntent.putExtra(Podcast11061_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else {
				// Loading was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist the last load, expansion or setCurrentPlaylist
			// call left in the static field.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlayList = null;
			String playlistId;
			int descriptionsResId;
			int filesResId;
			String savePlaylistFilename;
			boolean saveAfterExpanding;
			int trackTypesResId;
			int titlesResId;

			playlistId = playlist.id;
			// Each resource id defaults to 0 when its extra is absent.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then ends with ERROR_SAVING.
			saveAfterExpanding = ("".equals(savePlaylistFilename) ? false : intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));
			// This is true only if a cancel intent reached onStartCommand earlier in this service
			// instance.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
					if (expander != null) {
						// The four arrays are passed side by side to addTracks, and the result is
						// built into a new playlist.
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expandedPlayList = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel may arrive from onStartCommand while addTracks runs; here the expander's
			// own state is checked, not the cancelled flag.
			if (expander != null && expander.isCancelled()) {
				// Expansion was cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
			} else {
				if (expandedPlayList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlayList != null) {
	                    final Intent expandedIntent = new Intent();
	                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the static one before the broadcast, so
	                    // receivers calling getCurrentPlaylist see it.
	                    currentPlaylist = expandedPlayList;
		                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
	                    broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving runs after EXPANDED is broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlayList, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save uses the static current playlist; if none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expansion is still running on the worker thread; the cancel intent is still passed
	 * on to the queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If canceling, cancel current task and stop service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
