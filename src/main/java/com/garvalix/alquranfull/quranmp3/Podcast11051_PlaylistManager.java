/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each
 * step's status in private shared preferences and reports every outcome as a local broadcast.
 * Callers send intents with the LOAD, EXPAND, SAVE or CANCEL action. onStartCommand handles CANCEL
 * on the main thread by flagging the loader and expander, while onHandleIntent runs the other
 * actions one at a time. A successful load or expand stores its result in the static current
 * playlist, which EXPAND and SAVE then read, so one must be set first. The static status queries
 * read back the persisted status, so other components can check progress without binding.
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

public class Podcast11051_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager.";
	
	/**
	 * Preferences file holding the single "STATUS" key, written by setStatus and read by the
	 * static status queries.
	 */
	private static final String PREFERENCES_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";		
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	// 0 = any age
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Only one Playlist is managed (and available statically) at a time, either loaded or expanded.
	private static Playlist currentPlaylist = null;
	
	/**
	 * The in-memory copy of the persisted status, which the send methods put into broadcasts and
	 * onDestroy uses to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, in onStartCommand, so later LOAD or EXPAND intents handled by this
	 * same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	public Podcast11051_PlaylistManager() {
		super("Podcast11051_PlaylistManager");	// Name the worker thread
	}

	
	/*	Private/local instance methods
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The clock is read before loading, and the age is measured against the loader's
		// timestamp. For example, with maxAge 86400000 and a file written 90000000 ms earlier, the
		// age exceeds the limit and the result is STALE with null. A future timestamp gives a
		// negative age, which is also rejected unless maxAge is 0 or less. If the loader is
		// cancelled or fails, the status is left at LOADING and null is returned.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long utcMillisecNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = utcMillisecNow - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the load here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {	// Playlist file found but it's too old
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

	/*	Static methods	
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static state shared by every service instance. The send methods write it from the worker
		// thread.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*	Status queries, read from the shared preferences
	 */	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading, and isSaving counts it too, because an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*	Static factory methods. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11051_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age, overriding the 24-hour default that
		// onHandleIntent applies when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	
	/*	Base service lifecycle overrides
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method relies on this instance, so broadcasts only work after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Politely make sure the loader and expander, if any, stop
		if (status != PlaylistStatus.SAVING) {	// a save in progress is not cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is. Only the loader is spared while
		// saving.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent returns without touching the persisted status.
		if (intent == null) {
			return;
		}
		
		Playlist playlist = null;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so an empty or missing name
			// goes LOADING, then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins even when a playlist came back: the current playlist is not
				// replaced, although AudioService was already notified inside loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null) {
					sendPlaylistLoaded(filename, playlist);
				} else {
					// Covers the stale, not-found, I/O error and failed-loader cases alike;
					// receivers tell them apart by the status extra.
					sendPlaylistNotLoaded(filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist sourcePlaylist = Podcast11051_PlaylistManager.getCurrentPlaylist();
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id; 
				// A missing extra yields 0, which is passed straight to getStringArray below.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it, so the result is
				// ERROR_SAVING after a successful expand.
				boolean shouldSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlistId,sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							playlistExpander.author = sourcePlaylist.author;
							playlist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives during build is reported even if build returned a
				// playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the broadcast and the
						// current playlist get the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						sendPlaylistExpanded(playlist);
						if (shouldSaveAfterExpanding) {
							// The status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}	
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current. A null current playlist ends in ERROR_SAVING with an
			// error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag work
			// already running on the worker thread. The CANCEL intent is still queued by super and
			// later ignored.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;	// Tell the worker thread to stop whatever it was doing
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so the static queries see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The parameter named status is the preferences key, not a status value.
	 */
	private void saveStatus(String status, PlaylistStatus playlistStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(status, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/*	Local broadcast senders
	 */
	private void sendPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);	
	}
	
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the current playlist before broadcasting lets receivers read it through
		// getCurrentPlaylist. The playlist must be non-null here because its id is read.
		Podcast11051_PlaylistManager.setCurrentPlaylist(playlist);	// Make this the current playlist (static singleton data!)
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Podcast11051_PlaylistManager.setCurrentPlaylist(playlist);	// Make this the current playlist (static singleton data!)
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present, while filename and playlist id are added only when
		// known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);	
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, which onDestroy then leaves
	 * uncancelled while the status is SAVING. Success returns early. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
}
