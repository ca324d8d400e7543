/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by action intents, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * read the latest status from any ContextWrapper. The static current playlist is shared with other
 * classes: a load or expand sets it, and expand and save read it, so a playlist must be current
 * before either runs. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the running loader or expander; the worker checks those flags once the job returns.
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

public class Podcast16230_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and caller. It is set just before the loaded and expanded
	 * broadcasts, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist;  
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the running job, held so the main thread can mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public static String getPrefix() {
		return "com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works without a running instance.
	 * It returns UNKNOWN when no status was ever written. Values always come from status.name(),
	 * so valueOf can parse them.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public Podcast16230_PlaylistManager() {
		super("Podcast16230_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while saving, so an in-progress save is not flagged as cancelled. The
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// always passes 0, which loadPlaylist treats as no age limit.
				final long maxAgeMiliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMiliSecs);
					// This is checked after the load returns, so a cancel that arrives mid-load
					// discards even a successfully loaded playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist != null) {
							sendPlaylistLoaded(playlist, filename);
						} else {
							sendPlaylistNotLoaded(filename);
						}
					}
					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist inPlaylist = null;
				Playlist outPlaylist = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String filename = null;
				boolean save = false;
				// With no current playlist, everything below is skipped and the job ends as
				// ERROR_EXPANDING with a null playlist id.
				inPlaylist = getCurrentPlaylist();
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID ,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name counts as no file and disables saving. A missing extra leaves
					// filename null but still reads the save flag, and savePlaylist then rejects
					// the null name with ERROR_SAVING.
					if ("".equals(filename)) {
						filename = null;
					} else {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the input playlist's id, title and
							// metadata, then appends tracks taken from four resource string
							// arrays, read in parallel.
							playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								playlistExpander.author = inPlaylist.author;								
								playlistExpander.link = inPlaylist.link;
								playlistExpander.description = inPlaylist.description;
								playlistExpander.imageUrl = inPlaylist.imageUrl;								
								outPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();												
							}
						}
					}
				}
				// A cancelled expander wins over a built playlist, so a late cancel still yields
				// CANCELLED_EXPANDING.
				if (inPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (outPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the input playlist. sendPlaylistExpanded then makes
					// the output playlist current before the optional save.
					AudioService.onPlaylistExpanded(inPlaylist);
					sendPlaylistExpanded(outPlaylist);
					if (save) {
						// Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, so the
						// persisted status ends on the save result.
						savePlaylist(outPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
				// filename.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when it is fresh. Age is loadTime minus the loader's timestamp. For
	 * example, with a limit of 86400000 and a timestamp two hours old, the age is 7200000 and the
	 * playlist is FRESH. A timestamp in the future gives a negative age, which counts as STALE
	 * unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMiliSecs) {
		
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load sets no status here, so status stays LOADING and that
				// is the value the not-loaded broadcast carries.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// nothing to return
				} else {
					long actualAgeMiliSecs = loadTime- playlistLoader.timestamp; 
					if (maxAgeMiliSecs <= 0 || (actualAgeMiliSecs >= 0 && actualAgeMiliSecs <= maxAgeMiliSecs)) {
						playlist = playlistLoader.getPlaylist(this);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means a cancel arriving during the save flags this save
			// loader, not the earlier load loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						sendPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						sendError(filename, null);
					}
				}
			}
	}
	
	/**
	 * Updates the in-memory field first, then persists the value under the same "STATUS" key that
	 * getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				
					sharedPreferencesEditor.putString(key, status.name());				
				
				// commit writes synchronously, so getStatus called from another component right
				// after setStatus sees the new value.
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so receivers that call
			// getCurrentPlaylist get the playlist just loaded.
			Podcast16230_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a cancelled load
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast16230_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every error carries the current status. Filename and playlist id are added only when known,
	 * so receivers must handle either being absent.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	private static final String PREFERENCES_NAME = "com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager";

	/**
	 * Action names use the getPrefix prefix, while extras use a different fixed prefix. Senders
	 * and receivers must use these constants rather than building the strings.
	 */
	private static final String ACTION_LOAD  = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	/**
	 * Builds an explicit load intent with a max age of 0, so a saved playlist of any age is
	 * accepted as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
