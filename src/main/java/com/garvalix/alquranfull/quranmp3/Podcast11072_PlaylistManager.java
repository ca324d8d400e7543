/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome with a local broadcast. Every step first records a
 * PlaylistStatus both in memory and in SharedPreferences, so other components can poll it through
 * the static getters even when the service is not running. A LOAD puts its result in the static
 * loadedPlaylist; an EXPAND reads that playlist, appends tracks taken from resource string arrays
 * and replaces it; a SAVE writes whatever it holds to a file. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag a loader or expander that the worker is still running.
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

public class Podcast11072_PlaylistManager extends IntentService {
	/**
	 * Shared start of every action and broadcast string below, returned by getActionPrefix; the
	 * extra keys use a different prefix and do not start with it.
	 */
	private static final String PACKAGE_PREFIX =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.";

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * SharedPreferences file and key under which the status enum's name() is stored.
	 */
	private static final String PREFS_NAME =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager";
	private static final String LOADING_STATUS = "STATUS";

	private static final String ACTION_LOAD =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.CANCEL";

	/**
	 * These go out only through LocalBroadcastManager, so only receivers in this process get them,
	 * each tagged with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_INTERVAL =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAY_RES_ID =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES_ID =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * cancel them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is the hand-off between LOAD,
	 * EXPAND and SAVE intents.
	 */
	private static Playlist loadedPlaylist;

	public Podcast11072_PlaylistManager() {
		super("Podcast11072_PlaylistManager"); // Allows instantiation by Android at runtime.
	}

	/**
	 * The extra is in milliseconds, so 0 * 1000 = 0 is stored; an intent built without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Podcast11072_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check when loading.
		final long maxAgeInSecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_INTERVAL, (maxAgeInSecs * 1000));
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key was never written, and otherwise the last persisted value, even
	 * if the service has since stopped mid-step. The stored string is always a constant's name(),
	 * since saveStatus is the only writer, so valueOf can resolve it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(LOADING_STATUS)) {
				String statusStr = prefs.getString(LOADING_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since one EXPAND intent can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ldStatus = getStatus(context);
		if ((ldStatus == PlaylistStatus.LOADING) ||
			(ldStatus == PlaylistStatus.EXPANDING)) {

			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ldStatus = getStatus(context);
		if ((ldStatus == PlaylistStatus.SAVING) ||
			(ldStatus == PlaylistStatus.EXPANDING)) {

			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ldStatus = getStatus(context);
		if (ldStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The field feeds the STATUS extra of later broadcasts; the persisted copy feeds getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(LOADING_STATUS, newStatus);
	}

	private void saveStatus(String statusPrefKey, PlaylistStatus ldStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(statusPrefKey, ldStatus.name());
				// commit() writes synchronously on the worker thread, so the new value is stored
				// before any broadcast that follows and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this manager, so none can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use by a save is left alone, so a save still in progress is not cancelled; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is 1000 * 86400 = 86,400,000 ms.
				final long maxAgeInterval =
						intent.getLongExtra(EXTRA_MAX_AGE_INTERVAL,
								(1000 * (60 * 60 * 24))); // defaults to one day.

				// A null or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInterval);
					// Cancellation is checked before the result. The cancelled flag stays true for
					// the rest of this instance's life, so later loads handled by it also end in
					// CANCELLED_LOADING.
					if (this.cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent alIntent =
								new Intent(BROADCAST_PLAYLIST_LOADED);
							if (alIntent != null) {
								alIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before the broadcast goes out, so a receiver
								// calling getLoadedPlaylist gets this playlist.
								Podcast11072_PlaylistManager.loadedPlaylist = playlist;
								alIntent.putExtra(EXTRA_FILENAME, filename);
								alIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(alIntent);
							}
						}
					}
					else {
						// Reached after STALE, NOT_FOUND or ERROR_LOADING, and also when the
						// loader reports failure without throwing; loadPlaylist sets no status
						// then, so STATUS is still LOADING.
						Intent alIntent =
							new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
						if (alIntent != null) {
							alIntent.addCategory(Intent.CATEGORY_DEFAULT);
							alIntent.putExtra(EXTRA_STATUS, status.name());
							alIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(alIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist left by an earlier LOAD or setLoadedPlaylist; without
				// one it ends in ERROR_EXPANDING with no filename or id.
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four IDs must be supplied: a missing one reads as 0, and getStringArray
					// throws Resources.NotFoundException for 0.
					final int filesArrayResId = intent.getIntExtra(
						EXTRA_FILES_ARRAY_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(
						EXTRA_TITLES_ARRAY_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));
					// This exits before an expander is created, so onStartCommand has nothing to
					// cancel for this request.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
							if (playlistExpander != null) {
								String[] paths =
									res.getStringArray(filesArrayResId);
								String[] titles =
									res.getStringArray(titlesArrayResId);
								String[] descriptions =
									res.getStringArray(descriptionsArrayResId);
								String[] trackTypes =
									res.getStringArray(trackTypesArrayResId);
								expandedPlaylist = playlistExpander.addTracks(paths, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// As in LOAD, a cancel that arrives during building wins over a built result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent alIntent =
								new Intent(BROADCAST_PLAYLIST_EXPANDED);
							if (alIntent != null) {
								alIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the static means a later SAVE writes the expanded
								// playlist rather than the one that was loaded.
								Podcast11072_PlaylistManager.loadedPlaylist = expandedPlaylist;
								alIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
								broadcastManager.sendBroadcast(alIntent);
							}
						}
						// The save runs in this same call, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getLoadedPlaylist();
				// A null loaded playlist or a missing filename is caught inside savePlaylist and
				// ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy with an earlier intent. stopSelf leads to onDestroy, which cancels again, and the
	 * CANCEL intent is still passed to super and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeInterval) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from when loading began. Example: with a one-day maximum, a
				// timestamp two days old gives 172,800,000 > 86,400,000, so the result is STALE
				// and null; a timestamp in the future gives a negative age and is STALE too.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						final long fileModifiedTime =
								(now - playlistLoader.timestamp);
						if (maxAgeInterval > 0) {
							if ((fileModifiedTime < 0) ||
								(fileModifiedTime > maxAgeInterval)) {
								// The loaded file is older than that maximum age allowed...
								setStatus(PlaylistStatus.STALE);
								return playlist;
							}
						}
						// A Playlist is built, and AudioService told about it, only once the file
						// passes the cancel, failure and age checks.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException subclasses IOException, so it must be caught first to get
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input reports ERROR_SAVING and never creates a loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader from a LOAD, so CANCEL and onDestroy now act on this save's loader;
		// onDestroy skips it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		boolean savedOK = false;
		try {
			playlistLoader.save(this, filename);
			// Only set when save returns without throwing.
			savedOK = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (savedOK) {
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent alIntent =
			new Intent(BROADCAST_PLAYLIST_SAVED);
		alIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(alIntent);
	}

	/**
	 * STATUS carries the current status, so callers call setStatus first; the filename and
	 * playlist id extras are added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent alIntent =
			new Intent(BROADCAST_ERROR);
		alIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			alIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			alIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(alIntent);
	}
}
