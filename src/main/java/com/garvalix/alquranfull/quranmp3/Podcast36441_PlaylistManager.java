/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and also in private SharedPreferences, so static helpers such as getStatus and isExpanding can
 * check progress from other components without a service reference. The static currentPlaylist
 * passes playlists between requests: a load or expand stores its result there, an expand reads its
 * source from it, and a save writes it out. Cancel requests skip the queue in onStartCommand,
 * which flags the running loader or expander and stops the service.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast36441_PlaylistManager extends IntentService {
    /**
     * Prefix for both the request actions and the broadcast event names; getActionPrefix returns
     * it to callers, while extras use the separate EXTRA_PREFIX.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.garvalix.alquranfull" +
            ".quranmp3.Podcast36441.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.garvalix.alquranfull" +
            ".quranmp3.PlaylistManager.";
    public static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";

    /**
     * Events go out through LocalBroadcastManager, so only receivers in this app process get them.
     * SAVED carries the filename, LOADED the filename and id, EXPANDED the id, NOT_LOADED the
     * status and filename, and ERROR the status plus whichever of filename or id is known.
     */
    public static final String BROADCAST_EVENT_SAVED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EVENT_LOADED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EVENT_EXPANDED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_EVENT_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EVENT_ERROR =
            BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Holds a PlaylistStatus name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    // one day
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is stored in this preferences file so it outlives the service instance and can be
     * read by the static status helpers.
     */
    private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast36441.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy cancel them on the
     * main thread while onHandleIntent uses them on the worker thread; status and cancelled are
     * volatile for the same reason.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist survives between service instances and is shared by every request
     * and by getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Podcast36441_PlaylistManager() {
        super("Podcast36441_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN for each new instance; the stored preference
        // is not reset here.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load request with max age 0, so the stored playlist is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast36441_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when it is recent enough, otherwise null with the reason left in
     * status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed loader also yields null and
     * leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
                    // which is above the limit, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts
                        // LOADED.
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
     * Reads the persisted status and defaults to UNKNOWN when nothing has been saved yet;
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper packageContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            packageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if(preferences.contains(PREF_NAME_STATUS)) {
                status = PlaylistStatus.valueOf(preferences
                    .getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    
    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise status goes to SAVING and then to SAVED or ERROR_SAVING, each with its
     * matching broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // Updates the field and the preference together. broadcastError reads the field, so status
        // must be set before an error is broadcast.
        saveStatus(PREF_NAME_STATUS, this.status = status);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EVENT_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // localBroadcastManager is assigned in onCreate, which the framework runs before any
        // intent reaches onHandleIntent.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus stat) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value; this blocking write happens on the worker thread.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EVENT_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status, not the field, so they work from any component that
     * has a Context.
     */
    static boolean isExpanding(ContextWrapper packageContext) {
        return getStatus(packageContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus stat = getStatus(packageContext); 
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus stat = getStatus(packageContext); 
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unless a save is under way, a pending or running load is cancelled by setting its state
        // directly. A pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // interrupt a load but not a save
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent the intent to be handled asynchronously
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sets this extra to 0; a caller that omits it gets the
            // one-day default.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist result = loadPlaylist(fileName, maxAgeMillis);
            
            // The cancel flag from onStartCommand, or a cancelled loader or expander, turns any
            // outcome into CANCELLED_LOADING. The flag is never cleared, so it stays true for the
            // rest of this service instance.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            // A null result covers STALE, NOT_FOUND and ERROR_LOADING; NOT_LOADED carries the
            // current status so a receiver can tell them apart.
            if (result == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_EVENT_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            
            Playlist currentPlaylist = result;
            if (currentPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_EVENT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigns the static field, so the loaded playlist becomes the source for later
                // expand and save requests.
                this.currentPlaylist = currentPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion needs a playlist that was already loaded or set through
            // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with neither a filename
            // nor an id.
            Playlist sourcePlaylist = this.currentPlaylist;
            if (sourcePlaylist != null) {
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    (!"".equals(fileName)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
                // Each of the four resource ids defaults to 0 when its extra is missing; they name
                // the string arrays handed to addTracks.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                        
                        if (expander != null) {
                            final String[] files =
                                resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            
                            // Metadata is copied from the source, so the built playlist keeps its
                            // description, category, author and image while its tracks are the
                            // ones added from the resource arrays.
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                
                // If the expander was cancelled during addTracks or build, that result wins over
                // any playlist that was built.
                if ((expander != null) && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                    return;
                }
            
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; after that, the static field is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EVENT_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, this.currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving starts only after EXPANDED has been broadcast, and status then moves
                    // on to SAVING and to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName =
                intent.getStringExtra(EXTRA_FILENAME);
                
            // Saves the static currentPlaylist; if none has been loaded or expanded yet,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel takes effect while an
        // earlier intent is still being handled on the worker thread. The cancel intent is then
        // passed to the superclass like any other, and onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
