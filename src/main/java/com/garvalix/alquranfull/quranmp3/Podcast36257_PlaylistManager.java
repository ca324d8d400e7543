/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, checks its age
 * against a limit and keeps the result in a static field; an expand builds a fuller playlist from
 * four string-array resources and may then save it; a save writes the kept playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static status helpers. Receivers get the playlist
 * itself from getLoadedPlaylist, since only its id travels in the broadcast. A cancel intent is
 * acted on in onStartCommand, ahead of the queue.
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

public class Podcast36257_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The three resource-id extras and EXTRA_TRACK_TYPES_RES_ID name string arrays that the expand
     * action reads. An expand intent must carry all four, because a missing extra reads as 0 and
     * getStringArray fails on an id that does not exist.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Statically keeps track of loaded playlist so it can be retrieved
     */
    private static Playlist loadedPlaylist;

    /**
     * Written through setStatus, which also persists it. broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS, so the status must be set before either of them
     * is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, which is why it is
     * volatile. Nothing resets it, so it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for the current load or save, or the expander for the current expand, so
     * that onDestroy and a cancel intent can reach them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Name used for SharedPreferences.
     */
    private static final String NAME = "com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager";


    //  == CONSTRUCTORS

    public Podcast36257_PlaylistManager() {
        super("Podcast36257_PlaylistManager");
    }


    //  == INTENT HELPER METHODS == /

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast36257_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist. An intent that lacks this
        // extra falls back to one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return i;
    }


    //  == PUBLIC STATIC HELPER METHODS == /

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getPackagePrefix() {
        return NAME + ".";
    }

    /**
     * Reads the status that the running service persisted, so callers without a reference to the
     * service can still see it. A stored name that no longer matches any enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }


    //  == ANDROID LIFECYCLE METHODS == /

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager, to send Intents to local notifications
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If the status is SAVING, the loader holds the playlist being written, so it is left alone. A
     * pending or running load is marked cancelled, and an active expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader if we're saving, otherwise do so.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expand that is already running on the worker thread. The cancel intent is still
        // passed to super and queued, but onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    //  == MAIN METHODS == /

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        /*
         * Load the playlist from file
         */
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding returns
            // true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // A null result comes with a status already set by loadPlaylist: NOT_FOUND, STALE or
            // ERROR_LOADING. If the loader was cancelled or failed, the status stays LOADING.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // The cancel checks come before the null check, so a cancelled load reports
            // CANCELLED_LOADING rather than a not-loaded broadcast.
            if (this.cancelled
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current status tells receivers why no playlist was loaded
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            // Broadcast to local receivers. The playlist itself is held
            // statically so receivers can get it without it being parceled.
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field must be set before the broadcast is sent, because receivers
                // read it through getLoadedPlaylist when they get the intent.
                Podcast36257_PlaylistManager.this.loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        }


        /*
         * Expand the loaded playlist
         */
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion needs a playlist left in the static field by an earlier load; without one
            // it fails with ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = Podcast36257_PlaylistManager.this.loadedPlaylist;

            if (loadedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            Playlist expandedPlaylist = null;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. If saving is asked for, savePlaylist then rejects
            // the null name, sets ERROR_SAVING and broadcasts an error.
            final boolean saveAfterExpanding = (!("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before expansion began stops it here, before any resources are
            // read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The four arrays go to the expander together, so their entries are
                        // expected to line up by index.
                        expandedPlaylist = this.expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even if it returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, because the static
                // field is only replaced with the expanded one on the next lines.
                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast36257_PlaylistManager.this.loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs on the same worker thread, after the expanded broadcast has been
                // sent, and it moves the status from EXPANDED through SAVING to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }

        }


        /*
         * Save the loaded playlist to file (note we do NOT expect
         * the playlist to be parceled!)
         */
        else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the static field holds at this moment. If it is null,
            // savePlaylist reports ERROR_SAVING.
            final Playlist loadedPlaylist = Podcast36257_PlaylistManager.this.loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(loadedPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }


    //  == PRIVATE METHODS == /

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    playlist = null;
                } else {
                    // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000 ms,
                    // which passes a one-day limit. A timestamp later than now gives a negative
                    // age, which counts as stale unless the check is turned off.
                    long age = now - this.loader.timestamp;

                    // Playlist must not be too old (a max age of zero or less disables the check)
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader and stores it in the loader field, which onDestroy leaves alone
     * while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    // SAVED and the saved broadcast follow only if the write returns without an
                    // IOException.
                    this.loader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);

                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Keeps the in-memory status and the persisted status in step, so readStatus in other
     * components agrees with this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Both extras are optional: a filename is added for load and save failures, and a playlist id
     * for expand failures, while the status name is always included.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
