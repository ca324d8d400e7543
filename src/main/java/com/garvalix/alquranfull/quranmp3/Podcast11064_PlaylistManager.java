/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests on the main thread in onStartCommand before they are queued. The
 * working playlist lives in a static field, so a playlist loaded by one service instance is still
 * there for a later expand or save as long as the process lives. Each step is recorded as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static is…/get
 * helpers read from any context. Results go out as local broadcasts. A load, or a call to
 * setLoadedPlaylist, must come before expand or save, since both act on the stored playlist.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11064_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix(), which must stay static because these static initializers call
     * it.
     */
    private static final String LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    private static final String SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";
    private static final String EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    private static final String CANCEL_LOAD =
            getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process see
     * them.
     */
    private static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";
    static final String PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ERROR_LOADING_OR_SAVING =
            BROADCAST_PREFIX + "ERROR";

    // Extras use a prefix without the "Podcast11064" part.
    private static final String EXTRA_PREFIX =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Value in milliseconds. Zero or less turns off the age check, and onHandleIntent uses one day
     * when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() of the status at the time of the broadcast.
     */
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource ids of the string arrays fed to the expander. Each defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that keeps the last status under the key STATUS, so the status outlives the
     * service instance.
     */
    private static final String SHARED_PREFS =
            "com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy reach the running loader
     * through this field to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and read by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate. Every broadcast helper needs it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast11064_PlaylistManager() {
        super("Podcast11064_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
     * accepted whatever its timestamp. The caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context ctx, String filename) {

        Intent intent = new Intent(LOAD_PLAYLIST, null, ctx,
                Podcast11064_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, when the playlist is stale, or when the
     * file is missing or unreadable. It sets STALE, NOT_FOUND or ERROR_LOADING in those cases,
     * except that a cancel or a loader failure leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Age is measured from the moment the load started. Example: with a one-day limit
                // of 86,400,000 ms and a timestamp 90,000,000 ms before timeNow, the age is
                // 90,000,000, which is over the limit, so the status is STALE and null is
                // returned.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                } else {
                    long playlistAge = timeNow - playlistLoader.timestamp;

                    // A positive max age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Reads the status last written by saveStatus, so it works from any component and after the
     * service has stopped. It returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String statusString =
                    sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN
                            .name());
            ret = PlaylistStatus.valueOf(statusString);
        }

        return ret;
    }

    public static String getActionPrefix() {
        return "com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that expand and save act on, without going through a
     * load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast11064_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or an IOException sets ERROR_SAVING and broadcasts the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && (!"".equals(filename))) {

           setStatus(PlaylistStatus.SAVING);

            // The field is replaced here, and onDestroy skips cancelling it while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            // Stays false when save throws, so the error branch below runs.
            boolean savedOK = false;

            try {
                playlistLoader.save(this, filename);
                savedOK = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!savedOK) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory value, which broadcasts and onDestroy use, and the stored copy, which
     * the static helpers read.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status tells receivers which operation failed and how. Filename and id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR_LOADING_OR_SAVING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setLoadedPlaylist has stored a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader, except during a save, so that a save in progress is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService hands over intents one at a time on a single worker thread, so loads, expands
     * and saves never overlap. Only cancellation crosses threads.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, whatever its result. The service flag or a
                    // cancelled loader or expander turns the outcome into CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed without an
                            // exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copies the static field once so the whole expansion works on one playlist.
                Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    // All four resource ids have to be supplied, since each array is looked up
                    // with getStringArray.
                    int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // true. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist == null) {
                        playlist = null;
                    } else {

                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The new playlist keeps the input's id and title, and the next lines
                            // copy its other metadata.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander == null) {
                                playlist = null;
                            } else {
                                String[] files = res
                                        .getStringArray(filesId);
                                String[] titles = res
                                        .getStringArray(titlesId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesId);
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.link = inputPlaylist.link;
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.imageUrl = inputPlaylist.imageUrl;

                                playlist =
                                        playlistExpander
                                                .addTracks(files, titles,
                                                        descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // An expander cancelled during addTracks or build wins over a non-null result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the input playlist, before loadedPlaylist is replaced by the
                        // expanded one.
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored. Null leads to ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_LOAD.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. The cancel intent is still passed to super and later reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_LOAD.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
