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
 * IntentService that loads, expands and saves the current playlist on one worker thread. Results
 * go out as local broadcasts, and each status step is also saved to shared preferences so other
 * components can read it through readStatus.
 */
public class Podcast11071_PlaylistManager extends IntentService {
	/**
	 * This is static so the playlist outlives a single service instance. It is set only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * This is written by onStartCommand on the main thread and read on the worker thread, hence
	 * volatile. It stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are volatile because onStartCommand and onDestroy cancel these tasks from the main
	 * thread while onHandleIntent runs them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Without the MAX_AGE extra, onHandleIntent applies a one-day default. Passing 0 here loads
	 * the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.LOAD", null,
				context, Podcast11071_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the age check
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * @return The playlist read from the given file, or <code>null</code> if the load is
	 * canceled, the file is too old or the load fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the file age is measured from when loading
				// began.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long fileAge = currentTime - playlistLoader.timestamp;
					// The age limit applies only when maxAgeMillis > 0. A negative age means the
					// file is dated in the future, and it also counts as stale. Example: with a
					// limit of 86,400,000 and a file modified 25 hours earlier, fileAge is
					// 90,000,000, so the result is STALE and null is returned.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file gives NOT_FOUND and other I/O errors give ERROR_LOADING. In both
				// cases null is returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last status saved in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Without prefs or a stored key the result is UNKNOWN. The stored string must name a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public Podcast11071_PlaylistManager() {
		super("Podcast11071_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty file name, or an I/O error all end in ERROR_SAVING plus
		// an ERROR broadcast. Only a successful save returns early, after PLAYLIST_SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving task goes into playlistLoader, which onDestroy leaves running while the
			// status is SAVING.
			if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every change is committed to preferences synchronously, so readStatus sees it as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_SAVED");		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the field, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any background task which is still running, except for saving the playlist
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	/**
	 * Handles one of the following actions:
	 * 
	 * - action.LOAD: loads a playlist from the file given by the FILENAME extra. The possible
	 * results are either:
	 * 
	 * 1) File does not exist, is too old or cannot be read: broadcast PLAYLIST_NOT_LOADED.
	 * 
	 * 2) Playlist read and parsed successfully: 1) store a reference to the new Playlist
	 * object, see getCurrentPlaylist(); and 2) broadcast PLAYLIST_LOADED.
	 * 
	 * 3) No file name given or load canceled: broadcast ERROR.
	 * 
	 * - action.EXPAND: expands the current playlist (read with action.LOAD) using the string
	 * array resources given by the FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
	 * TRACK_TYPES_RES_ID extras. If the SAVE_AFTER_EXPANDING extra is set and the FILENAME extra
	 * is not empty, the expanded playlist is then saved to that file. The possible results are
	 * either:
	 * 
	 * 1) No current playlist, expansion canceled or error expanding playlist: broadcast ERROR.
	 * 
	 * 2) Expansion successful: 1) store a reference to the new Playlist object, see
	 * getCurrentPlaylist(); and 2) broadcast PLAYLIST_EXPANDED.
	 * 
	 * - action.SAVE: saves the current playlist to the file given by the FILENAME extra. The
	 * possible results are either:
	 * 
	 * 1) Write error: broadcast ERROR.
	 * 
	 * 2) Success: broadcast PLAYLIST_SAVED.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			// day.
			final long maxAgeMillis = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000L));
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over the result: even a loaded playlist is discarded and
				// reported as CANCELLED_LOADING. The expander checked here is whatever the last
				// EXPAND left in the field.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Success loading playlist from file
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// File does not exist, is too old or cannot be read
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries whatever status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				// The file name is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist
			final Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0 when its extra is absent. getStringArray(0)
				// throws Resources.NotFoundException, which is not caught here, so all four extras
				// are required.
				final int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							// Read the string arrays from the resources
							final String[] strFiles = resources.getStringArray(filesResId);
							final String[] strTitles = resources.getStringArray(titlesResId);
							final String[] strDescriptions =
								resources.getStringArray(descriptionsResId);
							final String[] strTrackTypes =
								resources.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.link = sourcePlaylist.link;
							expandedPlaylist = playlistExpander.addTracks(strFiles, strTitles, strDescriptions,
									strTrackTypes).build();
						}
					}
				}
				
				// Cancellation is checked before the result, so a cancelled expansion is never
				// stored even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Task was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Success expanding playlist
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives sourcePlaylist, the playlist as it was before expansion, and this
					// happens before expandedPlaylist becomes current.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast on the same worker thread and moves
					// the status on to SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No current playlist available
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist is current. With none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME"));
		} else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.CANCEL".equals(action));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent takes queued intents
		// one at a time and would reach it only after the running task ends.
		if (intent != null && "com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Cancel any background task which is still running
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// onDestroy follows and cancels any task still pending or running.
			stopSelf();
		}
		// The CANCEL intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
