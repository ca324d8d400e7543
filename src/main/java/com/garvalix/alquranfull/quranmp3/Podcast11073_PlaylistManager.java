/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time. It reports outcomes through local broadcasts and records each stage as a
 * PlaylistStatus in private SharedPreferences, which the static helpers read from any component.
 * The static currentPlaylist carries state between intents: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE only do useful work after a successful
 * LOAD. CANCEL is handled in onStartCommand on the calling thread, so it takes effect while queued
 * work is still running.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11073_PlaylistManager extends IntentService {
  
  /**
   * Actions and broadcasts use this prefix, while extras use the different prefix below, so
   * senders and receivers must build both strings exactly as declared here.
   */
  private static final String INTENT_ACTION_PREFIX = 
      "com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.";

  private static final String INTENT_EXTRA_PREFIX =
      "com.garvalix.alquranfull.quranmp3.PlaylistManager.";
  
  private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
  
  // Broadcast outgoing action strings.
  private static final String BROADCAST_PLAYLIST_LOADED = 
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = 
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = 
      INTENT_ACTION_PREFIX + "broadcast.ERROR";
  
  // Intent parameter names (extras).
  private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Name of the private preferences file whose STATUS key holds PlaylistStatus.name() of the
   * latest stage.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES =
      "com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager";
  
  private static final String STATUS = "STATUS";
  
  /**
   * Created in onCreate, so every broadcast helper depends on onCreate having run first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so the playlist outlives each service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  // Set once cancellation is requested, to prevent any other playlist
  // processing that might be queued.
  private volatile boolean cancelled = false;
  
  /**
   * In-memory copy of the last stage, put into EXTRA_STATUS by broadcasts, so updateStatus must
   * run before each broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Volatile because onStartCommand and onDestroy cancel these from another thread while
   * onHandleIntent uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Podcast11073_PlaylistManager() {
    super("Podcast11073_PlaylistManager");
  }
  
  public static String getActionPrefix() {
    return INTENT_ACTION_PREFIX;
  }
  
  /**
   * If the key is absent the result is UNKNOWN; a stored string that is not an enum name would
   * make valueOf throw IllegalArgumentException, but saveStatus only ever writes names.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistManagerPreferences = 
        context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
    if (playlistManagerPreferences != null && playlistManagerPreferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(playlistManagerPreferences.getString(STATUS, 
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast11073_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    int maxAge = 0;
    // Cast to long so that getLongExtra in onHandleIntent reads it; a value stored as int would be
    // read back as the 24-hour default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) maxAge);
    return intent;
  }
  
  /**
   * These checks read the persisted status, not the status field, so they work from any component
   * without a reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null whenever the playlist is not accepted; status then tells why, except after a
   * cancelled or failed load, where it stays as the caller left it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (null != loader) {
      try {
        // Taken before loading so the time the load takes does not count toward the age.
        long nowMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: maxAgeMillisecs 86,400,000 with a timestamp two hours old gives an age of
          // 7,200,000, so the result is FRESH; a timestamp in the future gives a negative age and
          // is STALE unless the limit is 0 or less.
          long ageMillisecs = nowMillisecs - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Wraps the playlist in a loader to reuse its save, and stores it in the loader field so that
   * onDestroy sees it; status moves SAVING to SAVED or ERROR_SAVING, each outcome with a
   * broadcast.
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(p);
    if (null == loader) return;
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously, so readStatus in another component sees the new stage once this
   * returns.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences playlistManagerPreferences =
        getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
    if (playlistManagerPreferences != null) {
      SharedPreferences.Editor ed = playlistManagerPreferences.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        ed.commit();
      }
    }    
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader is not cancelled while saving, so a save in progress is allowed to finish rather than
   * be cut off.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && null != loader && 
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != expander && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra defaults to 24 hours. createLoadIntent always sets 0,
        // meaning no age limit.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename is reported as ERROR_LOADING without touching the loader.
        if (null == filename || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist p = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel that arrives during the load wins even if a playlist was read: it is reported
        // as CANCELLED_LOADING and currentPlaylist is left unchanged.
        if (!cancelled && (loader == null || !loader.isCancelled())
                && (expander == null || !expander.isCancelled())) {
          if (p != null) {
            if (p != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = p;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
          }
        } else {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } 
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist p = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        if (null != p) {
          playlistId = p.id;
          // Each id must name a string-array resource; an absent extra gives 0, which
          // getStringArray rejects with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so saving can still be requested;
          // savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = 
              (!"".equals(filename)) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else if (p != null) {
            Resources r = getResources();
            if (r != null) {
              // The expander starts from the current playlist's id and title, and its folder is
              // copied across so the expanded playlist keeps it.
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (null != expander) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions =	r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                
                // Copy p's existing data to the new playlist.
                expander.folder = p.folder;
                expander.title = p.title;
                
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel received during addTracks or build marks the expander cancelled, and that
          // case is reported rather than the result.
          if (null != expander && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
          }
          else {
            if (expandedPlaylist != null) {
              updateStatus(PlaylistStatus.EXPANDED);
  
              AudioService.onPlaylistExpanded(p);
              
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means a later SAVE intent writes the expanded
                // playlist.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving comes after the expanded broadcast, so status moves EXPANDED, then SAVING,
              // then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // If no playlist is loaded, savePlaylist immediately replaces this SAVING status with
        // ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here; cancellation is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so cancellation reaches the loader or
   * expander in use now; the CANCEL intent is still passed to super, and onHandleIntent ignores
   * it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intercept cancellation, so that we can shutdown on demand.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Stays true for the rest of this instance: a later LOAD is then reported as cancelled and a
      // later EXPAND as CANCELLED_EXPANDING, but SAVE does not check it.
      cancelled = true;
      if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (null != expander) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId); 
  }

}
