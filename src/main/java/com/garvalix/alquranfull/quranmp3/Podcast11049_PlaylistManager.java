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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so the flags it writes are volatile. Status is persisted
 * to shared preferences so that the static helpers can query it without an instance.
 */
public class Podcast11049_PlaylistManager extends IntentService {

    /**
     * Internally {@link Playlist} currently being managed.
     */
    private static Playlist currentPlaylist = null;

    /** Status of current activity. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Pointer to currently active playlist loader (if any). Null if inactive, or already completed. */
    private volatile Playlist.PlaylistLoader loader;

    /** Pointer to currently active playlist expander (if any). Null if inactive, or already completed. */
    private volatile Playlist.PlaylistExpander expander;

    /** Has the user cancelled operations? */
    private volatile boolean cancelled;

    /** Manager for sending local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Create intent for loading a playlist.
     * 
     * @param context Context for creating intent.
     * @param filename Name of file to load.
     * @return Intent for playlist loading.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.LOAD", null, context, Podcast11049_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check. An intent without this extra gets one day
        // instead (see onHandleIntent).
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads a playlist.
     * 
     * @param filename Name of file to load.
     * @param maxAgeMillisecs Maximum age of the stored playlist (in milliseconds); older playlists are reported as
     *            stale. 0 indicates no limit.
     * @return The loaded playlist. Null otherwise (check {@link #status} for more details on cause of null value).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist res = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so that time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation or failure, null is returned and the status is left as the
                // caller set it.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {

                        // A timestamp in the future (negative age) also counts as stale. Example:
                        // with maxAge 86,400,000 (one day) and a playlist saved 25 hours ago, the
                        // age is 90,000,000, so the playlist is STALE.
                        if ((maxAgeMillisecs > 0) && (((now - loader.timestamp) < 0) || ((now - loader.timestamp) > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                            res = null;
                        } else {
                            res = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent replaces currentPlaylist
                            // and broadcasts.
                            AudioService.onPlaylistLoaded(res);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Reads playlist status from shared preferences.
     * 
     * @param c Context for shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those written by saveStatus and
        // setStatus.
        final SharedPreferences sharedPref = c.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns constant prefix for creating actions etc.
     * 
     * @return Prefix for actions in this class.
     */
    public static String getPrefix()
    {
        // Same prefix as the action strings used in this class.
        return "com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Save a playlist to a file (via {@link Playlist.PlaylistLoader}).
     * 
     * @param pl Playlist to save.
     * @param filename Name of file to save playlist to.
     */
    private void savePlaylist(final Playlist pl, final String filename)
    {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save status to both {@link #status} member variable and shared preferences.
     * 
     * @param newStatus New status to save.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // The in-memory copy feeds the STATUS extra in broadcasts. The persisted copy is what
        // readStatus and the is* helpers see.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcast intent representing that a playlist was saved.
     * 
     * @param filename Name of file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);        
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves status to shared preferences.
     * 
     * @param key Key to store under.
     * @param value Value to store.
     */
    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sharedPref = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast intent representing that a playlist failed to load etc.
     * 
     * @param filename Expected name of file. Null if irrelevant.
     * @param playlistId Expected playlist ID. Null if irrelevant.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);        
        // Callers set the status before calling this, because the extra carries the failure
        // reason.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get currently loaded/expanded playlist.
     * 
     * @return Currently expanded playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper c)
    {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper c)
    {
        final PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        final PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Create a {@link Playlist} manager.
     */
    public Podcast11049_PlaylistManager()
    {
        super("Podcast11049_PlaylistManager");
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        /* Cancel ongoing loading (unless saving) and expanding. */
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish. Only a loader that is still active or pending
            // is cancelled.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When
     * this method returns, IntentService stops the service, as appropriate.
     * 
     * @param intent Intent (with command) for handling.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.LOAD".equals(action)) {
                /* Load playlist */
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0, which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over any result, including one that loaded
                    // successfully.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newlyLoadedPlaylist != null) {
                            if (newlyLoadedPlaylist != null) {
                                // Broadcast intent to notify results.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                                // Set before broadcasting, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = newlyLoadedPlaylist;
                                
                                broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", newlyLoadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast intent to notify results.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                            // The status here is whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.EXPAND".equals(action)) {

                /* Setup */
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist does not change the playlist
                // mid-expansion.
                final Playlist plCopy = currentPlaylist;
                if (plCopy != null) {
                    final String cachePlaylistId = plCopy.id;
                    boolean saveAfterExpansion = false;
                    // Missing resource IDs default to 0. getStringArray(0) throws
                    // Resources.NotFoundException, because 0 is never a valid resource ID.
                    final int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpansion = true;
                    }

                    Playlist newlyExpandedPlaylist = null;
                    // A cancel that arrived before expansion started skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plCopy.id);
                        return;
                    } else {
                        /* Expansion */
                        final Resources res = this.getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(plCopy.id, plCopy.title);
                            if (expander != null) {
                                final String[] resFiles = res.getStringArray(filesResId);
                                final String[] resTitles = res.getStringArray(titlesResId);
                                final String[] resDescriptions = res.getStringArray(descriptionId);
                                final String[] resTrackTypes = res.getStringArray(trackTypesResId);
                                expander.description = plCopy.description;
                                expander.author = plCopy.author;
                                expander.link = plCopy.link;
                                expander.imageUrl = plCopy.imageUrl;
                                newlyExpandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion overrides any result that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachePlaylistId);
                    } else if (newlyExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(plCopy);

                        if (newlyExpandedPlaylist != null) {
                            // Broadcast intent to notify results.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                            // Replaced before broadcasting, so receivers see the expanded
                            // playlist.
                            currentPlaylist = newlyExpandedPlaylist;

                            broadcastIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", newlyExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpansion) {
                            // This moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is no longer the persisted status.
                            savePlaylist(newlyExpandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cachePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist plCopy = currentPlaylist;
                final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(plCopy, filename);
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.CANCEL".equals(action)) {

                // Request to cancel is handled by onStartCommand, so that it can be performed in a timely manner
            }
        }
    }

    /**
     * Handle cancel requests immediately rather than queuing them.
     * 
     * @param intent Intent that started the service, or null if the service has been restarted after being killed.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return Option for how to continue the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, so it can reach a job already
        // running on the worker thread.
        if ((intent != null) && "com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Never reset within an instance. Later queued jobs on this instance see it and report
            // cancellation.
            cancelled = true;
            if (loader != null) {
                // The state is written directly. onHandleIntent and loadPlaylist check it through
                // isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy, where active or pending work is
            // cancelled again.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
