/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus helpers can report
 * progress to other components. A successfully loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so those two actions need a prior load or
 * setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the in-flight loader or expander and stops the service.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast36247_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save and marked cancelled from the main thread, so it only refers
	 * to the most recent operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action and never cleared here, so later loads and expands handled by
	 * this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it being set first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager."
			+ "extra.PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	public Podcast36247_PlaylistManager() {
		super("Podcast36247_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit, so a load started this way
	 * is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast36247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed. Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms ago, the age
	 * exceeds the limit and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// For a cancelled or failed loader the status is left unchanged and null is
				// returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long migeSinceLoaded = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the limit is zero or less.
					if (maxAgeMillis <= 0
							|| (migeSinceLoaded >= 0 && migeSinceLoaded <= maxAgeMillis)) {
						playlist = loader
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sends its PLAYLIST_LOADED
						// broadcast.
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
	 * Returns UNKNOWN when no status has been stored; an unrecognised stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper acw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = acw.getSharedPreferences(
				"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field here means a cancel arriving during the save marks this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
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
		}
	}

	/**
	 * Keeps the in-memory and persisted status in step; receivers read the field, other components
	 * read the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns; it runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancellation from a load, expand or
		// save error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper acw) {
		return readStatus(acw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper acw) {
		PlaylistStatus status = readStatus(acw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper acw) {
		PlaylistStatus status = readStatus(acw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the manager exists before the first
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader belonging to a save is left alone so a write in progress is not marked
		// cancelled during teardown.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillis);
					// Cancellation is rechecked after loading returns, because a cancel can arrive
					// on the main thread while the file is being read.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist == null) {
							// failure: report error
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (loadedPlaylist != null) {
								// success: report success
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed or
								// stale load keeps the previous playlist.
								Podcast36247_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever currentPlaylist holds, so a load or
				// setCurrentPlaylist must come first.
				final Playlist start = currentPlaylist;
				if (start == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist end = null;
					final String playlistId = start.id;
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set the
					// later savePlaylist call ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, start.id);
						return;
					} else {
						if (start != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(start.id,
										start.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The expanded playlist inherits the author, category,
									// description and image of the starting one.
									expander.author = start.author;
									expander.category = start.category;
									expander.description = start.description;
									expander.imageUrl = start.imageUrl;
									end = expander
											.addTracks(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked after building, so a cancelled expander is reported
					// as cancelled even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (end != null) {
							// success: report success
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the pre-expansion playlist, before
							// currentPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(start);
							if (end != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast36247_PlaylistManager.currentPlaylist = end;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										end.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the EXPANDED broadcast, so the status goes on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(end, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; savePlaylist reports an error when nothing
				// has been loaded.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// the worker is still busy; the cancel intent is still queued by super and ignored in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
