/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through app-local broadcasts. It also records a PlaylistStatus in private
 * SharedPreferences, which readStatus and the isLoading, isSaving and isExpanding helpers read.
 * LOAD reads a file through Playlist.PlaylistLoader and accepts it only if it is young enough.
 * EXPAND rebuilds the static currentPlaylist with tracks from string-array resources through
 * Playlist.PlaylistExpander and can then save it. SAVE writes currentPlaylist. EXPAND and SAVE
 * report an error while currentPlaylist is null, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Podcast11065_PlaylistManager extends IntentService {

    // Actions and broadcasts use this prefix; extras use EXTRA_PREFIX.
    private static final String PREFIX       = "com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.garvalix.alquranfull.quranmp3.PlaylistManager";

    public static final String ACTION_LOAD   = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE   = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    public static final String BCAST_LOADED     = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BCAST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_EXPANDED   = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_SAVED      = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR      = PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME          = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS            = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";


    /**
     * Assigned in onCreate; every broadcast method dereferences it, so broadcasts stay within this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * that onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy it into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and cleared nowhere here, so it stays true for the rest of this
     * instance's life and later LOAD or EXPAND intents report a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances and is shared with callers through the getter and
     * setter; successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so an existing file is accepted
     * however old it is; without this extra, onHandleIntent would default to one day.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Podcast11065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast11065_PlaylistManager() {
        super("Podcast11065_PlaylistManager");
    }

    /**
     * Reads the same preferences file and key that saveStatus writes; a missing key gives UNKNOWN,
     * and Enum.valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(Context wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only on the FRESH path; stale, missing, unreadable, cancelled or failed
     * loads return null. After a cancel or silent failure the status stays as the caller left it,
     * for example LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored playlist at the start of this load; for example, saved two
                    // hours earlier gives 7200000, within the 86400000 default, so it is FRESH.
                    long timeUsed = timeBeforeLoading - loader.timestamp;
                    // A positive max age rejects playlists older than it
                    if ((maxAgeMillisecs <= 0) || (timeUsed >= 0 && timeUsed <= maxAgeMillisecs)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends BCAST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, so onStartCommand's cancel
            // targets this save; onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the in-memory field and the persisted copy in step, so both broadcasts and the static
     * readers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast11065_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made once setStatus has returned sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id extras are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; the framework calls onCreate before delivering intents to
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish, but a pending or running load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are treated as stale.
                final long maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so it overrides even a successful
                    // load and its FRESH status.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // midway through expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0, which is not a valid resource,
                    // so getStringArray would throw Resources.NotFoundException unless every id is
                    // supplied.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving may still be requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while the arrays are being added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // The four arrays are passed as parallel lists of track fields;
                                // build returns the expanded playlist.
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist object held in the
                        // local, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(bcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING and
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
