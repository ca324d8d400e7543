/*
 * Runs playlist work on a background worker: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, saves it, and cancels work already under way.
 * Callers start it with action intents, and it reports each outcome through in-app local
 * broadcasts. The current playlist lives in a static field, so load and expand replace it and save
 * writes it. Each status change is written to shared preferences, so other components can ask for
 * the state through the static getStatus helpers without binding to the service. Cancel requests
 * are handled in onStartCommand so they reach a loader or expander that is already running.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistExpander;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
*Service that loads, expands, saves and cancels playlist operations
*/

public class Podcast36270_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action and broadcast name below, so senders and receivers have to
     * build their strings from it.
     */
    public static String getActionPrefix() { return "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager."; }
    /**
     * Name of the private preferences file where setStatus keeps the latest status under the key
     * STATUS.
     */
    private static final String PREFERENCES_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager";

    private static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_ACTION_ERROR        = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions, so receivers must read them through
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the status; setStatus keeps it and the persisted value in step, and the
     * error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader and expander are held in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel the ones the worker thread is running; volatile makes those writes
     * visible across threads.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of this service and by the static accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast36270_PlaylistManager() {
        super("Podcast36270_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context ctx, final String fileName) {
        Intent mgrIntent = new Intent(ACTION_LOAD, null, ctx, Podcast36270_PlaylistManager.class);
        mgrIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept any file timestamp; an intent without this
        // extra falls back to the 24-hour default in onHandleIntent.
        mgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); //0 disables the age check
        return mgrIntent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh enough; otherwise it returns null. A cancelled or failed load leaves the status the
     * caller set, LOADING. For example, with maxAgeMillis 86,400,000 and a saved timestamp 5,000
     * ms before the start time, age is 5,000, so the result is FRESH. A timestamp later than the
     * start time gives a negative age, which is treated as STALE.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long beginTimestamp = System.currentTimeMillis();
                // Blocks the worker thread; a CANCEL delivered meanwhile marks the loader
                // cancelled, which the check below then sees.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = beginTimestamp - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts that it loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException eFN) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status and not the field, so they report the last value any
     * instance wrote.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when nothing was persisted yet; the stored string always comes from name()
     * in persistStatus, so valueOf gets a matching constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences persistedSettings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((persistedSettings != null) && persistedSettings.contains("STATUS")) {
            retStatus = PlaylistStatus.valueOf(persistedSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    private void persistStatus(final String keyName, final PlaylistStatus currentStatus) {
        SharedPreferences persistedSettings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (persistedSettings != null) {
            SharedPreferences.Editor editor = persistedSettings.edit();
            if (editor != null) {
                editor.putString(keyName, currentStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus currentStatus) {
        this.status = currentStatus;
        persistStatus("STATUS", this.status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process, so receivers must
        // register through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not cut off; a running
        // expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(final String playlistID, final String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ACTION_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the loader reported failure without throwing.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistExpanded(final String playlistID) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ACTION_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    /**
     * Either identifier may be unknown, such as the file name during an expand; null values are
     * simply left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Needs a non-null playlist and a non-empty file name; a missing input or an IOException ends
     * in ERROR_SAVING plus an error broadcast. The loader is wrapped around the playlist and kept
     * in the field, so onDestroy sees SAVING and does not cancel it.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
                // day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 *24);
                Playlist playlist = null;
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancellation wins over a result: even a playlist that loaded is dropped
                    // when any of the three cancel signals is set.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastPlaylistLoaded(playlist.id, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared static, so a setCurrentPlaylist call from elsewhere
                // cannot swap the playlist in the middle of expanding.
                Playlist frozenPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistID = (frozenPlaylist != null) ? frozenPlaylist.id : null;
                boolean saveAfterExpanding = false;
                if (null == frozenPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // A missing resource extra leaves 0, and getStringArray(0) below throws
                    // Resources.NotFoundException, which this method does not catch.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Resources resources = getResources();
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag, and the file name must not be the
                    // empty string; a null name passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, frozenPlaylist.id);
                        return;
                    } else if ((frozenPlaylist != null) && (resources != null)) {
                        // The expander starts from the snapshot's id and title, and build returns
                        // a new playlist that holds the tracks added from the four parallel
                        // arrays.
                        expander = new PlaylistExpander(frozenPlaylist.id, frozenPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks is seen here, after the expansion, and
                // takes priority over a built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the snapshot from before the expansion; the expanded
                    // playlist replaces currentPlaylist only afterwards.
                    AudioService.onPlaylistExpanded(frozenPlaylist);
                    if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastPlaylistExpanded(playlist.id);
                    }
                    if (saveAfterExpanding) {
                        // The save runs within this same intent, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point, which may have been replaced
                // by a load or expand queued ahead of this intent.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy once the service stops, which cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

}
