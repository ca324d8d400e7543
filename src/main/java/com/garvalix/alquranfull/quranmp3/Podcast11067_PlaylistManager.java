/*
 * Runs playlist jobs (load from a saved file, expand from string-array resources, save to a file)
 * one at a time on the IntentService worker thread and reports each outcome through local
 * broadcasts. Each job records its progress in a PlaylistStatus that is held in a field and also
 * written to SharedPreferences, so the static isLoading/isExpanding/isSavingOrExpanding queries
 * can read it from other components. A loaded or expanded playlist is kept in a static field that
 * later expand and save jobs read. Cancel intents are handled on the main thread in
 * onStartCommand, while a job is still running.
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

/**
 * This service loads, expands and saves the playlist off the UI thread and broadcasts the
 * results.
 */
public class Podcast11067_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save reads it,
	 * and other code can read or replace it through getCurrentPlaylist/setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. It is replaced by each load and by each save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// Set once a cancel request has been received
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	// Construction, etc.

	public Podcast11067_PlaylistManager() {
		super("Podcast11067_PlaylistManager");
	}

	static private final String EXTRA_PREFIX =
			"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";

	// Action to schedule loading of serialized playlist off UI thread.
	static private final String ACTION_LOAD =
			"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.LOAD";

	// Intent extras...
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A missing extra falls back to MAX_AGE_MILLISECS (86,400,000 ms); a value of zero or less
	 * turns the staleness check off.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Default maximum age of a saved playlist before it is regarded as stale: 24 hours
	static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Actions to schedule expanding serialized playlist off UI thread.
	static private final String ACTION_EXPAND =
			"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.EXPAND";

	// Action to schedule saving of currently loaded playlist off UI thread.
	static private final String ACTION_SAVE =
			"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.SAVE";

	// Action to cancel loading, expanding or saving while it is in progress.
	private static final String ACTION_CANCEL =
			"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.CANCEL";

	// Broadcast intent action and extras

	static private final String ACTION_PREFIX =
			"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.";

	// Send this broadcast action after playlist has been loaded successfully.
	static private final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// Send this broadcast action after the playlist could not be loaded.
	static private final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Send this broadcast action after playlist has been expanded successfully.
	static private final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Send this broadcast action after playlist file has been saved successfully.
	static private final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Send this broadcast action when loading, expanding or saving fails or is cancelled.
	static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent creation

	static Intent createLoadIntent(Context context, String filename) {
		// Sets max age to 0L, so playlists loaded through this intent are never reported as STALE,
		// however old the file is.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast11067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Helper methods

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null when the file is missing, unreadable, stale, or when the loader ends
		// cancelled or failed. In the cancelled or failed case no status is set here, so the
		// status stays LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age does not include the time spent reading the
				// file.
				final long now = System.currentTimeMillis();
				loader.load(this, filename); // throws FileNotFoundException
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = (now - loader.timestamp);
					// A negative age (timestamp later than now) also counts as stale. Example: max
					// age 86,400,000 and a file stamped 90,000,000 ms ago gives STALE and null.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified here, before onHandleIntent checks for
					// cancellation and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Public interface

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
			savedStatus = PlaylistStatus.valueOf(statusName);
		}

		return savedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading too, so callers see a busy playlist during either job.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the stored copy are updated together so broadcasts and the static queries
		// agree.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Fails with ERROR_SAVING on a null playlist, or on a null or empty filename, before any file
	 * work is done.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel or onDestroy during the save acts on this writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which job failed and why (for example NOT_FOUND or
		// CANCELLED_EXPANDING).
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, as every broadcast goes through it; IntentService calls
		// onCreate before handling intents.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except while a save is in
		// progress, which is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS);
				// An empty or missing filename fails at once, without creating a loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation takes precedence: even a playlist that loaded fully is discarded
				// and reported as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(msg);
					}
				} else {
					// Covers STALE, NOT_FOUND, ERROR_LOADING, and a loader that ended cancelled or
					// failed; EXTRA_STATUS carries which one.
					final Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(msg);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or expand; without
				// one the job ends with ERROR_EXPANDING.
				final Playlist current = currentPlaylist;
				Playlist newPlaylist = null;
				if (current != null) {
					// Kept for the error broadcasts
					final String playlistId = current.id;
					// The four resource ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so with the save extra set,
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts skips the resource reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(current.id,
										current.title);
								if (expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Copies the current playlist's metadata so the rebuilt
									// playlist keeps it.
									expander.description = current.description;

									expander.link = current.link;
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;

									newPlaylist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();

								}
							}
						}
					}

					// A cancel that arrives during addTracks or build is detected here, after the
					// fact, and the result is dropped.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the playlist as it was before expansion; the static field is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(current);
						if (newPlaylist != null) {
							final Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Saving happens only after a successful expansion, and its own SAVED or
					// ERROR_SAVING status overwrites EXPANDED.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}

					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever playlist is current when this intent reaches the worker
				// thread.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
		}
	}

	// Cancel requests are handled here so that they take effect while a job is still running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel flag is never reset, so any job this instance handles later sees it as set.
		// stopSelf ends the service once its queue is done. The cancel intent is still passed to
		// super, which queues it, but onHandleIntent has no branch for it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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
