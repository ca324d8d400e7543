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
 * Background service that loads, expands and saves the current playlist.
 * <p>
 * Requests are sent as Intents with one of the ACTION_* actions. The result of
 * each operation is reported through local broadcasts and the last status is
 * also persisted to shared preferences so that other components can check it.
 */
public class Podcast15925_PlaylistManager extends IntentService {

	/**
	 * 1 day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * The prefix for all actions and broadcasts.
	 */
	private static final String PER = "com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager."; //$NON-NLS-1$

	/**
	 * Intent tells PlaylistManager to load a playlist.
	 * <p>
	 * The intent must provide a value for extra EXTRA_FILENAME and it may 
	 * provide EXTRA_MAX_AGE_MILLISECS.
	 * <p>
	 * A successful load sends ACTION_PLAYLIST_LOADED. A load that produced no 
	 * playlist sends ACTION_PLAYLIST_NOT_LOADED. An invalid request or a 
	 * cancelled load sends ACTION_ERROR.
	 */
	private static final String ACTION_LOAD = PER + "action.LOAD"; //$NON-NLS-1$

	/**
	 * Intent tells PlaylistManager to save the current playlist.
	 * <p>
	 * The intent must provide a value for extra EXTRA_FILENAME.
	 * <p>
	 * A successful save operation sends ACTION_PLAYLIST_SAVED. An unsuccessful 
	 * save will trigger ACTION_ERROR.
	 */
	private static final String ACTION_SAVE = PER + "action.SAVE"; //$NON-NLS-1$

	/**
	 * Intent tells PlaylistManager to expand the current playlist.
	 * <p>
	 * The intent must also provide values for extras 
	 * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, 
	 * EXTRA_TRACK_TYPES_RES_ID and EXTRA_FILENAME (if an expanded playlist is 
	 * to be saved). It may also provide the extra 
	 * EXTRA_SAVE_AFTER_EXPANDING (boolean) 
	 * to indicate whether or not the expanded playlist is to be saved.
	 * <p>
	 * A successful expand operation sends ACTION_PLAYLIST_EXPANDED. An 
	 * unsuccessful expand (including a cancelled one) will trigger 
	 * ACTION_ERROR.
	 */
	private static final String ACTION_EXPAND = PER + "action.EXPAND"; //$NON-NLS-1$

	/**
	 * Intent tells PlaylistManager to stop the current operation.
	 */
	private static final String ACTION_CANCEL = PER + "action.CANCEL"; //$NON-NLS-1$

	/**
	 * Broadcast with PlaylistManager informs an Activity that a playlist was 
	 * loaded successfully. It carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PER
			+ "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

	/**
	 * Broadcast with PlaylistManager informs an Activity that a playlist was 
	 * saved successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED = PER
			+ "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * Broadcast with PlaylistManager informs an Activity that a playlist was 
	 * not loaded. The intent includes the status PlaylistManager ended with 
	 * and the filename.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = PER
			+ "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	/**
	 * Broadcast with PlaylistManager informs an Activity that the current 
	 * playlist was expanded. It carries EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = PER
			+ "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	/**
	 * Broadcast with PlaylistManager informs an Activity that a load, expand 
	 * or save operation failed or was cancelled.
	 * <p>
	 * This intent includes the status and can include the filename and the 
	 * playlist ID for the operation.
	 */
	public static final String ACTION_ERROR = PER
			+ "broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * Extra for broadcast Intents. This identifies the playlist loaded, 
	 * expanded or affected by an error.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * Extra for requests and broadcast Intents. This contains the filename 
	 * the playlist is loaded from or saved to.
	 */
	public static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	/**
	 * Extra in a load request for a playlist. This is the maximum age of 
	 * the saved playlist in milliseconds. If the playlist is older, it is not 
	 * loaded and the status is set to PlaylistStatus.STALE. If zero or 
	 * negative, the age of the playlist is not checked.
	 * <p>
	 * The default value for this extra is DEFAULT_MAX_AGE_MILLISECS (1 day).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * Extra in an expand request for a playlist. This extra must specify the
	 * identifier of the string array resource containing the track file names 
	 * of the playlist.
	 * <p>
	 * The resources whose IDs are given in extras 
	 * EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID
	 * are expected to have the same number of entries as this one.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

	/**
	 * Extra in an expand request for a playlist. This extra must specify the 
	 * identifier for the resource containing the track titles of the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$

	/**
	 * Extra in an expand request for a playlist. This extra must specify the 
	 * identifier for the resource containing the track descriptions of the 
	 * playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

	/**
	 * Extra in an expand request for a playlist. This extra must specify the 
	 * identifier for the resource containing the track types of the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	/**
	 * Extra in an expand request for a playlist. This can be set to 
	 * true or false and it denotes whether the expanded playlist is to be saved
	 * to a file. By default, it is false.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * Extra in a broadcast Intent. This extra contains the name of the
	 * (last) PlaylistStatus state of the PlaylistManager.
	 */
	public static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/**
	 * The current playlist. It is set by a load or expand action and it is 
	 * the playlist that is expanded or saved.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Sends this service's broadcasts to the other components of this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Status of the last operation; it is also persisted to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used to load a playlist from a file or to save one to a file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Used to expand the current playlist from resource arrays.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag set when this service has been signalled to cancel the operation 
	 * that is currently being processed.
	 */
	private volatile boolean cancelled;

	/**
	 * The name is passed to IntentService, which uses it for the worker thread that runs
	 * onHandleIntent.
	 */
	public Podcast15925_PlaylistManager() {
		super("Podcast15925_PlaylistManager");
	}

	/**
	 * Creates a LOAD Intent. Use this instead of creating and setting 
	 * the Intent manually.
	 * @param context 
	 * @param filename of the file to load the playlist from
	 * 
	 * @return the new load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the age check off, so a load started through this method never ends
		// with STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15925_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the open was cancelled or
	 * failed. In that last case no status is set here and it stays LOADING. The loader field is
	 * replaced first so that onStartCommand and onDestroy can cancel this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus doneStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before opening, so the time spent opening is not counted in the
			// age.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlist_age = startTime - loader.timestamp;
				// The age is now minus the file's last-modified time. With maxAge 86400000 (one
				// day), a file written 25 hours ago has age 90000000 and is STALE. A negative age
				// (last-modified in the future) is also STALE. The check is skipped when maxAge is
				// 0 or less.
				if (maxAge > 0 && (playlist_age < 0 || playlist_age > maxAge)) {
					doneStatus = PlaylistStatus.STALE;
					setStatus(doneStatus);
				} else {
					playlist = loader.getPlaylist(this);
					doneStatus = PlaylistStatus.FRESH;
					setStatus(doneStatus);
					// This runs before the caller's cancel check and before currentPlaylist is
					// set, so AudioService is told even when the load is later reported as
					// cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch has to come before
			// the IOException one.
			doneStatus = PlaylistStatus.NOT_FOUND;
			setStatus(doneStatus);
		} catch (IOException e) {
			e.printStackTrace();
			doneStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(doneStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers can query it without binding to the service. It
	 * returns UNKNOWN when nothing has been stored yet. The preferences name and the "STATUS" key
	 * must match persistStatus and setStatus. valueOf throws IllegalArgumentException for a stored
	 * name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix used in broadcasts and actions.
	 * 
	 * @return the prefix for all broadcasts
	 */
	public static String getActionPrefix() {
		return PER;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param newPlaylist the new playlist (null if there is currently no 
	 * content to show)
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING. The error broadcast
	 * carries the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing. onDestroy checks for it and leaves a running write alone,
		// and isSavingOrExpanding reports true meanwhile.
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a cancel reaches this write and no longer reaches an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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
	 * The field feeds EXTRA_STATUS in broadcasts and the preferences feed getStatus, so both are
	 * updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Broadcasts the completion of a save operation.
	 * @param filename 
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit() writes synchronously on this worker thread, so the new status is stored before
		// any broadcast that follows.
		editor.commit();
	}

	/**
	 * Broadcasts an error message.
	 * @param filename 
	 * @param playlistId 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must call setStatus before broadcasting an
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist or null if no playlist has been set.
	 * 
	 * @see #isExpanding(ContextWrapper)
	 * @see #getStatus(ContextWrapper)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the current playlist is being expanded.
	 * 
	 * @return true (the current playlist is being expanded) or false (status satisfies some other state)
	 * 
	 * @see #getCurrentPlaylist()
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the current playlist is being loaded or expanded.
	 * <p>
	 * An activity can use this to disallow an operation while a process for 
	 * the current playlist is underway.
	 * 
	 * @return true (the current playlist is being loaded or expanded) or false (status satisfies some other state)
	 * 
	 * @see #getCurrentPlaylist()
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// This is based on the persisted status. A status of LOADING or EXPANDING stays stored
		// until another setStatus replaces it.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the current playlist is being saved or expanded.
	 * <p>
	 * An activity can use this to disallow an operation while a process for 
	 * the current playlist is underway.
	 * 
	 * @return true (the current playlist is being saved or expanded) or false (status satisfies some other state)
	 * 
	 * @see #getCurrentPlaylist()
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running load is marked cancelled. A save (status SAVING) is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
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

		// IntentService handles one intent at a time on its worker thread. Cancellation comes in
		// through onStartCommand on the main thread, which is why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the extras are checked, so isLoadingOrExpanding is already
				// true while the request is validated.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents built by hand. createLoadIntent
				// always puts 0.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, so a status set inside
				// it is overwritten with CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the open was cancelled or failed.
				if (loadedPlaylist == null) {
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(localIntent);
					return;
				}

				if (loadedPlaylist != null) {
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = loadedPlaylist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent
					.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					localBroadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This is a snapshot of the current playlist. A later setCurrentPlaylist does not
				// change what is expanded here.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four IDs must name string-array resources. With the default 0,
				// getStringArray throws Resources.NotFoundException, and nothing here catches it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
				// after the expansion has already been broadcast.
				final boolean saveExpandedPlaylist = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = null;
					if (playlist != null) {
						res = this.getResources();
					}
					if (res != null) {
						// This replaces the expander field so that a cancel reaches this
						// expansion. The author, category, description and image URL are copied
						// from the source playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] fileNames = res.getStringArray(filesResId);
							final String[] trackTitles = res
									.getStringArray(titlesResId);
							final String[] trackDescriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four arrays are expected to have the same number of entries, one
							// per track.
							expandedPlaylist = expander
									.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before success, so a cancelled build is never stored or
				// saved.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return; //Don't attempt to save the cancelled expanded playlist
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before the broadcast goes out.
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
					localBroadcastManager.sendBroadcast(localIntent);
				}
				// The save runs after EXPANDED has been broadcast, so receivers see SAVED or an
				// error as a separate broadcast.
				if (saveExpandedPlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because a queued intent would reach onHandleIntent only after
			// the current operation finished. stopSelf() without a start ID stops the service even
			// if other requests are still pending.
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
