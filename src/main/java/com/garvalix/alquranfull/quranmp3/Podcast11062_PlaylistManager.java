/*
 * Background service that loads, expands and saves one process-wide playlist on request, reporting
 * each outcome through local broadcasts. Requests arrive as intents carrying the ACTION_ constants
 * and run one at a time on the IntentService worker thread; a cancel request is acted on at once
 * on the main thread in onStartCommand. Each step records a PlaylistStatus both in an instance
 * field and in private shared preferences, so static helpers can read the last status. The static
 * currentPlaylist links the actions: a successful load sets it, expand reads and replaces it, and
 * save writes it to a file.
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

public class Podcast11062_PlaylistManager extends IntentService
{

    public Podcast11062_PlaylistManager()
    {
        // Name of the worker thread that IntentService runs onHandleIntent on; requests are
        // handled one at a time, in arrival order.
        super("Podcast11062_PlaylistManager");
    }

    /******************************** INTENT CREATORS ********************************/

    static Intent buildLoadIntent(Context context, String filename)
    {
        // An explicit intent naming this service class, so it is delivered here rather than
        // resolved by action.
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast11062_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so this load accepts the
        // file however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return i;
    }

    /**
     * Reads the status that setStatus stores, so code with no service instance can see it. Returns
     * UNKNOWN until the first setStatus. Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // STATUS is the same key setStatus writes through saveStatus; if the two keys differ,
            // contains fails and this always returns UNKNOWN.
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Shared start of the action and broadcast names below.
     */
    public static String getPrefix() {return PACKAGE_PREFIX;}

    /******************************** HELPER STATIC METHODS ********************************/

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Static, so the playlist outlives the service instance that set it and is seen by every
     * caller in the process.
     */
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * These helpers read the stored status, which stays at its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper context)
        {return (getStatus(context) == PlaylistStatus.EXPANDING);}

    /**
     * Because onDestroy writes no status, a load that never reached a later setStatus still reads
     * as LOADING here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand with saving stores EXPANDING, then EXPANDED, then SAVING, then SAVED or
     * ERROR_SAVING, so this is true during both the expand and the save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /******************************** STATIC VARIABLES ********************************/

    private static Playlist currentPlaylist = null;

    /******************************** INSTANCE VARIABLES ********************************/

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread;
     * volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader, it is touched on the main thread's cancel path and read by the worker. It stays
     * set after an expand ends, so a later load in the same instance still checks its isCancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a cancel request and never reset in this class. Every later load or
     * expand handled by the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

    /******************************** INSTANCE VARIABLES FOR RESOURCES ********************************/

    private LocalBroadcastManager broadcastManager;

    /******************************** LIFECYCLE METHODS ********************************/

    @Override
    public void onCreate()
    {
        super.onCreate();
		// Created in onCreate, which runs before any intent reaches onHandleIntent, so every
		// broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing a file is left alone, so a save is not marked cancelled when
        // the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
            && (loader.isRunning() || loader.isPending()))
        {
            // Mark the loader as cancelled
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is stopped through its own cancel method, while the loader is marked by
        // writing its state field directly.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent)
    {
    	// A null intent is ignored and changes no stored status.
    	if (intent != null)
    	{
    		final String action = intent.getAction();

	        if (ACTION_LOAD_PLAYLIST.equals(action))
	        {
	            // LOADING is stored before the filename is checked, so even a rejected request
	            // passes through LOADING.
	            setStatus(PlaylistStatus.LOADING);

	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // With the extra missing, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
	            // day; 0 or less means no limit.
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	            // Null or empty names both end in ERROR_LOADING. With null, the error broadcast
	            // carries no filename extra; with "", it carries the empty string.
	            if ((filename == null) || "".equals(filename))
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
	            else
	            {
		            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // Any of three cancel signals overrides the load result: the instance flag,
		            // the loader's state, or an expander left from an earlier expand in this
		            // instance. loadPlaylist may already have set FRESH and called
		            // AudioService.onPlaylistLoaded; the status is then overwritten with
		            // CANCELLED_LOADING and currentPlaylist is not changed.
		            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
		            {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            }
		            else if (playlist == null)
		            {
		                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. The broadcast
		                // carries the status name so receivers can tell these apart.
		                final Intent broadcast = new Intent();
		                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcast.putExtra(EXTRA_STATUS, status.name());
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcast);
		            }
		            else if (playlist != null)
		            {
		                final Intent broadcast = new Intent();
		                if (broadcast != null)
		                {
		                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		                    // The static current playlist is replaced only after a load succeeds;
		                    // a failed load keeps the earlier one.
		                    currentPlaylist = playlist;
		
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
		                    // The broadcast carries the id, not the object; the playlist itself is
		                    // available from getCurrentPlaylist, assigned just above.
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		                    broadcastManager.sendBroadcast(broadcast);
		                }
		            }
	            }
	        }
	        else if (ACTION_EXPAND_PLAYLIST.equals(action))
	        {
	            // EXPANDING is stored before the current playlist is checked, so a request with no
	            // playlist still passes through it.
	            setStatus(PlaylistStatus.EXPANDING);

	            // Expanding works on the playlist kept by an earlier load or expand in this
	            // process; without one it reports ERROR_EXPANDING.
	            final Playlist playlist = currentPlaylist;
	            if (playlist == null)
	            {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
	            else
	            {
	            	// Kept now so every later error broadcast in this branch can name the
	            	// playlist.
	            	final String playlistId = playlist.id; 
	            	
		            // 0 is not a valid resource id, so a missing extra makes getStringArray throw
		            // Resources.NotFoundException.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            // May be null. A null name is not equal to "", so with the flag true saveAfter
		            // is true, and savePlaylist then ends in ERROR_SAVING right after EXPANDED.
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);		 
		            // An empty filename turns off saving after expanding; the flag defaults to
		            // false.
		            final boolean saveAfter = !"".equals(filename)
		            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		            Playlist expandedPlaylist = null;
		            // Checked before any resource is read, so a cancel that arrived earlier skips
		            // the expand entirely and returns at once.
		            if (cancelled)
		            {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		                return;
		            }
		            else if (playlist != null)
		            {
		                final Resources res = this.getResources();
		                if (res != null)
		                {
		                	// Kept in a field before expand runs, so a cancel handled on the main
		                	// thread can reach it while it works.
		                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                    if (expander != null)
		                    {
		                        // The four arrays go to addTracks in the order files, titles,
		                        // descriptions, types; each id must name a string array resource.
		                        String[] files = res.getStringArray(filesResId);
		                        String[] titles = res.getStringArray(titlesResId);
		                        String[] descs = res.getStringArray(descResId);
		                        String[] types = res.getStringArray(typesResId);
		                        // A null from build leads to ERROR_EXPANDING below.
		                        expandedPlaylist = 
		                        		expander
		                        		.addTracks(files, titles, descs, types)
		                        		.build();
		                    }
						}
		            }

		            // Checked after expand returns, because a cancel can arrive while it runs.
		            if ((expander != null) && expander.isCancelled())
		            {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		            }
		            else if (expandedPlaylist != null)
					{
						// EXPANDED is stored before the broadcast and any save, so a save that
						// follows moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
		                if (expandedPlaylist != null)
		                {
	                        final Intent broadcast = new Intent();
	                        if (broadcast != null)
	                        {
	                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                            // The expanded playlist replaces the loaded one, so later expand
	                            // or save requests act on it.
	                            currentPlaylist = expandedPlaylist;
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

	                            broadcastManager.sendBroadcast(broadcast);
	                        }
		                }
		                
		                // Runs on the same worker thread before onHandleIntent returns, so the
		                // save completes before the next queued request starts.
		                if (saveAfter)
		                	savePlaylist(expandedPlaylist, filename);
					}
		            else
		            {
		                // Reached when getResources returned null or build returned null.
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }
	            }
	        }
	        else if (ACTION_SAVE_PLAYLIST.equals(action))
	        {
	            // Saves whatever playlist is current; with none, or with no filename, savePlaylist
	            // reports ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);

	            final String filename = intent.getStringExtra(EXTRA_FILENAME);

	            savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	            // Cancellation is handled in onStartCommand
	        }
    	}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// IntentService queues intents behind the running one, so a cancel is acted on here on the
    	// main thread rather than in onHandleIntent. The intent is still passed on and reaches
    	// onHandleIntent, which does nothing with it.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	cancelled = true;
	    	if (loader != null)
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander != null)
	    		expander.cancel();
	    	// stopSelf leads to onDestroy, which repeats the cancel checks. IntentService's
	    	// onDestroy also quits the worker's message loop, so requests still waiting in the
	    	// queue are never handled.
	    	stopSelf();
	    }
    	
        // The superclass's return value sets restart behaviour; setIntentRedelivery is never
        // called here, so IntentService's default of not restarting with the intent applies.
        return super.onStartCommand(intent, flags, startId);
    }

    /******************************** PRIVATE METHODS ********************************/

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds the broadcasts this instance sends. The stored copy feeds getStatus.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Extras are left out when null, so expand errors carry no filename, and load and save
        // errors carry no playlist id.
        final Intent broadcast = new Intent();
        if (broadcast != null)
        {
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the status current at call time, so callers set the error status before
            // calling this.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
                broadcast.putExtra(EXTRA_FILENAME, filename);
            if (playlistId != null)
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcast = new Intent();
        if (broadcast != null)
        {
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // savePlaylist calls this only after the name has passed its null and empty check.
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the playlist only when the file loads and passes the age check; otherwise it returns
     * null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel on the main thread can mark this
        // loader while the file is being read.
        if ((loader = new Playlist.PlaylistLoader()) != null)
        {
            PlaylistStatus errorStatus = null;

            try
            {
                // Taken before loading, so a file written during the load gets a negative age.
                final long now = System.currentTimeMillis();
                // If load ends cancelled or failed without throwing, no status is set in this
                // method, and the caller sees a null playlist with the status still LOADING.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = (now - loader.timestamp);
                    // A negative age counts as stale unless there is no limit. Example: limit
                    // 86,400,000 ms, file modified two days ago, age 172,800,000 ms, so STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        // AudioService.onPlaylistLoaded gets the playlist here, before
                        // onHandleIntent checks for a cancel.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass. A missing file gives NOT_FOUND and prints no stack trace.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // Set after the try so that only the first error decides the final status.
            if (errorStatus != null)
                setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Starts true and is cleared only after save and the SAVED broadcast both return, so every
        // earlier exit is reported as an error.
        boolean error = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds the writer, and onDestroy does not cancel it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // An IOException here skips SAVED and the saved broadcast; the error block
                    // below then reports it.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    error = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null or empty here; broadcastError leaves out only a null one.
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        // The same private preferences file that getStatus reads.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, newStatus.name());
                // commit writes synchronously on this worker thread, so getStatus sees the new
                // value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /******************************** PUBLIC CONSTANTS ********************************/

    public static final String EXTRA_STATUS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS";
    /**
     * Extra keys do not begin with PACKAGE_PREFIX; only the action and broadcast names do.
     */
    public static final String EXTRA_FILENAME = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * onHandleIntent and onStartCommand compare these with equals, so a sender must use exactly
     * these strings.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.action.CANCEL";

    /**
     * A load ends in LOADED, NOT_LOADED or ERROR. An expand ends in EXPANDED or ERROR, followed by
     * SAVED or ERROR when saving follows. A save ends in SAVED or ERROR.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.broadcast.ERROR";

    /******************************** PRIVATE CONSTANTS ********************************/

    private final static String PACKAGE_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager.";
    /**
     * Only the STATUS key is written to this preferences file in this class.
     */
    private final static String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast11062.PlaylistManager";

}
