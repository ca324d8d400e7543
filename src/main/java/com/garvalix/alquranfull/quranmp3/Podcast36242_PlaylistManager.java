/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * result through local broadcasts. Progress is kept twice: in the volatile `status` field, and as
 * an enum name in SharedPreferences. The static query methods read the SharedPreferences copy, so
 * they work from any context, even when the service is not running. The current playlist lives in
 * the static `loadedPlaylist`: LOAD and EXPAND fill it, and EXPAND and SAVE read it. A CANCEL
 * intent is handled in `onStartCommand` on the main thread, where it sets flags that the worker
 * checks after loading or expanding.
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

public class Podcast36242_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while `onStartCommand` and `onDestroy` read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so every later LOAD or EXPAND in
	 * this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a single service instance; the next EXPAND or SAVE works on whatever
	 * playlist was last loaded or expanded.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	public Podcast36242_PlaylistManager() {
		super("Podcast36242_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check in `loadPlaylist`. A LOAD intent without
	 * this extra falls back to 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast36242_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. In that last case no status is set here, so it stays LOADING. Example:
	 * maxAge 86400000 and a timestamp 90000000 ms old give age > maxAge, so the status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			PlaylistStatus newStatus;
			try {
				// Taken before `load`, so the time spent reading does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp is later than now; it is treated as stale
					// too.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before `onHandleIntent` broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Only names written by `saveStatus` are stored, so `valueOf` can map them back to the enum.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts here and in `isSavingOrExpanding`.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoad = false;
		PlaylistStatus stat = getStatus(context);
		if (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING) isLoad = true;
		return isLoad;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSave = false;
		PlaylistStatus stat = getStatus(context);
		if (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING) isSave = true;
		return isSave;
	}
	
	/**
	 * A null playlist or an empty filename fails at once with ERROR_SAVING. The error broadcast
	 * may then carry no filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		PlaylistStatus newStatus = PlaylistStatus.SAVING;
		setStatus(newStatus);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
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
	 * The field and the stored copy must change together: broadcasts embed the field, while the
	 * static queries read the stored copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// `commit` writes synchronously, so `getStatus` sees the new value as soon as
				// `setStatus` returns.
				editor.commit();
			}
		}
	}
    
    /**
     * The status extra comes from the current field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(getActionPrefix() + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	boolean isExpand = false;
    	PlaylistStatus stat = getStatus(context);
    	if (stat == PlaylistStatus.EXPANDING) isExpand = true;
    	return isExpand;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load is cancelled by writing the loader's state
		// directly.
		if (status != PlaylistStatus.SAVING && null != loader) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		String actionPrefix = getActionPrefix();
		String action = intent.getAction();
		
		if ((actionPrefix + "action.LOAD").equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.LOADING;
			setStatus(newStatus);
			String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			// With no extra the default is one day. `createLoadIntent` passes 0 to accept any age.
			long maxAgeMillis = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first and overrides a successfully loaded playlist.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				newStatus = PlaylistStatus.CANCELLED_LOADING;
				setStatus(newStatus);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader failed without throwing.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ((actionPrefix + "action.EXPAND").equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
			setStatus(newStatus);
			
			// EXPAND needs a playlist from an earlier LOAD or expansion; without one it fails with
			// ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				newStatus = PlaylistStatus.ERROR_EXPANDING;
				setStatus(newStatus);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename passes this test, and
			// `savePlaylist` then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist exPlaylist = null;
			if (cancelled) {
				newStatus = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(newStatus);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Context context = this;
				Resources res = context.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// The four arrays are used as parallel lists: they are passed together to
						// `addTracks` and built into one new playlist.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.link = playlist.link;
						exPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					
				}
			}
			
			// Cancellation during expansion takes precedence over a built result.
			if (expander != null && expander.isCancelled()) {
				newStatus = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(newStatus);
				broadcastError(null, playlistId);
			} else if (exPlaylist != null) {
				newStatus = PlaylistStatus.EXPANDED;
				setStatus(newStatus);
				AudioService.onPlaylistExpanded(playlist);
				// This broadcast also replaces `loadedPlaylist` with the expanded playlist, so a
				// later SAVE writes the expanded version.
				broadcastPlaylistExpanded(exPlaylist);
				if (saveAfterExpanding) {
					// Saving runs in the same handler call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(exPlaylist, filename);
				}
			} else {
				newStatus = PlaylistStatus.ERROR_EXPANDING;
				setStatus(newStatus);
				broadcastError(null, playlistId);
			}
		} else if ((actionPrefix + "action.SAVE").equals(action)) {
			PlaylistStatus newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			// SAVE always writes the shared static playlist; the intent supplies only the
			// filename.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		// CANCEL is handled in onStartCommand
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			String actionPrefix = getActionPrefix();
			if ((actionPrefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null == playlist) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before listeners are told, so a receiver calling
		// `getLoadedPlaylist` sees the new one.
		loadedPlaylist = playlist;
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null == playlist) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ordering as for expansion: `loadedPlaylist` is updated before the broadcast goes
		// out.
		loadedPlaylist = playlist;
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status so receivers can tell a stale file from a missing or unreadable
	 * one.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
}
