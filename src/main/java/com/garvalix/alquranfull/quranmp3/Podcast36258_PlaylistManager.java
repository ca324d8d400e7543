/*
 * Runs playlist work (load, expand, save, cancel) on a background queue, one request intent at a
 * time, and reports each outcome to the rest of the app through local broadcasts. Each step
 * records a PlaylistStatus both in the status field and in SharedPreferences under the key
 * "STATUS", so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which a later
 * EXPAND or SAVE request works on, so a LOAD must succeed first. Cancel requests skip the queue:
 * onStartCommand marks the running loader or expander cancelled and stops the service.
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
 * Because IntentService runs onHandleIntent on one worker thread, a SAVE queued after a LOAD sees
 * the playlist that LOAD stored.
 */
public class Podcast36258_PlaylistManager extends IntentService
{
    public Podcast36258_PlaylistManager()
    {
        // The string only names the worker thread.
        super( "Podcast36258_PlaylistManager" );
    }

    //
    // Public Constants
    //

    //
    // Intent actions and extras.
    //
    public static final String Podcast36258_PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.";
    /**
     * A LOAD reads FILENAME and MAX_AGE_MILLISECS; it sends PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR.
     */
    public static final String Podcast36258_ACTION_LOAD = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.LOAD";
    public static final String Podcast36258_ACTION_SAVE = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.SAVE";
    public static final String Podcast36258_ACTION_EXPAND = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.EXPAND";
    public static final String Podcast36258_ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.action.CANCEL";
    /**
     * The same key is used both for request extras and for the filename in PLAYLIST_LOADED,
     * PLAYLIST_SAVED, PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    public static final String Podcast36258_EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a stored playlist of any age; if the extra is absent,
     * onHandleIntent uses 86,400,000 ms (24 hours).
     */
    public static final String Podcast36258_EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * EXPAND needs all four array resource IDs; each missing one defaults to 0, which is not a
     * valid resource ID.
     */
    public static final String Podcast36258_EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String Podcast36258_EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String Podcast36258_EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String Podcast36258_EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string; the save then goes through savePlaylist
     * with that filename.
     */
    public static final String Podcast36258_EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //
    // Inter-Widget/Activity signals.
    //
    public static final String Podcast36258_BROADCAST_PLAYLIST_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String Podcast36258_BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String Podcast36258_BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String Podcast36258_BROADCAST_PLAYLIST_SAVED = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String Podcast36258_BROADCAST_ERROR = "com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager.broadcast.ERROR";
    //
    // Broadcast extras.
    //
    public static final String Podcast36258_EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    /**
     * Carries the id of the playlist that was loaded, expanded or failed to expand.
     */
    public static final String Podcast36258_EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    //
    // Private members
    //
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, so it must be
     * volatile; it is never reset, but the service stops after a cancel.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and cancelled from the main thread, so volatile ensures cancel
     * sees the latest loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The max age of 0 makes loadPlaylist accept the saved file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Podcast36258_ACTION_LOAD, null, context, Podcast36258_PlaylistManager.class);
        intent.putExtra(Podcast36258_EXTRA_FILENAME, filename);
        intent.putExtra(Podcast36258_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on every path except a fresh, successful load. On a cancelled or failed loader
     * no status is set, so status stays LOADING for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxHours)
    {
        Playlist loadedPlaylist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load from another thread.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The time is taken before load, so the read time does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ( loader.isCancelled() || loader.hasFailed() )
                {
                    // Give up empty handed.
                }
                else
                {
                    // Example: with now = 100,000 and timestamp = 40,000, age = 60,000 passes a
                    // max age of 86,400,000; a timestamp later than now gives a negative age,
                    // which is treated as stale unless the max age is 0 or less.
                    long ageMilliSecs = currentTime - loader.timestamp;
                    if ( maxHours <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxHours) )
                    {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );
                        // The audio service gets the playlist before setCurrentPlaylist and the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded( loadedPlaylist );
                    }
                    else
                    {
                        // A stale playlist is not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException exception )
            {
                // This catch comes before IOException because FileNotFoundException is its
                // subclass; the reverse order would not compile.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException exception )
            {
                exception.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status last written by saveStatus from the same preferences file, so it works from
     * any context, even when no service instance is running.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager", Context.MODE_PRIVATE);
        if ( settings != null )
        {
            if ( settings.contains( "STATUS" ) )
            {
                // valueOf throws IllegalArgumentException if the stored text is not an enum
                // constant name; saveStatus stores only name(), so its values round-trip.
                savedStatus = PlaylistStatus.valueOf(settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
            }
        }
        return savedStatus;
    }

    /**
     * Returns the public constant, which differs from the literal file name that readStatus and
     * saveStatus use.
     */
    public static String getPrefsName() { return Podcast36258_PREFS_NAME; }


    /**
     * Static, so the playlist outlives this service instance and is shared with every caller in
     * the process.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Takes the playlist through the SAVING status, then SAVED or ERROR_SAVING. A null playlist or
     * a null or empty filename fails before any file access, with the filename (possibly null) in
     * the ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // Replaces the loader field; while status is SAVING, onDestroy leaves this loader
            // alone, so an in-flight save is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null )
            {
                try
                {
                    loader.save(this, filename);
                    // Status is set before broadcasting so receivers that call isSaving already
                    // see the finished state.
                    setStatus( PlaylistStatus.SAVED );
                    broadcastSaved(filename);
                }
                catch ( IOException exception )
                {
                    exception.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes to both the field and SharedPreferences, keeping the in-memory and
     * persisted views in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        // Send a local broadcast (received only by this app).
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( Podcast36258_PlaylistManager.Podcast36258_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( Podcast36258_PlaylistManager.Podcast36258_EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String name, PlaylistStatus newStatus)
    {
        final SharedPreferences settings = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast36258.PlaylistManager", Context.MODE_PRIVATE);
        if ( settings != null )
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if ( settingsEditor != null )
            {
                // Key: name (passed in)
                settingsEditor.putString( name, newStatus.name() );
                // commit writes synchronously; that is acceptable here because setStatus is called
                // on the worker thread, apart from onCreate paths.
                settingsEditor.commit();
            }
        }
    }

    /**
     * The current status name is always included, so receivers can tell NOT_FOUND, ERROR_SAVING,
     * CANCELLED_EXPANDING and similar cases apart; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Send a local broadcast (received only by this app).
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast36258_PlaylistManager.Podcast36258_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( Podcast36258_PlaylistManager.Podcast36258_EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            broadcastIntent.putExtra( Podcast36258_PlaylistManager.Podcast36258_EXTRA_FILENAME, filename);
        }
        if ( playlistId != null )
        {
            broadcastIntent.putExtra( Podcast36258_PlaylistManager.Podcast36258_EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving below also counts it as saving, since an expand
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every onHandleIntent path may broadcast.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Close/interrupt a PlaylistLoader.
        if ( status != PlaylistStatus.SAVING )
        {
            // A save in progress is not interrupted.
            if ( loader != null && (loader.isPending() || loader.isRunning() ) )
            {
                // Sets the loader state directly, so the loader sees the cancellation through
                // isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Interrupt PlaylistExpander.
        if ( expander != null )
        {
            if( expander.isPending() || expander.isRunning() )
            {
                expander.cancel();
            }
        }
        // Cancellation is requested before super.onDestroy so the running work can notice it.
        super.onDestroy();
    }

    //
    // This thread receives work to perform via Intents.
    //
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;

        if (intent != null)
        {
            Playlist playlist;

            final String action = intent.getAction();
            if (Podcast36258_ACTION_LOAD.equals(action))
            {
                // Stored before validating the filename, so isLoading reports true for the whole
                // request.
                setStatus( PlaylistStatus.LOADING );
                filename = intent.getStringExtra(Podcast36258_EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Podcast36258_EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel may arrive during loadPlaylist; the checks cover the service flag
                    // and both workers, and cancellation takes priority over a loaded result.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    }
                    else if ( playlist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Podcast36258_BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting so receivers that call
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra( Podcast36258_EXTRA_FILENAME, filename );
                        broadcastIntent.putExtra( Podcast36258_EXTRA_PLAYLIST_ID, playlist.id );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Podcast36258_BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra( Podcast36258_EXTRA_STATUS, status.name() );
                        broadcastIntent.putExtra( Podcast36258_EXTRA_FILENAME, filename );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (Podcast36258_ACTION_EXPAND.equals(action))
            {
                // Expansion replaces the current playlist with one built from four parallel
                // string-array resources, keeping the original's id, title and description.
                setStatus( PlaylistStatus.EXPANDING );
                //
                // Pull out resource IDs for array resources we need to access.
                //
                String playlistId = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;

                // Get the current playlist.
                playlist = getCurrentPlaylist();
                // Without a loaded playlist there is nothing to expand, so the request fails with
                // ERROR_EXPANDING and a null playlist id.
                if ( playlist != null )
                {
                    Playlist originalPlaylist = playlist;
                    playlistId = playlist.id;
                    filesResID = intent.getIntExtra(Podcast36258_EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(Podcast36258_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(Podcast36258_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(Podcast36258_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Podcast36258_EXTRA_FILENAME);
                    // A null filename also passes the empty-string test, so a requested save then
                    // fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( Podcast36258_EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel that came before expansion started ends the request at once without
                    // building anything.
                    if ( cancelled )
                    {
                        playlist = null;
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if ( playlist != null )
                    {
                        Resources packageResources = getResources();
                        if ( packageResources != null )
                        {
                            //
                            // Expand the file, title, description and track type arrays
                            // into a new playlist.
                            //
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                            if ( expander != null)
                            {
                                // The four arrays are read as given and handed to addTracks
                                // together, in the order files, titles, descriptions, track types.
                                String[] fileNames = packageResources.getStringArray(filesResID);
                                String[] titles = packageResources.getStringArray(titlesResID);
                                String[] descriptions = packageResources.getStringArray(descriptionsResID);
                                String[] trackTypes = packageResources.getStringArray(trackTypesResID);

                                // Expand into a new playlist with same describable properties as the original playlist.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                // The settings are copied from the original so the built playlist
                                // keeps its title and description.
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // Report cancellation if expansion was cancelled midway.
                    if ( expander != null && expander.isCancelled() )
                    {
                        // Checked before the null test, since a cancelled expander's result must
                        // be reported as cancelled, not as an error.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlistId);
                    }
                    else if ( playlist == null )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistId);
                    }
                    else // if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        // The audio service gets the pre-expansion playlist, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded( originalPlaylist );

                        if ( playlist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Podcast36258_BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Like a load, the current playlist is replaced before the broadcast
                            // so receivers read the expanded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra( Podcast36258_EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested.
                        if ( saveAfterExpanding )
                        {
                            // Runs on the same worker thread, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, playlistId);
                }
            }
            else if (Podcast36258_ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and then reports failure itself if no playlist
                // has been loaded or the filename is empty.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( getCurrentPlaylist(), intent.getStringExtra( Podcast36258_EXTRA_FILENAME ) );
            }
            else if (Podcast36258_ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    //
    // Cancel requests are handled here because onHandleIntent() processes
    // intents one at a time and would only see this one after the current work finished.
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread when the intent arrives, while onHandleIntent may still be
        // busy with earlier work.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( Podcast36258_ACTION_CANCEL.equals(action) )
            {
                // The flag covers the gap before a loader or expander exists; onHandleIntent
                // checks it after loading and before expanding.
                cancelled = true;
                if ( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // Calling super still queues the intent, so even a CANCEL reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
