/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is written to a private
 * SharedPreferences file, so the static helpers such as readStatus and isLoading can query
 * progress from any context. A playlist that is loaded or expanded is kept in a static field, and
 * expand and save both work on that stored playlist, so a load or setCurrentPlaylist must come
 * before them. Cancel requests are handled in onStartCommand, which sets flags that the worker
 * checks after its long steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast11063_PlaylistManager extends IntentService {
	private static final String actionPrefix = "com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String extraPrefix = "com.garvalix.alquranfull.quranmp3.PlaylistManager.";

	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS", EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives this service instance and is shared with callers. It is set after a
	 * successful load or expand, or through setCurrentPlaylist, and it is read by the expand and
	 * save actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this, and nothing shown clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Podcast11063_PlaylistManager() {
		super("Podcast11063_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
	 * when the max age is above 0. A load intent without this extra gets the default of 86400000
	 * ms (24 hours) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
	 * unreadable. A cancel or failure leaves the status unchanged, so it stays LOADING from the
	 * caller.
	 */
	private Playlist loadPlaylist(String absoluteFilename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The current time is taken before the load, so the time spent loading does not count
			// toward the file's age.
			long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this, absoluteFilename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return null;
			}
			long ageMillisecs = nowMillisecs - playlistFile.timestamp;
			// Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age is over
			// the limit, so the status becomes STALE. A timestamp in the future gives a negative
			// age and is also treated as stale.
			if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file and "STATUS" key that saveStatus writes, and falls back to
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise it sets ERROR_SAVING and sends
	 * an error broadcast, which leaves out a null filename.
	 */
	private void savePlaylist(Playlist playlist, String absoluteFilename) {
		if (playlist == null || absoluteFilename == null || "".equals(absoluteFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(absoluteFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, absoluteFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(absoluteFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(absoluteFilename, null);
		}
	}

	/**
	 * The field is updated first, then the value is written with commit, so a later readStatus
	 * from another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localBroadcastIntent = new Intent();
		localBroadcastIntent.setAction(Podcast11063_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastIntent.putExtra(Podcast11063_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localBroadcastIntent);
	}

	/**
	 * commit writes the value synchronously on the calling thread, which here is the worker
	 * thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11063.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when they are non-null. The status extra comes from
	 * the current field, so callers set the status before they call this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localBroadcastIntent = new Intent();
		localBroadcastIntent.setAction(BROADCAST_ERROR);
		localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localBroadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, since an expand may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled unless a save is in progress, so a running save is not
		// cut short. The expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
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
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel takes precedence over the result: even a playlist that loaded is
				// reported as CANCELLED_LOADING.
				if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Broadcast the result, if possible
					if (null != playlist) {
						Intent localBroadcastIntent = new Intent();
						localBroadcastIntent.setAction(Podcast11063_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						localBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localBroadcastIntent);
					}
				} else {
					// Notify the caller that the playlist is not loaded
					Intent localBroadcastIntent = new Intent();
					localBroadcastIntent.setAction(Podcast11063_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
					// loader reported failure without setting a status.
					localBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					localBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localBroadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expand works only on a playlist already held, for example one stored by an
				// earlier load.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the filename is not "". A null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					// Expand the playlist
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the base playlist's id and title and copies its
						// metadata. The four resource arrays are passed together as parallel lists
						// of track fields.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
							playlistExpander.description = basePlaylist.description;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.link = basePlaylist.link;

							playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					} else {
						playlist = null;
					}
				}
				// As with load, a cancelled expander wins over any built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the base playlist, before the expanded
					// broadcast goes out.
					AudioService.onPlaylistExpanded(basePlaylist);
					// Broadcast the result, if possible
					if (null != playlist) {
						Intent localBroadcastIntent = new Intent();
						localBroadcastIntent.setAction(Podcast11063_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting. The save runs afterwards, so
						// receivers get EXPANDED first and then PLAYLIST_SAVED or an error.
						currentPlaylist = playlist;
						localBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localBroadcastIntent);

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Notify the caller that there was no expansion
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds, and savePlaylist sets SAVING again. With
				// no stored playlist the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing; the start command has taken care of the request
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the request arrives, so a cancel takes effect at
		// once instead of waiting behind queued work. The intent is still passed to super, so
		// onHandleIntent later receives ACTION_CANCEL and does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
