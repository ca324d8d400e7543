/*
 * Runs playlist loading, expansion and saving one intent at a time on a worker thread, and reports
 * each result through local broadcasts. A load reads a file through Playlist.PlaylistLoader, may
 * reject it as stale, and publishes it into the static currentPlaylist. An expand builds a new
 * playlist from four string-array resources and can chain straight into a save. Every step records
 * a PlaylistStatus both in a field and in shared preferences, so static helpers can check progress
 * from any Context. A CANCEL intent is caught in onStartCommand on the main thread, flags the
 * active loader and expander, and stops the service.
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
public class Podcast11060_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and static callers. It is replaced after a successful load or
     * expand, and it is the input that expand and save work on.
     */
    private static Playlist currentPlaylist;

    /**
     * onHandleIntent dispatches on these actions. CANCEL is handled in onStartCommand instead, so
     * it takes effect without waiting behind queued work.
     */
    private static final String ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this app's process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public static final String EXTRA_FILENAME =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";

    // a Playlist is stale if it is more than this much older than the current
    // time
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the shared preferences file whose single STATUS key mirrors the status field.
     */
    private static final String STATUS_FILENAME =
            "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager";

    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Podcast11060_PlaylistManager() {
        super("Podcast11060_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast11060_PlaylistManager.class);
        // createLoadIntent sets this max age to 0, so loads started through it never come back
        // STALE.
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist only when the load finished, was not cancelled and passed the
     * age check. In every other case it returns null, and the status it set tells onHandleIntent
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // bail if canceled or failed
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long loadedAgeMillis = now - loader.timestamp;

                    // Take the default maxAgeMillis of 86400000. A file stamped 90000000 ms before
                    // now is older than that, so it becomes STALE. A timestamp after now gives a
                    // negative age and is also treated as stale.
                    if (maxAgeMillis > 0 &&
                            (loadedAgeMillis < 0 ||
                                    loadedAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers of the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service. It
     * returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            // shared preference values are the same as
            // PlaylistStatus names
            if (statusPrefs.contains(SHARED_PREF_KEY_STATUS)) {
                String statusName =
                        statusPrefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string must match a PlaylistStatus constant name. writeStatus always
                // stores name(), so each value written here reads back as the same constant.
                retVal = PlaylistStatus.valueOf(statusName);
            }
        }

        return retVal;
    }

    /**
     * The action and broadcast names start with this prefix. The EXTRA_ names use a different
     * prefix.
     */
    public static String getPackagePrefix() {
        return "com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Wraps the playlist in a PlaylistLoader so that a CANCEL setting loader.state can also reach
     * a save. On success it sends a saved broadcast; otherwise it sends an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write threw
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers must call this before broadcastError, because that method copies the status field
     * into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the calling worker thread. The readStatus helpers therefore
     * see the new value once this returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs =
                getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                // enum names and shared preference values
                // are the same
                statusPrefsEditor.putString(key, status.name());
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Null filename or playlistId arguments are left out of the intent instead of being sent as
     * null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Judged only from the persisted status, which keeps its last value until the next setStatus.
     * If the process dies mid-expand, EXPANDING is still reported.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            retVal = true;
        }

        return retVal;

    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            retVal = true;
        }

        return retVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            retVal = true;
        }

        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper relies on this field. The framework calls onCreate before any
        // onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding returns true for the whole load, including
                // the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra use a one-day limit. A value of 0 or less turns the
                // staleness check off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null &&
                        !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);

                    // Checks every cancel path: the CANCEL flag, a loader marked cancelled by
                    // onStartCommand or onDestroy, and an expander left cancelled from an earlier
                    // expand.
                    if (!cancelled &&
                            (loader == null ||
                                    !loader.isCancelled()) &&
                            (expander == null ||
                                    !expander.isCancelled())) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(pl);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is one of STALE, NOT_FOUND or ERROR_LOADING, or the
                            // status left by a loader that failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = getCurrentPlaylist();
                String playlistId = null;
                Playlist plExpanded = null;

                if (pl != null) {
                    playlistId = pl.id;

                    // An ID left out defaults to 0. Resources.getStringArray throws
                    // NotFoundException for that, so callers must supply all four array IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // Saving is allowed only when the filename is not empty. A missing filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        savePlaylistAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Lets a CANCEL that arrived earlier stop the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original's id and title, so the
                            // expanded broadcast carries the same playlist ID.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // carry the playlist's properties over to the expanded playlist
                                expander.author = pl.author;
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                plExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // onStartCommand or onDestroy can cancel the expander while addTracks or build
                    // runs. That case is reported as CANCELLED_EXPANDING even when a playlist was
                    // built.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (plExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(pl);

                        if (plExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast is sent, so a
                            // save that follows writes the expanded version.
                            setCurrentPlaylist(plExpanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                        // persisted status moves on from EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(plExpanded, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist from an earlier load or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when the inputs turn out invalid. savePlaylist then replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread and is not queued, so it can flag a loader or expander
            // that onHandleIntent is running now.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // stop any load or save in progress
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels any pending or running
                // work again.
                stopSelf();
            }
        }

        // The intent still goes to super, which queues it for onHandleIntent. No branch there
        // matches CANCEL, so it does nothing if it is handled.
        return super.onStartCommand(intent, flags,
                startId);
    }
}
