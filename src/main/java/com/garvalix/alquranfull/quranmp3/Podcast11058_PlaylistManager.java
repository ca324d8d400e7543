/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a path by the intent action, and each
 * path records its progress through setStatus, which writes both the volatile field and a
 * shared-preferences entry so the static queries can read it from any context. The static
 * currentPlaylist is shared by all paths: load and expand replace it, and save writes it out.
 * Cancel requests are caught in onStartCommand on the main thread and set flags that the worker
 * checks once a task returns.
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

public class Podcast11058_PlaylistManager  extends IntentService {
/**
 * Returned by getActionPrefix; each action string below starts with this prefix followed by
 * "action.".
 */
private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.";

    /**
     * Load requests carry a filename and optionally a maximum age in milliseconds.
     */
    private static final String ACTION_LOAD =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.LOAD";
    /**
     * Expand requests carry four string-array resource ids, an optional filename and the
     * save-after-expanding flag.
     */
    private static final String ACTION_EXPAND =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.EXPAND";
    /**
     * Save requests carry only the output filename; the playlist written is the static current
     * one.
     */
    private static final String ACTION_SAVE =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.SAVE";
    /**
     * Caught in onStartCommand before the intent is queued, so it can reach a task that is already
     * running.
     */
    private static final String ACTION_CANCEL=
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PARAM_FILENAME =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or negative disables the age check; when the extra is absent onHandleIntent uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_OUT_PLAYLIST_ID =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_OUT_STATUS =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Ignored when the filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts that report the result of each request.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load returns no playlist and was not cancelled; its status tells NOT_FOUND,
     * STALE or ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the status name, plus the filename or playlist id when the caller passes one.
     */
    private static final String BROADCAST_ERROR =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file; STATUS_KEY holds the enum constant's name.
     */
    private static final String PLAYLIST_STATUS_PREFS =
            "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared with any caller in the
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
     }

private LocalBroadcastManager broadcastManager;

    // Current Playlist
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * In-memory copy of the status; setStatus keeps it in step with the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so every later load or expand handled by this instance is reported as
     * cancelled.
     */
    private volatile boolean cancelled;

public Podcast11058_PlaylistManager() {
// The name given to the worker thread that runs onHandleIntent.
super("Podcast11058_PlaylistManager");
}

    /**
     * Creates an intent that asks this service to load the given playlist file
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11058_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // Zero makes loadPlaylist accept the file whatever its timestamp, unlike the one-day
        // default used when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

/**
     * Asks the {@link PlaylistLoader} to load this playlist.
     * A positive maximum age rejects files that are older than that (or from the future).
     * @return the loaded playlist, or <code>null</code> if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        // Stored in the field so onDestroy and onStartCommand can cancel this load.
        loader = new PlaylistLoader();
        if (loader !=  null) {
        try {
            // Taken before loading, so the age is measured from the start of the request.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            
            // A cancelled or failed load that throws nothing sets no status here, so the status
            // stays LOADING and null is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
            long ageMillisecs = timeNow - loader.timestamp;
            // With a maximum of 86,400,000 and a timestamp one hour old, the age is 3,600,000 and
            // the file is FRESH; a timestamp in the future gives a negative age and STALE; a
            // maximum of 0 accepts any age.
            if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent checks for cancellation
                // or broadcasts it.
                AudioService.onPlaylistLoaded(pl);
            } else {
                setStatus(PlaylistStatus.STALE);
            }}
            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        } 
             return pl;

    }

    /**
     * @param context
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // The default applies only if the key vanishes between the two calls; valueOf throws
            // if the stored text is not a constant name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

 /**
     * @param key The status key.
     * @param status The status value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

  /**
     * Broadcasts an ERROR intent with the current status and, if these are known,
     * the playlist filename and the playlist ID.
     * @param filename An optional playlist filename.
     * @param playlistId An optional playlist ID (included in expand requests).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_OUT_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_OUT_PLAYLIST_ID, playlistId);
        }
        // Needs broadcastManager, which onCreate sets, so this must only run after onCreate.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return <code>true</code> if an expansion is currently in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works without a service instance; the
        // stored value persists after the service stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
   /**
     * @param context The context.
     * @return <code>true</code> if a loading or expansion is currently in progress
    */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * @param context The context.
     * @return <code>true</code> if a saving or expansion is currently in progress
   */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Writes the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If the filename is null or blank, or the playlist is null,
        // send an error broadcast and change status to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
       // Replaces the field with a loader wrapping the playlist; onDestroy leaves it running while
       // the status is SAVING.
       loader = new PlaylistLoader(playlist);
       if (loader != null) {
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that queries the status sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
        } 
    }
   /**
     * Broadcast an intent with the filename of the saved playlist.
     * @param filename The playlist filename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Field first, then preferences, so the worker's own later reads match what the static queries
     * see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

   @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy; only a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Marks the loader cancelled by setting its state directly.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;                 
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
                // LOADING is stored before the filename is checked, so a bad request briefly shows
                // as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Stop if the request or either task was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                         (expander != null && expander.isCancelled())) {
                    // The playlist may already have been loaded and passed to AudioService, but
                    // currentPlaylist is left unchanged and FRESH is overwritten.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                      if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after the cancellation check has
                            // passed.
                            currentPlaylist = playlist;               
                            localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            localIntent.putExtra(EXTRA_OUT_PLAYLIST_ID, playlist.id);        
                            broadcastManager.sendBroadcast(localIntent);
                        } 
                } else {
                    // Send an NOT_LOADING broadcast
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_OUT_STATUS, status.name());              
                    notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);        
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist; all later steps use it even if another thread
                // replaces the static field.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // Each id must name a string-array resource; absent extras read as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // With the flag set and a null filename, savePlaylist is still called and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, oldPlaylist.id);
                      return;
                } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the old id and title; the description is copied
                            // just below, before build.
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                // The four arrays are passed together, so the tracks are built
                                // from the same positions in each array.
                                newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // by the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;               
                        localIntent.putExtra(EXTRA_OUT_PLAYLIST_ID, newPlaylist.id);      
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        // Moves the status on to SAVING and then SAVED or ERROR_SAVING, and sends
                        // its own broadcast after the expanded one.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its argument checks, or ERROR_SAVING if
                // they fail.
                setStatus(PlaylistStatus.SAVING);
                final String outputFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // With no current playlist, this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), outputFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the flags reach a
        // task the worker is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            if (expander != null) {
                expander.cancel();
            }
            // The stop leads to onDestroy, which cancels any pending or running loader and
            // expander again.
            stopSelf();
        }
        // The superclass queues the intent, so CANCEL still reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

} // End Podcast11058_PlaylistManager
