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
 * Runs each intent in turn on one worker thread. Every status change is also written to shared
 * preferences, so other components can read it through readStatus without binding to the service.
 */
public class Podcast16229_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it outlives any one service instance. It is read and replaced by LOAD,
     * EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast16229_PlaylistManager()
    {
        super("Podcast16229_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * it is.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.LOAD", null, paramContext, Podcast16229_PlaylistManager.class);
        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * for the missing, stale and unreadable cases is set here.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localPlaylistLoader = this.loader;
        Playlist localPlaylist = null;
        if (localPlaylistLoader != null)
        {
            PlaylistStatus localPlaylistStatus;
            try
            {
                // The clock is read before reading the file, so time spent reading does not count
                // toward the age.
                long l = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // a file dated in the future counts as stale as well
                    long l1 = l - this.loader.timestamp;
                    // For example, a max age of 86400000 with a timestamp written 90000000 ms
                    // before l gives STALE. A max age of 0 or less skips this check.
                    if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return localPlaylist;
                    }
                    localPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                return localPlaylist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        return localPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
        return localPlaylistStatus;
    }

    public static String getPrefix()
    {
        return PREFS_NAME + '.';
    }

    static void setLoadedPlaylist(Playlist paramPlaylist)
    {
        loadedPlaylist = paramPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
     * an error broadcast. An IOException ends the same way.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(paramString);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(paramString, null);
    }

    /**
     * The field and the stored preference are kept in step. The field is what the broadcasts
     * report.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        saveStatusPref("STATUS", paramPlaylistStatus);
    }

    private void sendPlaylistSavedBroadcast(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                localEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called before this.
     */
    private void sendErrorBroadcast(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so a write already under way is
        // left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String str = paramIntent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.LOAD".equals(str))
            {
                setStatus(PlaylistStatus.LOADING);
                String str1 = paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86400000 ms, which is 24
                // hours.
                long l = paramIntent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails before any file access.
                if ((str1 == null) || ("".equals(str1)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(str1, null);
                    return;
                }
                Playlist localPlaylist = loadPlaylist(str1, l);
                // Cancellation is checked after loading. A CANCEL flag, a cancelled loader or a
                // cancelled expander all turn the result into CANCELLED_LOADING, even when a
                // playlist was read.
                if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                {
                    if (localPlaylist != null)
                    {
                        if (localPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is set before the broadcast, so receivers
                            // calling getLoadedPlaylist get the new playlist.
                            loadedPlaylist = localPlaylist;
                            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", str1);
                            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", str1);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(str1, null);
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.EXPAND".equals(str))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist already held in loadedPlaylist. With none, it
                // ends as ERROR_EXPANDING with neither filename nor id.
                Playlist localPlaylist1 = loadedPlaylist;
                if (localPlaylist1 != null)
                {
                    String str9 = localPlaylist1.id;
                    // All four array resource ids must be supplied. Each defaults to 0, which
                    // getStringArray cannot resolve.
                    int i = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str10 = paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                    int n = 0;
                    // A null filename also passes this check. savePlaylist then rejects it, and
                    // the expand ends in ERROR_SAVING.
                    if (!"".equals(str10))
                    {
                        boolean bool3 = paramIntent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        n = 0;
                        if (bool3)
                            n = 1;
                    }
                    Playlist localPlaylist2;
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, localPlaylist1.id);
                        localPlaylist2 = null;
                        return;
                    }
                    else
                    {
                        localPlaylist2 = null;
                        if (localPlaylist1 != null)
                        {
                            Resources localResources = getResources();
                            localPlaylist2 = null;
                            if (localResources != null)
                            {
                                this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                                localPlaylist2 = null;
                                if (this.expander != null)
                                {
                                    String[] arrayOfString1 = localResources.getStringArray(i);
                                    String[] arrayOfString2 = localResources.getStringArray(j);
                                    String[] arrayOfString3 = localResources.getStringArray(k);
                                    String[] arrayOfString4 = localResources.getStringArray(m);
                                    Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                    localPlaylistExpander.author = localPlaylist1.author;
                                    localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
                                    localPlaylistExpander.description = localPlaylist1.description;
                                    localPlaylistExpander.link = localPlaylist1.link;
                                    localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so the expanded playlist is
                    // dropped.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, str9);
                        return;
                    }
                    if (localPlaylist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist1);
                        if (localPlaylist2 != null)
                        {
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent2.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one before receivers are
                            // told about it.
                            loadedPlaylist = localPlaylist2;
                            localIntent2.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                            this.broadcastManager.sendBroadcast(localIntent2);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (n != 0)
                            savePlaylist(localPlaylist2, str10);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, str9);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.SAVE".equals(str))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current. With none loaded, the result is
                // ERROR_SAVING.
                Playlist localPlaylist4 = loadedPlaylist;
                String str7 = paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(localPlaylist4, str7);
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.CANCEL".equals(str))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // This runs on the main thread as soon as the intent arrives, so it can stop work the
        // worker thread is doing. The cancelled flag is never cleared, so later LOAD or EXPAND
        // intents handled by this instance also end as cancelled.
        if ((paramIntent != null) && ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
