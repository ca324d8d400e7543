/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so static helpers such as readStatus
 * can report progress to other components without a reference to the service. A LOAD reads a file
 * into the static loadedPlaylist. An EXPAND rebuilds that playlist with tracks taken from
 * string-array resources named in the intent. A SAVE, or an EXPAND asking to save, writes the
 * playlist to a file. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander; the same intent later reaches onHandleIntent and is
 * ignored there.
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

public class Podcast16229_PlaylistManager extends IntentService
{
    /**
     * Names the preferences file holding the "STATUS" key; getPrefix derives a dotted prefix from
     * it.
     */
    private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager";
    /**
     * Volatile because it is written on the worker thread and marked cancelled from onStartCommand
     * and onDestroy on the main thread; each load or save replaces it, and it stays set after the
     * job ends, so callers check its state rather than only its nullness.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN; sendErrorBroadcast and the not-loaded broadcast copy its name, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process; LOAD, EXPAND and
     * setLoadedPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only in onStartCommand; once true on an instance, any LOAD handled later on that
     * instance ends as CANCELLED_LOADING, and any EXPAND stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so the send
     * methods can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast16229_PlaylistManager()
    {
        // The name given to super is used for the IntentService worker thread.
        super("Podcast16229_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist skips the staleness
     * check; an intent without that extra gets the 86400000 ms default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.LOAD", null, context, Podcast16229_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. On a cancelled
     * or failed load without an exception it returns null and leaves the status as the caller set
     * it, LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // Taken before load so the age is measured from when loading began; time spent
                // reading does not count toward it.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // a file dated in the future counts as stale as well
                    long age = now - this.loader.timestamp;
                    // For example, a max age of 86400000 with a timestamp written 90000000 ms
                    // before now gives STALE. A max age of 0 or less skips this check.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent stores the playlist in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one; a missing file maps to NOT_FOUND without printing a
                // stack trace.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, since every path through the try returns.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        return status;
    }

    public static String getPrefix()
    {
        // Appending the char gives PREFS_NAME followed by a single dot.
        return PREFS_NAME + '.';
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE intent will work from.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the file name; success ends in SAVED plus PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            // Set before the save loader replaces this.loader, so onDestroy sees SAVING and leaves
            // the write running instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The field feeds the broadcasts, and the persisted copy feeds readStatus; commit writes
     * synchronously on the worker thread, so a readStatus that runs after it returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is always sent; FILENAME and PLAYLIST_ID are added only when non-null. For example, a
     * cancelled EXPAND passes null and the playlist id, so receivers get STATUS and PLAYLIST_ID
     * only.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, so they reflect the last setStatus
     * call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any broadcast is sent from onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone during SAVING so a write in progress is not cancelled; the
        // loader's state field is set directly to CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (one day) default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails at once without creating a loader.
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // The result is published only if neither the flag, the loader nor the expander
                // shows a cancel; an expander left over from an earlier EXPAND on this instance
                // counts too.
                if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored before sending so receivers calling getLoadedPlaylist see the
                            // new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING or a failed load;
                        // the STATUS extra tells receivers which case applied.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever loadedPlaylist holds; when it is null the branch
                // falls through to ERROR_EXPANDING below.
                Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                    int save = 0;
                    // Since "".equals(null) is false, a missing file name still allows save to be
                    // 1; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName))
                    {
                        boolean saveAfterExpanding = intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        save = 0;
                        if (saveAfterExpanding)
                            save = 1;
                    }
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else
                    {
                        expandedPlaylist = null;
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            expandedPlaylist = null;
                            if (resources != null)
                            {
                                // Only id and title go into the constructor; author, image,
                                // description and link are copied onto the expander before tracks
                                // are added.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                expandedPlaylist = null;
                                if (this.expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.link = playlist.link;
                                    // The four arrays are passed as parallel lists, one entry per
                                    // track, taken from the resource ids in the intent.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the build wins over a playlist the build may still have
                    // returned.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // EXPANDED is persisted before AudioService is notified and the broadcast
                        // is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save != 0)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves loadedPlaylist as it is at this moment; savePlaylist reports an error if
                // it is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so a CANCEL takes
     * effect here at once instead of waiting in the queue; the intent is still passed to super,
     * which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // The flag also covers a job that has not yet created its loader or expander.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
