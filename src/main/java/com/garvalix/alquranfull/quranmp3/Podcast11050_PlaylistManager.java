/*
 * An IntentService that loads a saved playlist from storage, extends the current playlist with
 * tracks read from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. Requests arrive as intents carrying the ACTION_ strings below, and onHandleIntent
 * runs them one at a time on the worker thread. onStartCommand sees cancel requests on the main
 * thread, so it can flag the running loader or expander partway through an operation. Results are
 * shared through the static currentPlaylist, and every status change is written to private shared
 * preferences, which activities poll through readStatus and the is* helpers. Expand and save both
 * act on currentPlaylist, so a successful load or a setPlaylist call has to come first.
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
public class Podcast11050_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string in this class begins with this prefix, while the EXTRA_
     * keys use a different one.
     */
    public static String getActionPrefix() { return "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager."; }

    // Action parameters.
    private static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in the load branch; when it is absent the age limit defaults to one day, and
     * zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This key and the next three carry resource ids of string arrays; the expand branch reads all
     * four with getStringArray, so a caller must supply every one.
     */
    private static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string, so no save is attempted in that case.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.SAVE";
    /**
     * Only onStartCommand acts on this action; when the queued copy later reaches onHandleIntent,
     * it does nothing.
     */
    private static final String ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.CANCEL";

    // Broadcasting channels.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without being cancelled; it carries the status
     * name so receivers can tell stale from missing.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.ERROR";

    // Data for return the results of an operation.
    private static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    final private static String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    // Constants.
    private static final long oneDayInMillis = (((1 * 60) * 60) * 24) * 1000;

    /**
     * Status of the service and operations. Used to get the operations that can and can't be
     * performed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist. Once loaded or expanded here, it can be read by activities using
     * {@link #getPlaylist()}. */
    private static Playlist currentPlaylist;

    /** The playlist loader. Used if loading is interrupted, so it can be cancelled. */
    private volatile Playlist.PlaylistLoader store;

    /** The playlist expander. Used if expanding is interrupted, so it can be cancelled. */
    private volatile Playlist.PlaylistExpander expander;

    /** Local broadcast manager, for sending events to activities within the app. */
    private LocalBroadcastManager broadcastManager;

    /** Set when a cancel request has been received. */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Podcast11050_PlaylistManager() {
        super("Podcast11050_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist saved as filename, whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist skip its staleness test, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before any intent is handled; every broadcast in this class
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also puts its loader in store, so the SAVING check keeps destruction from
        // flagging a save that is still being written.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            // Load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayInMillis);
                // A null or empty filename sets ERROR_LOADING and sends an error broadcast,
                // passing the filename through as it is.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result: it is reported if the
                    // service-wide flag is set or if either the loader or any expander still held
                    // in the field was flagged.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // currentPlaylist is assigned before the broadcast goes out, so
                            // receivers can read it through getPlaylist; the FRESH status was
                            // already set in loadPlaylist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader reported failure without
                        // throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once, so the whole expansion works on one playlist even if
                // setPlaylist replaces the static meanwhile.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test and is rejected later by
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion began returns at once with
                    // CANCELLED_EXPANDING and builds nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The new expander keeps the source id and title, and the next lines
                            // copy the rest of the source metadata onto it before the tracks are
                            // added.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = source.author;
                                expander.link = source.link;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                // The four arrays are handed to addTracks together, and build
                                // produces the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before the result, so a playlist
                    // built while a cancel was arriving is discarded.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    // Expand.
                    else if (playlist != null) {
                        // Expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(source);
                        // The expanded playlist replaces currentPlaylist before the broadcast;
                        // AudioService was just notified with the source playlist, not the
                        // expanded one.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save after expanding.
                        if (saveAfterExpanding) {
                            // This moves status on through SAVING to SAVED or ERROR_SAVING, each
                            // with its own broadcast, after the EXPANDED broadcast has already
                            // gone out.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set, so there is no playlist to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers the case
                // where its argument checks fail at once.
                setStatus(PlaylistStatus.SAVING);
                final Playlist source = currentPlaylist;
                final String target = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty or missing filename ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(source, target);
            }
            // Cancel.
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancel status is handled separately.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is what lets a cancel
        // reach an operation that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancelled.
                cancelled = true;
                // Cancel a loader or expander if it is running.
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist.
     * @param filename used to store the playlist in persistent storage
     * @param maxAgeMilliSecs the maximum age in milliseconds of the saved playlist; zero or
     * less accepts a saved playlist of any age
     * @return the loaded playlist, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist output = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can flag it while
        // load is still running.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Load the Playlist from persistent storage.
                final long timeNow = System.currentTimeMillis();
                // May throw FileNotFoundException, which is caught below ahead of the broader
                // IOException because it is a subclass of it.
                store.load(this, filename);
                // A cancelled or failed load returns null without changing the status; the caller
                // decides what to report.
                if (store.isCancelled() || store.hasFailed()) {
                    // Cancelled.
                    return null;
                }
                // The age is measured from a time taken before the load. With the one-day limit of
                // 86,400,000 ms, a playlist saved 25 hours earlier has an age of 90,000,000 ms and
                // is STALE. A timestamp in the future gives a negative age, which also counts as
                // stale.
                final long playlistAgeMillis = timeNow - store.timestamp;
                if (maxAgeMilliSecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMilliSecs)) {
                    // Stale.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Not stale.
                    output = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(output);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return output;
    }

    /**
     * Reset status to indicate that it should indicate it is busy writing the current
     * playlist and then write that playlist in persistent storage with filename.
     * @param source the Playlist to save
     * @param filename the filename to save it as
     */
    private void savePlaylist(final Playlist source, final String filename) {
        // A null source, or a null or empty filename, falls through to the error tail.
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces store, which is why onDestroy checks for SAVING before flagging the
            // loader.
            store = new Playlist.PlaylistLoader(source);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here keeps the success path out of the error tail below.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid arguments or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and also writes it to the shared preferences so that status can be
     * retrieved by activities.
     * @param status the new status of the service
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the status names in broadcasts, while the preference entry is what
        // activities read.
        this.status = status;
        // Write status so it can be retrieved when needed.
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        // The preference file name must match the one in readStatus. commit writes synchronously,
        // so a reader on another thread sees the new value once this returns.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; stored values come only from
     * writeStatus, so valueOf receives a real constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends a playlist saved notification to inform the world that the playlist
     * was saved.
     */
    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The included status is the service field, which callers set just before sending the
        // error.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Gets the playlist loaded by the service. Use this method to retrieve the results
     * of the service, since it is not returned in the Intent.
     * @return the currently loaded playlist, which has been requested by Intent
     */
    static Playlist getPlaylist() {
        // Being static, the playlist is shared by every instance of the service and stays
        // available after the service is destroyed, as long as the process lives.
        return currentPlaylist;
    }

    /**
     * Expanding is counted as loading here as well.
     */
    static boolean isLoading(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper activity) {
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }

    /**
     * Loading does not count as busy; only saving and expanding do.
     */
    static boolean isBusy(final ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets a caller supply the playlist that a later expand or save acts on, without going through
     * a load first.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

}
