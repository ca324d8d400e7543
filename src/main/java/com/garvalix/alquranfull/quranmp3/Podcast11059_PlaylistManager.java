/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. Requests arrive as intents. onHandleIntent handles them one at a time
 * on a worker thread, while cancel requests are acted on at once in onStartCommand. The working
 * playlist lives in a static field: load and expand replace it, and expand and save read it. Every
 * status change is written to shared preferences so the static query helpers can read it from any
 * component. Broadcasts for errors and unloaded playlists carry the status name at the moment they
 * are sent.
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

public class Podcast11059_PlaylistManager extends IntentService {
   final static String INTENT_PREFIX = "com.garvalix.alquranfull.quranmp3.";
   final static String PACKAGE_PREFIX = INTENT_PREFIX + "Podcast11059.";
   /**
    * Unlike the action and broadcast prefixes, extra keys are built from INTENT_PREFIX directly,
    * without the PACKAGE_PREFIX segment.
    */
   final static String EXTRA_PREFIX = INTENT_PREFIX + "PlaylistManager.extra.";
   //actions
   final static String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.action.";
   final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
   final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
   final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
   final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
   //broadcast actions
   final static String BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";
   final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   //extras
   final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   //preferences
   final static String PREF_FILE = PACKAGE_PREFIX + "PlaylistManager";
   final static String PREF_STATUS = "STATUS";

   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * no shown code sets it back to false.
    */
   private volatile boolean cancelled;
   /**
    * Static so that it outlives each service instance; other classes reach it through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Shared by loading and saving, so onDestroy checks status to tell which kind of job it holds
    * before cancelling it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   /**
    * Mirrors the value persisted by setStatus and is the status embedded in error and not-loaded
    * broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Podcast11059_PlaylistManager() {
      super(Podcast11059_PlaylistManager.class.getSimpleName());
   }

   static Intent createLoadIntent(final Context context,
         final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11059_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of zero disables the staleness test in loadPlaylist, so a file of any age is
      // accepted.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null on cancellation, failure, staleness or an exception, and records which one it
    * was in status.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
      Playlist playlist = null;
      try {
         loader = new Playlist.PlaylistLoader();
         if (loader != null) {
            final long when = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed load returns without a status change, so status stays LOADING
            // as set by onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed())
               return playlist;

            final long lastModified = loader.timestamp;
            // For example, with when at 10,000 and a timestamp of 4,000 the age is 6,000, so a
            // limit of 5,000 marks it STALE; a negative age means the timestamp is in the future
            // and is also treated as stale.
            final long age = (when - lastModified);
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
         }
      } catch (final FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   static PlaylistStatus readStatus(final ContextWrapper c) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains(PREF_STATUS)) {
            // valueOf needs an exact constant name; saveStatus always stores status.name(), so
            // values written by this class parse back.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            return status;
         }
      }
      return status;
   }

   public static String getActionPrefix() {
      // Both ACTION_PREFIX and BROADCAST_PREFIX start with this string, so a caller can match
      // every action and broadcast of this service with one prefix.
      return PACKAGE_PREFIX + "PlaylistManager.";
   }

   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename) {
      // A null or empty filename is rejected before any loader is created, and the error broadcast
      // carries ERROR_SAVING.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // The loader wraps the given playlist only to use its save routine, which is why
         // onDestroy leaves the loader alone while status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            } catch (final IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      // The field and the preference are updated together so the static readers and the broadcasts
      // agree.
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastSaved(final String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void saveStatus(final String name, final PlaylistStatus status) {
      final SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(name, status.name());
            // commit writes synchronously, so once setStatus returns, a readStatus call from
            // another component sees the new value.
            editor.commit();
         }
      }
   }

   private void broadcastError(final String filename, final String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the current status field, so callers set the error status before calling this method.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper c) {
      // These helpers read the persisted preference, not the instance field, so they work even
      // when no service instance exists.
      final PlaylistStatus status = readStatus(c);
      if (status == PlaylistStatus.EXPANDING)
         return true;
      else
         return false;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper c) {
      final PlaylistStatus status = readStatus(c);
      if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
         return true;
      else
         return false;
   }

   static boolean isSavingOrExpanding(final ContextWrapper c) {
      final PlaylistStatus status = readStatus(c);
      if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
         return true;
      else
         return false;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is not interrupted; only a pending or running load is marked cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit defaults to 86,400,000 ms, which is 24 hours;
            // createLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading returns, so a playlist that did load is still
            // reported as CANCELLED_LOADING if cancel arrived meanwhile.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else {
               if (playlist != null) {
                  if (playlist != null) {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before broadcasting, so receivers calling
                     // getCurrentPlaylist see the new one.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                  // itself failed or was cancelled.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever playlist was last loaded, expanded or set; with none,
            // nothing is expanded.
            final Playlist original = currentPlaylist;
            if (original == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            Playlist playlist = null;
            // Captured up front so the later error broadcasts can name the playlist without
            // touching original again.
            final String playlistId = original.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, original.id);
               return;
            } else {
               if (original != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // The expander starts from the original playlist's id and title, then gains
                     // the tracks from the four string-array resources named by the extras.
                     expander = new Playlist.PlaylistExpander(original.id, original.title);
                     if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.folder = original.folder;
                        playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            }
            // The expander can be cancelled from onStartCommand while addTracks runs, so its state
            // is checked before the result is trusted.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told of the expansion before currentPlaylist is replaced and
               // before the broadcast is sent.
               AudioService.onPlaylistExpanded(original);
               if (playlist != null) {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               // The expanded playlist is saved only after the expanded broadcast is sent, so
               // receivers get EXPANDED before SAVED or an error.
               if (saveAfterExpanding)
                  savePlaylist(playlist, filename);
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets this status again or replaces it with ERROR_SAVING; it saves the
            // static current playlist, not one carried in the intent.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // stopSelf leads to onDestroy, which also cancels any loader or expander that is still
            // pending or running.
            stopSelf();
         }
      }
      // The cancel intent is still handed to the superclass and queued, and onHandleIntent then
      // ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
