/*
 * Runs playlist jobs one at a time on a background thread: loading a playlist from a file,
 * building an expanded playlist from string-array resources, and saving a playlist to a file. Each
 * job records its progress as a PlaylistStatus, both in a field and in shared preferences, and
 * reports the outcome through local broadcasts. Load and expand replace the static current
 * playlist, which the save job and the static accessors read. Cancel requests are handled on the
 * main thread in onStartCommand. They set flags that the worker checks after a load or expansion
 * returns.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11054_PlaylistManager extends IntentService {
    /**
     * Written only through setStatus, which also stores it in preferences. broadcastError reads
     * it, so callers set the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true. Once a cancel arrives, every later expand on this instance stops
     * early, and every later load reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private static final String ACTION_PREFIX =
            "com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.";
    // name of the shared preferences that hold the status
    static final String CLASS_NAME =
            "com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Extras use this prefix rather than ACTION_PREFIX, so receivers must match these exact
     * strings.
     */
    static final String EXTRA_PREFIX =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";
    static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static public final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static public final String BROADCAST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static public final String BROADCAST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static public final String BROADCAST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static public final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static public final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    static public final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    static public final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. A load or expansion replaces it only when it succeeds and was not
     * cancelled.
     */
    private static Playlist currentPlaylist;

    public Podcast11054_PlaylistManager() {
        super(Podcast11054_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled. Every broadcast method below depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because intents reaching onHandleIntent
            // wait behind the running job, and a cancel there would come too late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Marks the loader cancelled. Once load returns, loadPlaylist sees the
                    // cancellation and skips the freshness check and the AudioService notice.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // means the file is never treated as stale.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // A null or empty filename fails at once. Because the filename is null or empty,
                // the error broadcast carries no usable filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load and wins over its result, so a
                    // playlist loaded in time is discarded and currentPlaylist keeps its old
                    // value.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the playlist partway through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String newId = playlist.id;
                    // All four ids must be supplied. The default 0 names no resource, and
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResId = intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. With the
                    // flag set, the expansion then reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist newPlaylist = null;
                    // Returns before any resources are read, so a cancel that arrived earlier
                    // leaves currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(
                                        filesResId);
                                final String[] titles = res.getStringArray(
                                        titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                newPlaylist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that lands while the arrays are added overrides a built playlist,
                    // and newId still names the original playlist in the error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the local copy taken at the start, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(i);
                        // Saving happens only after the expanded broadcast, so receivers see
                        // EXPANDED first, followed by SAVED or ERROR.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do only on start command
            }
        }
    } // onHandleIntent

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress can finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    } // onDestroy

    /**
     * Writes through a new PlaylistLoader kept in the shared field, so onStartCommand can reach
     * it. A null playlist or a null or empty filename gives ERROR_SAVING without creating a
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader =
                    new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    // Any IOException from save is reported as ERROR_SAVING, and the filename goes
                    // in the broadcast.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    } // savePlaylist

    /**
     * Keeps the field and the stored copy in step. Other components read the stored copy through
     * readStatus without needing a reference to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    } // setStatus

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is up to date before the
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    /**
     * A load built here never counts the file as stale, because a max age of 0 or less bypasses
     * the age check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent result = new Intent(ACTION_LOAD, null,
                context, Podcast11054_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    } // createLoadIntent

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, because an expansion replaces the current playlist just as
        // a load does.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    } // isLoading

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand intent may save once it finishes.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    } // isSaving

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored value always comes from
     * PlaylistStatus.name() in saveStatus, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                CLASS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, so receivers can tell, for example,
        // ERROR_SAVING from CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    } // broadcastError

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    } // broadcastPlaylistSaved

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading starts, so a slow read does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // For example, with the one-day default of 86,400,000 ms and a timestamp
                    // 7,200,000 ms before now, the age is within range and the playlist is FRESH.
                    // A timestamp later than now gives a negative age, which is STALE unless the
                    // max age is 0 or less.
                    long ageMillisecs = now - playlistLoader.timestamp;
                    // nonpositive max age means never stale
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 &&
                            ageMillisecs <= maxAgeMillisecs)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists. A stale or failed load
                        // leaves it unnotified.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    } // loadPlaylist

} // class Podcast11054_PlaylistManager
