/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by each intent's action, and reports each outcome as a local broadcast. The
 * latest playlist lives in the static currentPlaylist, so a load (or setCurrentPlaylist) must come
 * before an expand or save. Every step also writes a PlaylistStatus to SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can query progress from other components.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag and stop the
 * running loader or expander.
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

public class Podcast11052_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; replaced only by a successful load or expand,
	 * or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_PREFIX
	= "com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.";
	private static final String EXTRA_PREFIX
	= "com.garvalix.alquranfull.quranmp3.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Sent when there is an error or a cancellation while loading, expanding or saving a playlist. */
	public static final String BROADCAST_ACTION_ERROR
	= ACTION_PREFIX + "broadcast.ERROR";
	/** Sent after a loaded playlist is expanded. */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends with no playlist and was not cancelled; EXTRA_STATUS tells whether it
	 * was stale, not found, an I/O error, or still LOADING when the loader failed.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Sent after a playlist is loaded. */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED
	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Sent after a playlist is saved. */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED
	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME
	= EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Zero or negative disables the age check; when the extra is absent the load handler uses 24
	 * hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three extras are string-array resource ids read only by the expand
	 * handler.
	 */
	public static final String EXTRA_FILES_RES_ID
	= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID
	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** Status sent with error and not-loaded broadcasts. */
	public static final String EXTRA_STATUS
	= EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFS_NAME
	= "com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/** Whether loading/expanding has been cancelled. */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast11052_PlaylistManager() {
		super("Podcast11052_PlaylistManager");
	}
	/**
	 * Max age 0 means a playlist of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast11052_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns null unless the loader finishes uncancelled and unfailed and its age fits; a
	 * cancelled or failed loader leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				boolean loadPlaylist
				= (loader.isCancelled() || loader.hasFailed()) ? false : true;
				if (loadPlaylist) {
					// Example: start 10,000 and timestamp 4,000 give age 6,000, accepted with max
					// age 86,400,000 but STALE with max age 5,000; a negative age is rejected
					// unless the check is disabled.
					long age = start - loader.timestamp;
					if (maxAgeMilliseconds <= 0
							|| (age >= 0 && age <= maxAgeMilliseconds)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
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
		return loadedPlaylist;
	}
	/**
	 * Returns UNKNOWN when the key is absent; the stored string must be an enum name or valueOf
	 * throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusString = prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}
	/**
	 * @return The prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Lets callers supply the playlist for a later expand or save without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty path, skips the loader and ends as ERROR_SAVING with an
	 * error broadcast; loaderId stays null, so that broadcast never has a playlist id.
	 */
	private void savePlaylist(Playlist playlistToSave, String path) {
		boolean saved = false;
		String loaderId = null;
		if (playlistToSave != null &&
				path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, path);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Sent only after save returns without an IOException, with the path under
					// EXTRA_FILENAME.
					sendSavedBroadcast(path);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(path, loaderId);
		}
	}
	private void sendSavedBroadcast(String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Keeps the field (read by broadcasts and onDestroy) and the stored preference in step;
	 * callers must set the status before sending an error broadcast, which reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once this returns.
				prefsEditor.commit();
			}
		}
	}
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A loader that is saving is left to finish; a pending or running expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop loading unless the playlist is being saved, and stop any
		// expanding.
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
		String fileName = null;
		String playlistId = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
				// cancelled is set by onStartCommand on the main thread while loadPlaylist runs,
				// so it is checked only after loading returns.
				if (cancelled ||
						(loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only here on the load path, after the null and
					// cancellation checks.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpand = false;
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes the empty check, so saving then depends only
					// on the boolean extra, and savePlaylist rejects the null path.
					saveAfterExpand = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Checked before any resources are read so a cancel made during loading skips the
				// build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.title);
						if (expander != null) {
							// All four ids are needed: an id of 0, the default when an extra is
							// absent, makes getStringArray throw Resources.NotFoundException.
							String[] reciterFiles = res.getStringArray(
									filesResId);
							String[] reciterTitles = res.getStringArray(
									titlesResId);
							String[] reciterDescriptions = res.getStringArray(
									descriptionsResId);
							String[] reciterTrackTypes = res.getStringArray(
									trackTypesResId);
							// The expanded playlist keeps the loaded playlist's id, title and
							// metadata and gets its tracks from the resource arrays.
							expander.author = loadedPlaylist.author;
							expander.description = loadedPlaylist.description;
							expander.link = loadedPlaylist.link;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expandedPlaylist = expander
									.addTracks(reciterFiles,
											reciterTitles,
											reciterDescriptions,
											reciterTrackTypes)
											.build();
						}
					}
				}
				// Catches a cancel made by onStartCommand or onDestroy while addTracks or build
				// was running.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// currentPlaylist becomes the expanded one.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// savePlaylist replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker. The cancel intent is still queued and ignored by
	 * onHandleIntent. cancelled is never reset in this instance, so a load or expand still queued
	 * behind it also ends as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
