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

public class Podcast11057_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11057";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFERENCES_FILENAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    // Maximum playlist age used when a load intent doesn't specify one (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared with callers through getCurrentPlaylist()/setCurrentPlaylist() and
     * outlives each service instance within the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reference to a PlaylistLoader, to be able to cancel the loading
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /**
     * Returns an Intent, to be further configured with a Playlist filename,
     * an acceptable age for the cached playlist, etc., to be used in a call
     * to startService().
     *
     * @param context A Context that starts the service
     *
     * @param filename The basename of the file containing the serialized playlist
     *
     * @return The desired Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means "any age" to load(), so intents from here never go stale unless the caller
        // overrides this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Podcast11057_PlaylistManager() {
        super(Podcast11057_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads the playlist from the specified file. If a MaxAge is specified,
     * the file's age is first checked.
     *
     * @param filename The base filename of the serialized playlist
     * @param maxAgeMillis The maximum acceptable age of the file, or zero
     * for "any age"; if a file older than this is found, the
     * playlist status will be STALE and null is returned
     *
     * @return A Playlist object or null
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        boolean shouldLoad = true;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so slow I/O never makes the file look older
                // than it was when the request started.
                long timeNowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation or failure without an exception, null is returned and the status
                // stays LOADING, as set by onHandleIntent().
                if (loader.isCancelled() || loader.hasFailed()) {
                    shouldLoad = false;
                }
                if (shouldLoad) {
                    // Example: maxAge 86400000 and a file written 90000000 ms ago gives STALE and
                    // null. A timestamp in the future gives a negative age, which is also STALE
                    // unless maxAge <= 0.
                    long playlistAgeMillis = timeNowMillis - loader.timestamp;
                    if ((maxAgeMillis <= 0L)
                        || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))
                    ) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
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
        return playlist;
    }

    /**
     * Reads the status of the PlaylistManager without needing an instance of it.
     *
     * @param context A Context that is used to obtain the shared
     * preferences with the relevant data
     *
     * @return The status, as read from shared preferences, or UNKNOWN if none
     * has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS)) {
            String name = prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Sets the static reference to the Playlist to be used.
     *
     * @param playlist The Playlist to be used
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file.
     *
     * @param playlist The Playlist to be saved
     * @param filename The base filename to which to save the playlist
     */
    private void save(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, skips writing and falls through to
        // ERROR_SAVING.
        boolean shouldSave = (playlist != null)
            && (filename != null)
            && !"".equals(filename);
        if (shouldSave) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader, so a later cancel or onDestroy() acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on rejected input or an IOException; the broadcast carries the filename even
        // when it is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     *
     * @param status The status value to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_KEY_STATUS, status);
    }

    /**
     * Sends a "playlist saved" broadcast, passing along its filename.
     *
     * @param filename The base filename of the playlist
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends a "playlist loaded" broadcast, making the playlist the current one.
     *
     * @param playlist The loaded playlist
     * @param filename The base filename of the playlist
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist() see the new playlist.
        // playlist must not be null.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends a "playlist not loaded" broadcast, passing along the current status.
     *
     * @param filename The base filename of the playlist
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader stopped without an
        // exception.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends a "playlist expanded" broadcast, making the playlist the current one.
     *
     * @param playlist The expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Places the specified key/value pair into the shared preferences of the application.
     *
     * @param key An additional key
     * @param value The corresponding value
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously. The callers here run on the IntentService worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast to flag an error or a cancellation, passing along the
     * current status.
     *
     * @param filename The base filename of the playlist, or null
     * @param playlistId The id of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     *
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context A Context that is used to obtain the shared
     * preferences with the relevant data
     *
     * @return true if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * @param context A Context that is used to obtain the shared
     * preferences with the relevant data
     *
     * @return true if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status)
            || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * @param context A Context that is used to obtain the shared
     * preferences with the relevant data
     *
     * @return true if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status)
            || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled on destroy, so a write in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                && (loader.isPending() || loader.isRunning())
            ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent()
                // always sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist aPlaylist = load(filename, maxAge);
                    // Any cancel signal counts here, including a flag set by an earlier cancel.
                    // cancelled stays true for the rest of this service instance.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (aPlaylist != null) {
                        broadcastLoaded(aPlaylist, filename);
                    }
                    else {
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist() does not
                // change the base mid-expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Playlist resultingPlaylist = null;
                    String basePlaylistId = basePlaylist.id;
                    // A missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; save() then reports ERROR_SAVING.
                    boolean alsoSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                resultingPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (resultingPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist; the expanded one goes out
                        // through the broadcast.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (resultingPlaylist != null) {
                            // This also makes the expanded playlist current before it is saved.
                            broadcastExpanded(resultingPlaylist);
                        }
                        if (alsoSave) {
                            save(resultingPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, save() reports ERROR_SAVING.
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a load
        // or expansion already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super and queued; onHandleIntent() ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
