/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and announces each outcome through local broadcasts. Each step's progress is written as a
 * PlaylistStatus both to a volatile field and to private preferences, so the static query methods
 * can report it to other components without an instance. The static currentPlaylist carries the
 * result of one intent to the next: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE then
 * work on whatever it holds. CANCEL is handled in onStartCommand on the main thread, where it sets
 * flags and marks the loader and expander cancelled; the worker thread checks these after loading
 * and after expanding.
 */
package com.garvalix.alquranfull.quranmp3;

import static com.garvalix.alquranfull.quranmp3.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistExpander;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistLoader;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11053_PlaylistManager extends IntentService
{
   /**
    * Name of the private preferences file that saveStatus writes and readStatus reads; the status
    * is stored under the key "STATUS".
    */
   private static final String PREFERENCES = "com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager";

   /**
    * Static, so it outlives each service instance; IntentService stops itself once its queue is
    * empty, and a later EXPAND or SAVE reads what an earlier LOAD stored here.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because the worker thread writes it while onDestroy and broadcastError read it; it
    * mirrors the last value written to preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Kept in a field so onStartCommand and onDestroy, both on the main thread, can mark the loader
    * cancelled while the worker is inside load or save.
    */
   private volatile PlaylistLoader fileLoader;
   private volatile PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared in this class, so every later check by this
    * instance sees it as true.
    */
   private volatile boolean cancelled;

   /**
    * Assigned in onCreate; the broadcast helpers depend on it, which is satisfied because the
    * framework calls onCreate before any intent is handled.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    *  Constructor
    */

   public Podcast11053_PlaylistManager()
   {
      // IntentService uses this string as the name of its worker thread.
      super("Podcast11053_PlaylistManager");
   }

   /**
    *  Creates and returns intent to load the specified playlist file
    *
    *  @param context               Context of calling activity
    *  @param playlistFileFilename  Name of file containing playlist
    *
    *  @return Intent to load playlist
    */

   static Intent createLoadIntent(Context context, String playlistFileFilename)
   {
      Intent intent = new Intent(context, Podcast11053_PlaylistManager.class);

      intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.LOAD");

      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", playlistFileFilename);
      // Zero overrides the 86,400,000 ms default that onHandleIntent applies when this extra is
      // missing, so a load started through this method accepts a playlist file of any age.
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // Zero = no age limit

      return intent;
   }

   /**
    *  Loads the playlist file; returns null if it is stale, missing or could not be loaded
    */

   private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistAgeMilliseconds)
   {
      Playlist playlist = null;

      fileLoader = new PlaylistLoader();

      if (fileLoader != null)
      {
         try
         {
            // The time is taken before loading, so the age below is measured from the moment
            // loading began rather than when it finished.
            long now = System.currentTimeMillis();

            fileLoader.load(this, playlistFileName);

            // A cancelled or failed load that throws nothing leaves the playlist null and the
            // status unchanged at LOADING, as set by onHandleIntent.
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
            {
               // Example: a timestamp 1,000 ms older than now gives an age of 1,000, which passes
               // the default limit of 86,400,000 ms; a timestamp ahead of now gives a negative
               // age, which counts as stale unless the limit is zero or less.
               long playlistAge = now - fileLoader.timestamp;

               if (maxPlaylistAgeMilliseconds <= 0 || ((playlistAge >= 0) &&
                                                       (playlistAge <= maxPlaylistAgeMilliseconds)))
               {
                  playlist = fileLoader.getPlaylist(this);

                  setStatus(FRESH);

                  // AudioService is told of the new playlist here, before onHandleIntent stores it
                  // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // The null return leads onHandleIntent to broadcast PLAYLIST_NOT_LOADED carrying this
            // NOT_FOUND status.
            setStatus(NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();

            setStatus(ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    *  Reads status from private preference file
    *
    *  @param context     Context for reading private preferences
    *
    *  @return Status value read from preferences
    */

   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      // Returned when no status has ever been saved, or when the preferences cannot be opened.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
         final String STATUS_KEY = "STATUS";

         if (sharedPreferences.contains(STATUS_KEY))
         {
            String statusText = sharedPreferences.getString(STATUS_KEY, UNKNOWN.name());

            // saveStatus stores the enum constant's name(), so valueOf turns that text back into
            // the same constant.
            status = PlaylistStatus.valueOf(statusText);
         }
      }

      return status;
   }

   /**
    *  Returns prefix of this service's intent action names
    *
    *  @return Action name prefix
    */

   public static String getPrefix()
   {
      // Every action and broadcast name used by this service starts with this prefix.
      return "com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that a later SAVE or EXPAND intent will use, without a
    * LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private void savePlaylist(final Playlist playlist, final String fileName)
   {
      // A null playlist, a null file name or an empty file name skips the save and falls through
      // to the ERROR_SAVING path below.
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(SAVING);

         // Stored in fileLoader so that onDestroy can see it, though onDestroy leaves the loader
         // alone while the status is SAVING.
         fileLoader = new PlaylistLoader(playlist);

         if (fileLoader == null)
         {
            return;
         }

         try
         {
            fileLoader.save(this, fileName);

            setStatus(SAVED);
            broadcastPlaylistSaved(fileName);

            // Returning here keeps a successful save from reaching the error broadcast below.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Reached after invalid input or an IOException from save; the error broadcast carries the
      // file name, which may be null.
      setStatus(ERROR_SAVING);
      broadcastError(fileName, null);
   }

   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      // The status is persisted on every change so that readStatus, called from other components,
      // sees the same value as this instance.
      saveStatus("STATUS", status);
   }

   /**
    *  Broadcasts the PLAYLIST_SAVED intent
    *
    *  @param fileName     Name of file in which playlist saved
    */

   private void broadcastPlaylistSaved(final String fileName)
   {
      Intent intent = new Intent();

      intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);

      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(final String key, PlaylistStatus status)
   {
      SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
         SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

         if (sharedPreferencesEditor != null)
         {
            sharedPreferencesEditor.putString(key, status.name());
            // commit writes synchronously, so the new status is in the preferences file before the
            // worker thread moves on to broadcast.
            sharedPreferencesEditor.commit();
         }
      }
   }

   /**
    *  Broadcasts the ERROR intent
    *
    *  @param fileName     Name of file to include in message
    *  @param playlistId   ID of playlist to include in message
    */

   private void broadcastError(final String fileName, final String playlistId)
   {
      Intent intent = new Intent();

      intent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the status field, so callers set the specific error status immediately before calling
      // this method.
      intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());

      if (fileName != null)
      {
         intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null)
      {
         intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

   /**
    *  Returns currently loaded Playlist
    *
    *  @return Current Playlist object
    */

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    *  Indicates if playlist is being expanded
    *
    *  @param context     Context for reading private preferences
    *
    *  @return True if playlist expanding
    */

   static boolean isExpanding(final ContextWrapper context)
   {
      // Reads the persisted status, not the instance field, so it works from any context without a
      // running service.
      return (readStatus(context) == EXPANDING);
   }

   /**
    *  Indicates if playlist is loading or expanding
    *
    *  @param context     Context for reading private preferences
    *
    *  @return True if playlist is loading or expanding
    */

   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return ((status == LOADING) || (status == EXPANDING));
   }

   /**
    *  Indicates if playlist is saving or expanding
    *
    *  @param context     Context for reading private preferences
    *
    *  @return True if playlist is saving or expanding
    */

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return ((status == SAVING) || (status == EXPANDING));
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Get broadcast manager instance

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // onDestroy runs on the main thread and may overlap a load still running on the worker;
      // while saving, the loader's state is not changed.
      if (status != SAVING)
      {
         if (fileLoader != null)
         {
            if (fileLoader.isPending() || fileLoader.isRunning())
            {
               fileLoader.state = LoaderState.CANCELLED;
            }
         }
      }

      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      // IntentService delivers queued intents here one at a time, in arrival order, on its worker
      // thread.
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.LOAD".equals(action))
         {
            // Persisted first, so isLoadingOrExpanding reports true for the whole time the file is
            // being read.
            setStatus(LOADING);

            final String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
            // With the extra missing, the limit defaults to 86,400,000 ms (24 hours);
            // createLoadIntent always sends 0, meaning no limit.
            final long maxPlaylistAgeMilliseconds = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                        86400000L);

            if ((fileName == null) || "".equals(fileName))
            {
               setStatus(ERROR_LOADING);
               broadcastError(fileName, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMilliseconds);

               // Cancellation takes priority over a loaded playlist; the expander check also
               // covers an expander left cancelled by an earlier EXPAND on this same instance.
               if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
                                ((expander  != null) && expander.isCancelled()))
               {
                  setStatus(CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (playlist == null)
               {
                  Intent notLoadedIntent = new Intent();

                  notLoadedIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS", status.name());
                  notLoadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);

                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
               else
               {
                  Intent loadedIntent = new Intent();

                  loadedIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // Stored before the broadcast, so receivers that call getCurrentPlaylist get the
                  // new playlist.
                  currentPlaylist = playlist;

                  loadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                  broadcastManager.sendBroadcast(loadedIntent);
               }
            }
         }
         else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(EXPANDING);

            // Copy of the static field, so the whole expansion works on one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null)
            {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               Playlist expandedPlaylist = null;

               final String sourcePlaylistId = sourcePlaylist.id;

               // Each of these four ids is passed to getStringArray below, so the caller must
               // supply all of them as string-array resource ids.
               final int filesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               String playlistFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");
               // Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a file name
               // that is not empty.
               boolean saveExpandedPlaylist = (!"".equals(playlistFileName) &&
                                               intent.getBooleanExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               // A CANCEL that arrived before this point ends the intent before any expansion work
               // begins.
               if (cancelled)
               {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if (sourcePlaylist != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     // Kept in a field so a CANCEL handled on the main thread can call cancel()
                     // while addTracks is running.
                     expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the source's id, title and description.
                        expander.title    = sourcePlaylist.title;
                        expander.description = sourcePlaylist.description;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after build, so a cancel that arrives during addTracks discards the
               // expanded result.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(EXPANDED);

                  // AudioService receives the source playlist, and this call comes before
                  // currentPlaylist is replaced by the expanded one.
                  AudioService.onPlaylistExpanded(sourcePlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent expandedIntent = new Intent();

                     expandedIntent.setAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED find the
                     // expanded playlist through getCurrentPlaylist.
                     currentPlaylist = expandedPlaylist;

                     expandedIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                     broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving comes after the expanded broadcast, so PLAYLIST_SAVED or an error
                  // always follows PLAYLIST_EXPANDED.
                  if (saveExpandedPlaylist)
                  {
                     savePlaylist(expandedPlaylist, playlistFileName);
                  }
               }
               else
               {
                  setStatus(ERROR_EXPANDING);
                  broadcastError(null, sourcePlaylistId);
               }
            }
         }
         else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(SAVING);

            String playlistFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME");

            // Saves whatever currentPlaylist holds now; when it is null, savePlaylist sets
            // ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, playlistFileName);
         }
         else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancel handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         // Intercepted here because onHandleIntent runs queued intents one by one, so a CANCEL
         // handled there would wait until the work it should stop had finished.
         if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.CANCEL".equals(action))
         {
            // The worker thread reads this flag after loading and before and after expanding.
            cancelled = true;

            if (fileLoader != null)
            {
               fileLoader.state = LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any pending or running
            // expander.
            stopSelf();
         }
      }

      // The intent is still passed to the superclass, so CANCEL is also queued for onHandleIntent,
      // which ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
