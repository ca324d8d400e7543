/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components without a service instance. Results
 * go out as local broadcasts (loaded, not loaded, expanded, saved, error) carrying filename,
 * playlist id or status extras. A loaded or expanded playlist is kept in a static field that
 * expand and save work on, so a load or setCurrentPlaylist has to come first. Cancel requests are
 * handled in onStartCommand, which flags the running loader and expander.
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

/**
 * Class to manage loading and saving of {@link Playlist}s asynchronously without holding up the main thread.
 */
public class Podcast15929_PlaylistManager extends IntentService {

    /**
     * Extras use a different prefix from the actions, so senders and receivers should use these
     * constants rather than rebuild the strings.
     */
    public static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.";

    public static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager.broadcast.";
    /**
     * Every broadcast adds this category, which is the standard default category value, so
     * receivers that filter on it match.
     */
    public static final String CATEGORY_NAME = "android.intent.category.DEFAULT";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String PREFERENCES_FILE_NAME = "com.garvalix.alquranfull.quranmp3.Podcast15929.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onDestroy and onStartCommand read
     * them to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last persisted status; sendErrorBroadcast and the not-loaded broadcast read it,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15929_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off. An intent without this
        // extra gets onHandleIntent's one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Podcast15929_PlaylistManager() {
        super(Podcast15929_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and the status field gives the reason. If the loader ends
     * cancelled or failed without throwing, no status is set here and LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started, not from when it finished.
                final long started = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Check file age
                    boolean stale = false;

                    final long age = started - loader.timestamp;

                    // Example: with maxAgeMillisecs 86400000 and a timestamp two days before
                    // started, age is 172800000, which exceeds the limit, so the file is STALE. A
                    // negative age, with the timestamp after the start, is also treated as stale.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        stale = true;
                        status = PlaylistStatus.STALE;
                    }

                    if (!stale) {
                        // File is fresh enough: build playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }

            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                status = PlaylistStatus.NOT_FOUND;
            }

            catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Only the non-fresh outcomes reach here; FRESH was already set directly.
            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. No playlist id is ever sent from here.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus status = null;
        String errorFilename = filename;
        String errorPlaylistId = null;

        final boolean valid = ((playlist != null) && (filename != null) && (!"".equals(filename)));

        if (valid) {
            // Only bother if there is data to save
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel request now targets this saving loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }

                catch (final IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                }
            }
        } else {
            status = PlaylistStatus.ERROR_SAVING;
        }

        if (status != null) {
            setStatus(status);
            sendErrorBroadcast(errorFilename, errorPlaylistId);
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws on a name that is not
     * an enum constant, but persistStatus only writes status.name(), so stored values round-trip.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value rather than the field, so any component holding a
     * context can call them.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Podcast15929_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (Podcast15929_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Podcast15929_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // The field is updated first, then the same value is written to preferences.
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made right afterwards sees the new
                // value. It runs on the worker thread here.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_NAME);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY_NAME);
        // Takes the current status field, so callers set the failure status before sending.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, because every broadcast goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished load or expansion; a running save is left alone

        if (status != PlaylistStatus.SAVING) {
            // Cancellation sets the loader state directly; the load paths later see it through
            // isCancelled.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive one at a time on the worker thread. Cancel intents also arrive here after
     * onStartCommand but match no branch.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (86400000 ms) count as stale.
                final long staleMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                String errorFilename = filename;
                String errorPlaylistId = null;

                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, staleMillisecs);

                    // Cancellation wins over any result, including a cancelled expander left over
                    // from an earlier expand in the same instance.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(errorFilename, errorPlaylistId);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(CATEGORY_NAME);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(CATEGORY_NAME);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
                        // LOADING if the loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(errorFilename, errorPlaylistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String errorFilename = null;
                String errorPlaylistId = null;

                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    errorPlaylistId = oldPlaylist.id;

                    // All four ids are passed to getStringArray, so the caller must supply each
                    // one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty string disables rebuilding; a null filename still counts, and
                    // with the save flag set it reaches savePlaylist, which rejects it with
                    // ERROR_SAVING.
                    final boolean rebuild = !("".equals(filename));
                    final boolean saveAfter = ((rebuild == true) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist newPlaylist = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion without doing any work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Expand it
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null) {
                                final String[] trackFileNames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist takes the old playlist's id and title, plus
                                // tracks from the four string arrays.
                                newPlaylist = expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(errorFilename, errorPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the old playlist before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();

                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(CATEGORY_NAME);

                                // Replaced before the broadcast so receivers read the expanded
                                // playlist.
                                currentPlaylist = newPlaylist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfter == true) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(errorFilename, errorPlaylistId);
                        }
                    }
                } else {
                    // Without a current playlist, the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(errorFilename, errorPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast15929_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Invoked when the service is started by the client

        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so it can flag work the worker
            // thread is still doing. The cancelled flag is never cleared, so later requests in
            // this same instance also report as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which also cancels any pending or
                // running expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
