/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks a branch by action. Loading
 * reads a file through a PlaylistLoader and may reject old data. Expanding builds a bigger
 * playlist from four string-array resources and may then save it. Every step writes a
 * PlaylistStatus into SharedPreferences, so the static isLoading and isSavingOrExpanding checks
 * can read progress from other components. The parsed playlist is kept in a static field that
 * survives the service instance and is read back by getLoadedPlaylist. Cancel requests are caught
 * in onStartCommand on the main thread, before they queue behind running work.
 */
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

public class Podcast36259_PlaylistManager extends IntentService {
    
    /**
     * Every action, broadcast action and the preferences file name start with this prefix.
     * Receivers must match the broadcast actions exactly.
     */
    private static final String ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extras use a different prefix from the actions, so any sender or receiver must build extra
     * keys from this constant.
     */
    private static final String EXTRA_PREFIX ="com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";
    
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so a playlist loaded or expanded by one service instance is still there for later
     * instances and for other callers of getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile Playlist.PlaylistLoader loader;
    
    public Podcast36259_PlaylistManager() {
        super("Podcast36259_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without the extra, the default would be one day.
     */
    static Intent newLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast36259_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been saved yet. A stored string that matches no enum
     * constant would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or the file is missing. The status
     * says which case it was, and broadcastPlaylistNotLoaded sends that status on.
     */
    private Playlist loadPlaylist(String fileName, long expirationMillis) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load() so the time spent loading doesn't count toward
                // the data's age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }

                // Data older than expirationMillis, or dated in the future, is stale
                long dataAge = currentTime - this.loader.timestamp;
                // Example: with a one-day limit of 86,400,000 ms, a timestamp two days old gives
                // an age of 172,800,000, which is past the limit, so the result is STALE. A
                // timestamp ahead of the clock gives a negative age and is also STALE.
                if (expirationMillis > 0
                        && (dataAge < 0 || dataAge > expirationMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only when the load succeeded and the data is fresh.
                AudioService.onPlaylistLoaded((playlist));
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or an empty name is reported as a save error and nothing is written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader type wrapped around the playlist, and it becomes this.loader so
        // onDestroy and cancel can reach it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
            this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call on another thread sees the
                // new status once setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * The in-memory copy serves broadcasts from this instance, and the stored copy serves the
     * static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading as well as saving, so both checks report true during an
        // expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status name comes from the field, so callers must call setStatus before this for
     * receivers to see the right failure.
     */
    private void broadcastError(String fileName, String playlistId) {
        
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while a save is running. That lets an interrupted
        // save go on, while a running load is cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a bad request still shows
                // LOADING briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final long expirationMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, expirationMillis);
                // A cancel that arrives during the load overrides whatever status loadPlaylist
                // set, and it is reported as an error, not as not loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already in memory, so a load must succeed first.
                // Without one, ERROR_EXPANDING is reported.
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // The four resource ids default to 0, so a sender must supply every one of them
                // for getStringArray to find the arrays.
                int filesResourceId = intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An empty name turns saving off. A null name doesn't, and then savePlaylist
                // reports ERROR_SAVING after a successful expansion.
                boolean savePlaylist =
                    "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] fileNames = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            this.expander.author = playlist.author;
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = this.
                                expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives while addTracks is running is checked here, after the
                // build, and it takes precedence over a built result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded((playlist));
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs on the same worker thread, so its status and broadcast follow
                    // the PLAYLIST_EXPANDED broadcast.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is in memory. If none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // The onStartCommand() method takes care of this
            }
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is replaced before the broadcast, so a receiver that calls
            // getLoadedPlaylist gets the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the playlist is stored before sending so receivers can fetch it
            // by the broadcast's id.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is caught here on the main thread because onHandleIntent would only reach it
        // after the current job ends. The flag and the loader and expander states are what the
        // worker checks to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
