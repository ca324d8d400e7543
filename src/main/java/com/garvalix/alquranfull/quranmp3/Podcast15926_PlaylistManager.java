/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers without binding. A loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE requests read, so EXPAND needs an earlier successful LOAD or a
 * setSharedPlaylist call. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * the running loader and expander and stops the service.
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

public class Podcast15926_PlaylistManager
  extends IntentService
{
  /**
   * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
   * write visible there.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each request and read from the main thread by onDestroy and onStartCommand, hence
   * volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives a single service instance; written after a successful LOAD or EXPAND
   * and by setSharedPlaylist.
   */
  private static Playlist sharedPlaylist = null;
  /**
   * In-memory copy of the persisted status; the error and not-loaded broadcasts put its name in
   * their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast15926_PlaylistManager()
  {
    super("Podcast15926_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
   * accepted; an intent without this extra gets a one-day limit instead.
   */
  static Intent buildLoadIntent(Context paramContext, String fileName)
  {
    Intent localIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.LOAD",
                              null,
                              paramContext,
                              Podcast15926_PlaylistManager.class);
    localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Matches the action and broadcast names used here, so receivers can build filters from it; the
   * extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.";
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any component
   * holding a ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper) { return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds a new loader for each call and keeps it in the field so a CANCEL can reach it. Returns
   * null when the load is cancelled, fails, is stale or throws. Cancellation and hasFailed leave
   * the status at LOADING, which the caller set before calling.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (this.loader.isCancelled())
          return playlist;
        if (this.loader.hasFailed())
        {
          return playlist;
        }

        // Example: a file stamped one hour before startTime gives age 3,600,000 ms, which passes
        // the default one-day limit of 86,400,000 ms. A timestamp ahead of the clock gives a
        // negative age.
        long age = startTime - this.loader.timestamp;

        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          // AudioService is told about the playlist before the caller broadcasts PLAYLIST_LOADED.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must come first to get
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }

      catch (IOException localIOException)
      {
        localIOException.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A missing key yields UNKNOWN. valueOf throws on an unknown name; every stored value is written
   * through name() in saveStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }

  static void setSharedPlaylist(Playlist paramPlaylist) {
    sharedPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast.
   * Otherwise SAVING is set before the loader is replaced, which makes onDestroy leave this loader
   * alone.
   */
  private void savePlaylist(Playlist paramPlaylist, String fileName) {
    if ((paramPlaylist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }

      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(fileName);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * The field is set first so any broadcast built afterwards carries the new status. commit writes
   * synchronously, so readStatus sees the value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String key, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(key, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Always carries the status name, so receivers can tell which failure happened; the file name
   * and id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastSaved(String fileName) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any onHandleIntent call; every broadcast method depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending loader is marked cancelled unless a save is in progress. A running or
    // pending expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String action = paramIntent.getAction();
      String fileName;
      long maxAgeMillis;
      if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the extras are checked, so pollers see the service as busy at once.
        setStatus(PlaylistStatus.LOADING);
        fileName = paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
        // An absent extra means a one-day limit; buildLoadIntent sends 0, which disables the
        // limit.
        maxAgeMillis = paramIntent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist localPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked first, so a cancelled request is reported as CANCELLED_LOADING
          // even if a playlist came back.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (localPlaylist != null) {
            if (localPlaylist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced before the broadcast, so receivers calling
              // getSharedPlaylist get the new one.
              sharedPlaylist = localPlaylist;
              localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            // Reached for a stale, missing, unreadable or failed load; the STATUS extra tells
            // which.
            Intent localIntent = new Intent();
            localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.EXPAND".equals(action))
      {
        // Expansion works on the shared playlist; if none has been loaded or set, it stops with
        // ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = sharedPlaylist;
        if (localPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = localPlaylist.id;
        boolean saveAfterExpanding;
        // All four ids default to 0, so callers must supply real string-array resources for
        // getStringArray to succeed.
        int filesResId = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        fileName = paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
        // A null file name passes this test when the flag is set; savePlaylist then reports
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        else
          saveAfterExpanding = false;
        Playlist localExpandedPlaylist = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        } else if (localPlaylist != null) {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The expander takes the source id and title, copies the other metadata fields, and
            // then appends tracks from the four arrays taken position by position.
            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.expander != null)
            {
              String[] arrayOfFiles = localResources.getStringArray(filesResId);
              String[] arrayOfTitles = localResources.getStringArray(titlesResId);
              String[] arrayOfDescriptions = localResources.getStringArray(descriptionsResId);
              String[] arrayOfTrackTypes = localResources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.author = localPlaylist.author;
              localExpander.link = localPlaylist.link;
              localExpander.description = localPlaylist.description;
              localExpander.imageUrl = localPlaylist.imageUrl;
              localExpandedPlaylist = localExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (localExpandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified before the expanded playlist replaces the shared one and
          // before the broadcast goes out.
          AudioService.onPlaylistExpanded(localPlaylist);
          if (localExpandedPlaylist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            sharedPlaylist = localExpandedPlaylist;
            localIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(localExpandedPlaylist, fileName);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, playlistId);
        }

      }
      else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever the shared playlist is; savePlaylist turns a null playlist into
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, paramIntent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // IntentService runs onStartCommand on the main thread while onHandleIntent runs on the
    // worker, so handling CANCEL here can reach a job already in progress. The intent still goes
    // to super and is queued, and onHandleIntent then does nothing with it.
    if ((paramIntent != null) && ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
