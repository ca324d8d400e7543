/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete and share it. onStart binds an audio playback service and an audio cache
 * service, and onStop unbinds both. When a service is bound the activity calls it directly;
 * otherwise it sends the same request as a started-service intent. Three local broadcast
 * receivers, registered in onStart, feed playback state, seek position, download progress and
 * cache status back into the status text, seek bar, play/pause buttons and menus. The fields
 * playlist and trackIndex are read by nearly every method. The seek bar value, in milliseconds, is
 * both the resume point sent as SEEK_TO and the progress saved in the cache.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast11071_Episode extends AndromoActivity {
   /**
    * One static checker shared by every instance. isParentReachable is its only user.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Static switch. When false, the context menu leaves out its two download entries and
    * onPrepareOptionsMenu hides the download, cancel and delete options.
    */
   private static boolean downloadEnabled = true;
   /**
    * This screen's index among the app's activities. onCreate looks it up while it is still -1,
    * and loadTrack uses it to build the analytics category.
    */
   int episodeId = -1;
   /**
    * Position of the shown episode in playlist, with -1 meaning none loaded. loadTrack changes it
    * only after the playlist returns an item for the new index. Many checks compare it with the
    * service's trackIndex to tell whether the service is on the shown episode.
    */
   private int trackIndex = -1;
   /**
    * When true the share option is pinned to the toolbar; when false it is removed from the menu.
    */
   private boolean shareEnabled = true;
   /**
    * Starts as STREAM. onStart replaces it with the saved preference. The play button and context
    * entry 15 use it, while context entry 14 always passes STREAM.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   private LocalBroadcastManager broadcastManager;
   /**
    * Runs the delayed status restore after a deletion. It is created with the activity, so its
    * runnables run on the thread that created the activity.
    */
   private final Handler handler = new Handler();
   /**
    * Option menu entries captured in onCreateOptionsMenu. They stay null until the menu exists, so
    * every user checks them for null first.
    */
   private MenuItem gotoTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private TextView statusText;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * audioBound becomes true only after onServiceConnected receives a live service.
    * audioBindRequested is set as soon as bindService is called, so onStart does not bind a second
    * time while a connection is still pending. onStop clears both.
    */
   private boolean audioBound;
   private boolean audioBindRequested;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Same pair of flags as for the audio service, but for the cache service connection.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Visibility the blink runnable applies on its next tick. It is flipped after every tick.
    */
   private boolean blinkVisible;
   private int swatchColor;
   /**
    * Color used for the play/pause icons and the header texts. applyToolbarTint replaces it with a
    * theme text color or a given color.
    */
   private int toolbarTint = -536870913;
   private ProgressBar downloadProgress;
   private Playlist playlist;
   /**
    * Created once so updatePlayPauseButtons can swap the click handler of buttonsView between
    * these two without allocating new listeners.
    */
   private Podcast11071_Episode.PlayClickListener playClickListener = new Podcast11071_Episode.PlayClickListener();
   private Podcast11071_Episode.PauseClickListener pauseClickListener = new Podcast11071_Episode.PauseClickListener();
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Decides, on connection, whether the service's playlist or this activity's playlist wins, then
    * syncs the seek bar, menu and blink state.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The service object is read from the binder's reference. If it is already gone, the
         // binding is not marked as done.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         if(audioService == null) return;
         audioBound = true;
         updateSeekBar();
         // With a playlist of its own, the activity hands its list to the service only if the
         // service is empty or idle.
         if(playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null && oldPlaylist.size() != 0) {
               // Same list: the activity adopts the service's instance so both share the current
               // index and playbackState.
               if(playlist.isSamePlaylist(oldPlaylist)) {
                  playlist = oldPlaylist;
               }
               else if(oldPlaylist.playbackState != AudioService.PlaybackState.Preparing && oldPlaylist.playbackState != AudioService.PlaybackState.Playing && oldPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }
            else {
               // The service holds no playlist or an empty one, so it takes this playlist with
               // player type 2.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
            // If the service is paused on this exact item, the time text starts blinking, as it
            // does in the Paused branch of the state receiver.
            if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
               AudioItem p = playlist.getCurrentItem();
               if(p != null && p.isSameAs(audioService.getCurrentItem())) {
                  startBlink();
               }
            }
         }
         else {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null && currentPlaylist.size() > 0) {
               int playerType = audioService.getPlayerType();
               if(playerType == 2) {
                  String typeName = Podcast11071_Episode.this.getClass().getName();
                  if(typeName.equals(currentPlaylist.className) || typeName.contains(currentPlaylist.classNameFragment)) {
                     playlist = currentPlaylist;
                     loadTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      // Dropping the reference makes every audioService != null guard skip its service calls until
      // the next bind.
      public final void onServiceDisconnected(ComponentName className) {
         audioBound = false;
         audioService = null;
      }
   };

   /**
    * On connection, the cache service is pointed at its files. The shown track's status, saved
    * position and menu entries are then read from it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         if(cacheService != null) {
            // Selects the shared cache file and then merges this podcast's file into it. onStart
            // repeats the same pair, in the same order, when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11071_cache.dat");
            if(playlist != null) {
               // trackIndex may still be -1 here, and then no status or position is restored. The
               // menu entries are still updated.
               AudioItem audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  updateCacheStatus(audioItem.uri);
                  // keep the saved position unless this track is the one being played
                  if(audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
                     restoreSeekProgress(audioItem.uri);
                  }
               }

               updateMenuItems();
            }
         }

      }

      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheService = null;
      }
   };
   /**
    * Toggles the current-time text on each timer tick, giving the blinking time shown while
    * paused. stopBlink stops the timer and leaves the text visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      public final void run() {
         if(currentTimeText == null) {
            return;
         }
         if(blinkVisible) {
            currentTimeText.setVisibility(View.VISIBLE);
         }
         else {
            currentTimeText.setVisibility(View.INVISIBLE);
         }
         blinkVisible = !blinkVisible;
      }
   });
   /**
    * Once-a-second tick that keeps the seek bar and time text moving during playback. It re-posts
    * itself only while the service is playing, so a pause or stop ends the loop; updateSeekBar
    * starts it again.
    */
   private Runnable progressRunnable = new Runnable() {
      public final void run() {
         if(seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
            return;
         }

         boolean currentTrackPlaying = false;
         // The bar is moved only when the service plays this same playlist at this same index.
         // Otherwise the tick still runs, but the display is left alone.
         if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            currentTrackPlaying = true;
         }

         if(currentTrackPlaying) {
            int position = audioService.getPosition();
            // Example: a position of 65000 ms sets the bar to 65000 and shows the time formatted
            // from 65000 ms. A position of 0 or less resets the bar to 0 and the text to "0:00".
            if(position > 0) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
         }

         if(audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
         }

      }
   };

   /**
    * Finds the seek bar lazily. onStop clears the field, so the next call looks the view up again.
    */
   private SeekBar getSeekBar() {
      if(seekBar == null) {
         seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * Prefers the cache's own status for fileName and falls back only when that status is NONE or
    * no cache service is bound. Example: a downloaded file that starts playing shows DOWNLOADED; a
    * file the cache does not know shows the fallback PLAYING.
    */
   private CacheState resolveCacheState(String fileName, CacheState fallback) {
      CacheState state = CacheState.NONE;
      if(cacheService != null) {
         state = cacheService.getStatus(fileName);
      }

      if(state == CacheState.NONE) {
         state = fallback;
      }

      return state;
   }

   /**
    * A color of -1 means "use the toolbar theme's text color". If the theme attribute is missing
    * (styleId 0), toolbarTint keeps its previous value. The chosen tint is then applied to both
    * buttons with SRC_IN, which keeps each icon's shape and replaces its color, and to the five
    * header text views.
    */
   private void applyToolbarTint(int color) {
      if(color == -1) {
         int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if(styleId != 0) {
            int textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            toolbarTint = textColor;
         }
      }
      else {
         toolbarTint = color;
      }

      ImageView playButton = (ImageView)this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeText != null) {
         currentTimeText.setTextColor(toolbarTint);
      }

      TextView statusText = (TextView)this.findViewById(R.id.status_text);
      if(statusText != null) {
         statusText.setTextColor(toolbarTint);
      }

      TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeText != null) {
         totalTimeText.setTextColor(toolbarTint);
      }

      TextView trackText = (TextView)this.findViewById(R.id.track_text);
      if(trackText != null) {
         trackText.setTextColor(toolbarTint);
      }

      TextView dateText = (TextView)this.findViewById(R.id.date_text);
      if(dateText != null) {
         dateText.setTextColor(toolbarTint);
      }

   }

   /**
    * Always starts the service with the play intent, so playback survives an unbind. It binds only
    * when not yet bound. When already bound, no new connection callback will arrive, so it
    * refreshes the seek bar directly.
    */
   private void startAndBind(Intent playIntent) {
      this.startService(playIntent);
      if(!audioBound) {
         audioBindRequested = true;
         this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         updateSeekBar();
      }
   }

   /**
    * Skips ids that are already present, so building the menu cannot add the same entry twice.
    */
   private static void addMenuItem(ContextMenu menu, int item, int stringId) {
      if(menu.findItem(item) == null) {
         menu.add(0, item, 0, stringId);
      }
   }

   /**
    * Plays the shown track, choosing a path by where the audio lives. Local or asset files play
    * directly. A remote file already in the cache plays from the cache. In STREAM mode a remote
    * file is streamed. In any other mode it is downloaded instead. Live streams and items that are
    * neither local, asset nor remote do nothing.
    */
   private void startPlayback(PlayerType mode) {
      if(playlist == null || !playlist.isValidIndex(trackIndex)) {
         return;
      }

      // Hands the service this playlist before the play intent is sent, so the TRACK_INDEX extra
      // refers to the same list.
      if(audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setCacheEnabled(true);
      }

      AudioItem track = playlist.getItem(trackIndex);
      if(track == null) {
         return;
      }

      if(!track.isLocal() && !track.isAsset()) {
         // Only remote, non-live items continue past this point.
         if(track.isLiveStream() || !track.isRemote()) {
            return;
         }

         // Both the cached and the streaming paths record progress in the cache service, so
         // without it playback is refused with a toast.
         if(cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
         }

         if(cacheService.isCached(track.uri)) {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes both the SEEK_TO extra and the saved progress.
            // Example: a bar at 90000 makes the service start 90 seconds in and stores 90000 for
            // this uri.
            int position = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
            cacheService.setProgress(track.uri, position);
            // Shows STREAMING only if the service is already streaming this same file; otherwise
            // it shows PLAYING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBind(intent);
            return;
         }

         if(mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
            cacheService.setProgress(track.uri, position);
            // The reverse of the cached case: shows PLAYING only if the service already plays this
            // file locally; otherwise it shows STREAMING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBind(intent);
            return;
         }

         // Modes other than STREAM download the file when its state allows it. The position is
         // saved first, so a later playback resumes where the bar was.
         if(isDownloadable(track.uri)) {
            String url = track.uri;
            if(url != null && url.length() > 0) {
               if(StorageUtils.isStorageAvailable()) {
                  cacheService.setProgress(track.uri, getSeekPosition());
                  if(!cacheService.downloadFile(url, true)) {
                     Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                  return;
               }

               // Reached when storage is unavailable. A uri that is not downloadable or is empty
               // falls through without any message.
               Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
         }
      }
      else {
         // Local or asset tracks need no cache. Progress is stored only when the cache service
         // happens to be bound.
         Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
         int position = getSeekPosition();
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
         if(cacheService != null) {
            cacheService.setProgress(track.uri, position);
         }
         setStatusState(CacheState.PLAYING);
         startAndBind(intent);
      }
   }

   /**
    * Acts only when the service is playing this playlist at the shown index, so pausing from a
    * screen that shows a different track does nothing. The cache status is set to PAUSED before
    * the PAUSE intent is sent.
    */
   private void pausePlayback() {
      if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
         if(cacheService != null) {
            cacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
         }

         this.startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
      }
   }

   /**
    * Builds long-press entries with ids 11 to 19, each handled by onContextItemSelected. Without a
    * cache service or playlist, only the header is set. A remote track that is not cached gets
    * download, cancel, stream, pause and stop choices; any other track gets play, pause and stop.
    * Rewind and delete are added in both cases.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if(menu == null) return;

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if(cacheService == null || playlist == null) {
         return;
      }

      AudioItem track = playlist.getItem(trackIndex);
      if(track != null && track.isRemote() && !cacheService.isCached(this.getCurrentFileName())) {
         if(downloadEnabled && this.isDownloadable(this.getCurrentFileName())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
         }

         if(this.isQueuedOrDownloading(this.getCurrentFileName())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
         }

         // Streaming is offered only when the file is not already streaming, downloading,
         // downloaded, playing or paused.
         CacheState status = cacheService.getStatus(this.getCurrentFileName());
         if(status != CacheState.STREAMING &&
                 status != CacheState.DOWNLOADING &&
                 status != CacheState.DOWNLOADED &&
                 status != CacheState.PLAYING &&
                 status != CacheState.PAUSED) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
         }

         if(this.isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
         }

         if(this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
      }
      else if(audioService == null) {
         // isCurrentTrackPlaying is false without a service, so this branch always adds Play and
         // never reaches the audioService call.
         if(!this.isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }
      }
      else {
         if(!this.isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }

         if(this.isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
         }

         if(this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
      }

      // Rewind is offered only when the bar is past the start.
      if(seekBar != null && seekBar.getProgress() > 0) {
         addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered whenever the file is cached, whichever branch ran above.
      if(cacheService.isCached(this.getCurrentFileName())) {
         addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }

   }

   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      switch(item.getItemId()) {
      // Download and play: a pending intent that plays this track is attached to the download, so
      // playback starts when the download finishes. A fresh request code from RequestCodes.next is
      // passed each time.
      case 11:
         if(playlist == null) {
            return true;
         }

         AudioItem track = playlist.getItem(trackIndex);
         if(track == null) {
            return true;
         }

         int requestCode = RequestCodes.next();
         PendingIntent playIntent = Podcast11071.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
         if(cacheService != null) {
            cacheService.downloadFile(this.getCurrentFileName(), false, true, playIntent);
         }
         else {
            // Without a bound cache service, the same download-and-autoplay request goes out as a
            // started-service intent, so it works before the binding completes.
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
            this.startService(intent);
         }

         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast11071");
         return true;
      case 12:
         // Download only: AUTOPLAY false, either through the bound service or through a
         // started-service intent.
         if(cacheService != null) {
            cacheService.downloadFile(this.getCurrentFileName(), false);
         }
         else {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
            this.startService(intent);
         }

         return true;
      case 13:
         // Cancelling needs the bound service; without it the selection is consumed and nothing
         // happens.
         if(cacheService != null) {
            cacheService.cancelDownload(this.getCurrentFileName());
         }

         return true;
      case 14:
         // The stream entry ignores the preferred mode and always streams.
         startPlayback(PlayerType.STREAM);
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast11071");
         return true;
      case 15:
         startPlayback(playerMode);
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast11071");
         return true;
      case 16:
         if(this.isCurrentTrackPlaying()) {
            pausePlayback();
         }

         return true;
      case 17:
         // Stop is sent only when the service holds this playlist. It is not limited to the shown
         // track.
         if(this.isPlaylistActive()) {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }

         return true;
      case 18:
         // Rewind seeks the service to 0 and clears the saved progress of the playlist's current
         // item, which is the one the service plays. The bar is zeroed only if that item is also
         // the one shown.
         if(this.isPlaylistActive()) {
            audioService.seekTo(0);
            if(cacheService != null && playlist != null) {
               track = playlist.getCurrentItem();
               if(track != null) {
                  cacheService.setProgress(track.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
         }

         return true;
      case 19:
         // Delete: through the bound service when available, otherwise as a DELETE intent carrying
         // the uri.
         if(cacheService != null) {
            cacheService.deleteCachedFile(this.getCurrentFileName());
         }
         else {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
            this.startService(intent);
         }

         return true;
      default:
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Keeps references to the download, cancel, delete and goto entries for later visibility
    * updates. The share entry is pinned to the toolbar with its icon, or removed when sharing is
    * off.
    */
   public boolean onCreateOptionsMenu(android.view.Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      // get references to the menu items
      gotoTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      if(shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      switch(item.getItemId()) {
      case R.id.cancel_download:
         if(cacheService != null) {
            cacheService.cancelDownload(this.getCurrentFileName());
         }

         return true;
      case R.id.delete:
         if(cacheService != null) {
            cacheService.deleteCachedFile(this.getCurrentFileName());
         }
         else {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
            this.startService(intent);
         }

         return true;
      case R.id.download:
         if(cacheService != null) {
            cacheService.downloadFile(this.getCurrentFileName(), false);
         }
         else {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
            this.startService(intent);
         }

         return true;
      // Jumps this screen to the track the playlist marks as current. An index of -1 shows a "no
      // current track" toast, and a missing playlist shows an error toast.
      case R.id.goto_current_track:
         int messageId;
         if(playlist != null) {
            int index = playlist.getCurrentIndex();
            if(index != -1) {
               loadTrack(index);
               return true;
            }

            messageId = R.string.no_current_track;
         }
         else {
            messageId = R.string.error_no_playlist;
         }

         Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
         toast.show();
         return true;
      // Opens the podcast preferences. onStart re-reads the play mode from them when this screen
      // returns.
      case R.id.preferences:
         intent = new Intent(this, PodcastPreferences.class);
         this.startActivity(intent);
         return true;
      // Same rewind steps as context entry 18.
      case R.id.rewind:
         AudioItem track;
         if(this.isPlaylistActive()) {
            audioService.seekTo(0);
            if(cacheService != null && playlist != null) {
               track = playlist.getCurrentItem();
               if(track != null) {
                  cacheService.setProgress(track.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
         }

         return true;
      // Shares "title (artist, album, date) uri", leaving out any empty part. Example: title "Ep
      // 5", no artist, album "Show", a parsable date → "Ep 5 (Show, <date>) <uri>". An unparsable
      // date is dropped. With a playlist but no item, shareText ends up empty. With no playlist,
      // the activity title is shared.
      case R.id.share:
         String text = "";
         String shareText = this.getTitle().toString();
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
               String title = audioItem.title;
               String artist = audioItem.artist;
               String album = audioItem.album;
               String dateString = audioItem.date;
               boolean hasArtist = artist != null && artist.length() > 0;
               boolean hasAlbum = album != null && album.length() > 0;
               boolean hasDate = dateString != null && dateString.length() > 0;
               // The parentheses are added only when at least one of artist, album or date is
               // present. A title with none of them is followed directly by a space and the uri.
               if(hasArtist || hasAlbum || hasDate) {
                  title = title + " (";
                  Date date;
                  if(hasArtist) {
                     title = title + artist;
                     if(hasAlbum) {
                        title = title + ", " + album;
                     }

                     if(hasDate) {
                        date = DateParser.parse(dateString);
                        if(date != null) {
                           title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                  }
                  else if(hasAlbum) {
                     title = title + album;
                     if(hasDate) {
                        date = DateParser.parse(dateString);
                        if(date != null) {
                           title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                  }
                  else if(hasDate) {
                     date = DateParser.parse(dateString);
                     if(date != null) {
                        title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                     }
                  }

                  title = title + ")";
               }

               text = title + " ";
               text = text + audioItem.uri;
            }

            shareText = text;
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         // The text goes to any app that accepts ACTION_SEND with plain text, wrapped in the
         // listening_to string with shareText as its argument.
         shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
         this.startActivity(shareIntent);
         return true;
      case R.id.stop:
         if(this.isPlaylistActive()) {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }

         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Recomputes visibility each time the menu is prepared. Goto is shown only while the service
    * holds this playlist and its current index is a different, valid track. Download, cancel and
    * delete follow the cache state of the shown uri, and all three stay hidden when downloads are
    * off or the cache or playlist is missing.
    */
   public boolean onPrepareOptionsMenu(android.view.Menu menu) {
      if(gotoTrackItem != null) {
         if(playlist != null && audioService != null) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist.getCurrentIndex();
            gotoTrackItem.setVisible(playlistActive && index != -1 && index != trackIndex);
         }
         else {
            gotoTrackItem.setVisible(false);
         }
      }

      boolean trackVisible;
      if(downloadEnabled && cacheService != null && playlist != null) {
         String uri = this.getCurrentFileName();
         AudioItem track = playlist.getItem(trackIndex);
         // Download and cancel apply only to remote tracks not yet cached. Cancel here also covers
         // a download that is only queued.
         trackVisible = track != null && track.isRemote() && !cacheService.isCached(uri);
         if(downloadItem != null) {
            downloadItem.setVisible(trackVisible && this.isDownloadable(uri));
         }

         if(cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(trackVisible && this.isQueuedOrDownloading(uri));
         }

         if(deleteItem != null) {
            // Delete depends only on the track being remote and cached, not on trackVisible.
            deleteItem.setVisible(track != null && track.isRemote() && cacheService.isCached(this.getCurrentFileName()));
         }
      }
      else {
         if(downloadItem != null) {
            downloadItem.setVisible(false);
         }

         if(cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
         }

         if(deleteItem != null) {
            deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The track uri is the key for every cache lookup and every broadcast match. It is "" when no
    * playlist or item is loaded.
    */
   private String getCurrentFileName() {
      if(playlist != null) {
         AudioItem track = playlist.getItem(trackIndex);
         if(track != null) {
            return track.uri;
         }
      }

      return "";
   }

   /**
    * Null or empty names never match, so a broadcast without a file name cannot be taken for an
    * unloaded track whose name is "".
    */
   private boolean isCurrentFile(String filename) {
      return filename != null && filename.length() > 0?filename.equals(this.getCurrentFileName()):false;
   }

   /**
    * Any state other than queued, downloading, downloaded or playing allows a download, including
    * NONE, CANCELLED, ERROR and PAUSED. It is always false without a cache service.
    */
   private boolean isDownloadable(String uri) {
      if(cacheService == null) {
         return false;
      }
      else {
         CacheState state = cacheService.getStatus(uri);
         return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
      }
   }

   /**
    * Narrower than isQueuedOrDownloading. updateMenuItems uses it for the cancel entry, so a
    * queued-only file does not show cancel there.
    */
   private boolean isDownloading(String uri) {
      if(cacheService == null) {
         return false;
      }

      return cacheService.getStatus(uri) == CacheState.DOWNLOADING;
   }

   private boolean isQueuedOrDownloading(String uri) {
      if(cacheService == null) {
         return false;
      }
      else {
         CacheState state = cacheService.getStatus(uri);
         return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
      }
   }

   /**
    * Status text follows the cache's state for filename; without a bound cache service the text is
    * left as it was.
    */
   private void updateCacheStatus(String filename) {
      if(cacheService != null) {
         this.setStatusState(cacheService.getStatus(filename));
      }

   }

   /**
    * Only positive saved positions are applied. A saved 0 leaves the bar as it is, so callers that
    * need a reset do it themselves.
    */
   private void restoreSeekProgress(String filename) {
      if(cacheService != null) {
         int position = cacheService.getProgress(filename);
         if(position > 0 && this.getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
         }
      }

   }

   /**
    * True when the service holds this playlist, whatever track or state it is on.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Compares the playlist's own current index with the shown track; no service is needed.
    */
   private boolean isCurrentTrack() {
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * Service on this playlist at the shown index, playing or not. Callers add isPlaying or
    * isPaused when the state matters.
    */
   private boolean isCurrentTrackPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
   }

   /**
    * NONE when unbound, so callers treat an unknown state as "not cached".
    */
   private CacheState getCacheState(String fileName) {
      return cacheService != null?cacheService.getStatus(fileName):CacheState.NONE;
   }

   /**
    * Shows the episode at the given index and makes it the current one for this screen. An index
    * with no item changes nothing, trackIndex included. After filling the texts, it syncs status,
    * download bar, total time, saved position, menus and buttons, then logs an analytics event.
    */
   private void loadTrack(int trackIndex) {
      if(playlist != null) {
         AudioItem track = playlist.getItem(trackIndex);
         if(track != null) {
            this.trackIndex = trackIndex;
            String title = track.title;
            String description = track.description;
            String dateString = "";
            if(track.date != null && track.date.length() > 0) {
               // A parsable date becomes a relative span at one-minute resolution, abbreviated. An
               // unparsable date is shown as the raw string.
               Date date = DateParser.parse(track.date);
               Date currentDate = new Date();
               if(date != null) {
                  dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), 60000
                     , DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else {
                  dateString = track.date;
               }
            }

            TextView titleText = (TextView)this.findViewById(R.id.title_text);
            if(titleText != null) {
               titleText.setText(title);
            }

            String trackString = null;
            TextView trackText = (TextView)this.findViewById(R.id.track_text);
            // The index is shown 1-based. Example: index 4 in a 10-item playlist passes 5 and 10
            // to x_of_y.
            if(this.trackIndex != -1 && playlist != null) {
               trackString = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
               if(trackText != null) {
                  trackText.setText(trackString);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else if(trackText != null) {
               trackText.setVisibility(View.GONE);
            }

            TextView dateText = (TextView)this.findViewById(R.id.date_text);
            if(dateString != null && dateString.length() > 0) {
               if(dateText != null) {
                  dateText.setText(dateString);
                  dateText.setVisibility(View.VISIBLE);
               }
            }
            else if(dateText != null) {
               dateText.setVisibility(View.GONE);
            }

            TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
            if(descriptionText != null) {
               // A null description shows the no_description text. An empty string is shown as is.
               if(description == null) {
                  description = this.getString(R.string.no_description);
               }

               descriptionText.setText(description);
            }

            String artist = "";
            if(artist.length() > 0) {
               TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               View artistLine = this.findViewById(R.id.artist_line);
               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               TextView artistText = (TextView)this.findViewById(R.id.artist_text);
               if(artistText != null) {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               View artistLine = this.findViewById(R.id.artist_line);
               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               TextView artistText = (TextView)this.findViewById(R.id.artist_text);
               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // The download bar stays visible only while this track is downloading, so switching
            // tracks hides a bar left from a previous track's download.
            this.updateCacheStatus(track.uri);
            CacheState state = this.getCacheState(track.uri);
            if(state != CacheState.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            // Duration is in seconds and the bar in milliseconds. Example: 185 s gives a max of
            // 185000. With duration 0, the total time and max keep the values from the previous
            // track.
            if(track.duration > 0) {
               this.setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
               if(this.getSeekBar() != null) {
                  int maxProgress = track.duration * 1000;
                  seekBar.setMax(maxProgress);
               }
            }
            // Applies the position saved for this uri, so reopening an episode shows where it was
            // left.
            this.restoreSeekProgress(track.uri);

            this.updateGotoTrackItem();
            this.updateMenuItems();
            this.updateControls();
            this.getActivityTitleForAnalytics();
            String category = "Podcast (" + AppUtils.getActivityName(this, episodeId) + ")";
            Analytics.logEvent(category, "Show Track", title);
         }
      }
   }

   /**
    * Looks the progress bar up lazily and hides it if the layout has one.
    */
   private void hideDownloadProgress() {
      if(downloadProgress == null) {
         downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if(downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }

   }

   /**
    * Same visibility rules as onPrepareOptionsMenu, except that cancel appears only while
    * DOWNLOADING. Items are changed only when their visibility really differs, and the menu is
    * invalidated only then, so repeated broadcasts cause no redundant redraws.
    */
   private void updateMenuItems() {
      boolean needInvalidate = false;
      if(cacheService != null && playlist != null) {
         String uri = this.getCurrentFileName();
         AudioItem track = playlist.getItem(trackIndex);
         boolean trackVisible = track != null && track.isRemote() && !cacheService.isCached(uri);
         if(downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean shouldShow = trackVisible && this.isDownloadable(uri);
            if(isVisible != shouldShow) {
               needInvalidate = true;
               downloadItem.setVisible(shouldShow);
            }
         }

         if(cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean shouldShow = trackVisible && this.isDownloading(uri);
            if(isVisible != shouldShow) {
               needInvalidate = true;
               cancelDownloadItem.setVisible(shouldShow);
            }
         }

         if(deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean shouldShow = track != null && track.isRemote() && cacheService.isCached(this.getCurrentFileName());
            if(isVisible != shouldShow) {
               needInvalidate = true;
               deleteItem.setVisible(shouldShow);
            }
         }
      }
      else {
         if(downloadItem != null) {
            if(downloadItem.isVisible()) {
               needInvalidate = true;
               downloadItem.setVisible(false);
            }
         }

         if(cancelDownloadItem != null) {
            if(cancelDownloadItem.isVisible()) {
               needInvalidate = true;
               cancelDownloadItem.setVisible(false);
            }
         }

         if(deleteItem != null) {
            if(deleteItem.isVisible()) {
               needInvalidate = true;
               deleteItem.setVisible(false);
            }
         }
      }

      if(needInvalidate) {
         this.supportInvalidateOptionsMenu();
      }

   }

   /**
    * Goto is shown when the service holds this playlist and its current index is not the shown
    * track. The menu is invalidated only when the visibility flips.
    */
   private void updateGotoTrackItem() {
      if(gotoTrackItem != null) {
         boolean curVisible = gotoTrackItem.isVisible();
         boolean newVisible = audioService != null && trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
         if(curVisible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            this.supportInvalidateOptionsMenu();
         }
      }

   }

   public void onPause() {
      super.onPause();
   }

   public void onResume() {
      super.onResume();
   }

   /**
    * Gets the playlist and track, binds both services, and registers the three receivers. Every
    * step is guarded, so a second onStart without onStop leaves existing bindings and receivers in
    * place.
    */
   public void onStart() {
      super.onStart();
      if(playlist == null) {
         playlist = Podcast11071_PlaylistManager.getCurrentPlaylist();
      }

      if(playlist != null) {
         // A trackIndex from saved state or an earlier load takes priority over the TRACK_INDEX
         // extra of the launch intent.
         if(trackIndex != -1) {
            loadTrack(trackIndex);
         }
         else {
            Intent intent = this.getIntent();
            if(intent != null) {
               int index = intent.getIntExtra("TRACK_INDEX", -1);
               if(index != -1) {
                  loadTrack(index);
               }
            }
         }
      }

      // Re-read on every start, so a change made in the preferences screen applies on return.
      playerMode = PodcastPreferences.getDefaultPlayMode(this);
      Intent startIntent;
      // The audio service is bound with BIND_AUTO_CREATE but not started here. startAndBind starts
      // it only when the user plays.
      if(!audioBound && !audioBindRequested) {
         audioBindRequested = true;
         startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
         this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started as well as bound, so it outlives this binding. BIND_IMPORTANT
      // asks the system to treat it with the client's importance.
      if(!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         this.startService(startIntent);
         this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if(cacheBound && cacheService != null) {
         cacheService.selectFile("audio_cache.dat");
         cacheService.loadAndMerge("Podcast11071_cache.dat");
      }

      IntentFilter filter;
      // Each receiver is registered only while its field is null. onStop unregisters and nulls
      // them, so the next onStart registers fresh ones.
      if(audioReceiver == null) {
         filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if(downloaderReceiver == null) {
         filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if(downloaderReceiver != null) {
            broadcastManager.registerReceiver(downloaderReceiver, filter);
         }
      }

      if(cacheReceiver == null) {
         filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if(cacheReceiver != null) {
            broadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      // Runs even before the service connects. Without a service it does nothing, and the
      // connection callback calls it again.
      this.updateSeekBar();
   }

   /**
    * Saves the cache, unbinds both services, unregisters every receiver, and drops cached views.
    * The flags are reset so the next onStart binds again.
    */
   public void onStop() {
      super.onStop();
      // Called before cacheService is cleared below, so the live instance, or null if never bound,
      // is passed.
      AudioCacheService.requestSaveCache(this, cacheService);
      if(audioBound) {
         this.unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
         audioService = null;
      }

      if(cacheBound) {
         this.unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }

      if(audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if(downloaderReceiver != null) {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if(cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Cleared so the next lookup finds the views again. The lazy getters and setStatusState
      // handle the null.
      statusText = null;
      seekBar = null;
   }

   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Starts the pause blink; updateControls and the state receiver call it for the Paused state.
    */
   private void startBlink() {
      if(blinkTimer != null) {
         blinkTimer.start();
      }

   }

   /**
    * Does nothing until currentTimeText has been looked up. Otherwise it stops the timer and
    * leaves the time visible.
    */
   private void stopBlink() {
      if(blinkTimer != null && currentTimeText != null) {
         blinkTimer.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Puts the bar at 0 and the time at "0:00", as used when playback stops or another track is
    * played.
    */
   private void resetSeekBar() {
      if(seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if(seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * Refreshes the seek bar from the service when it is prepared on the shown track; otherwise
    * from the saved progress. It then installs the drag listener and sets the play/pause buttons.
    * Without a seek bar or service, nothing changes.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null && audioService != null) {
         boolean currentTrackPlaying = false;
         if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            currentTrackPlaying = true;
         }

         // Live case: the bar's max comes from the service duration in milliseconds, replacing the
         // max that loadTrack set from the feed duration.
         if(audioService.isPrepared() && currentTrackPlaying) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if(position > 0) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            // Restarts the once-a-second tick only while playing, so a prepared but paused track
            // shows a still position.
            if(audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         }
         else {
            // Not the track being played: the saved progress for the shown uri is shown, or 0 when
            // nothing positive is saved.
            AudioItem audioItem = null;
            if(playlist != null) {
               audioItem = playlist.getItem(trackIndex);
            }

            if(cacheService != null && audioItem != null) {
               int position = cacheService.getProgress(audioItem.uri);
               if(position > 0) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            else {
               seekBar.setProgress(0);
            }
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only user drags act. Programmatic setProgress calls from the tick and the
               // receivers do not seek the service.
               if(fromUser && audioService != null) {
                  // Seeks the service only if it is on the shown track. Otherwise the drag just
                  // sets where the next play of this track begins.
                  if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                     audioService.seekTo(progress);
                  }

                  setCurrentTimeText(TimeFormatter.formatMillis(progress));
                  if(cacheService != null) {
                     // Saved per uri, so startPlayback and restoreSeekProgress resume from the
                     // dragged point.
                     cacheService.setProgress(getCurrentFileName(), progress);
                  }
               }

            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
         });
         // Pause shows only when the service is playing the shown track; a different track playing
         // still shows Play here.
         this.updatePlayPauseButtons(audioService.isPlaying() && currentTrackPlaying);
      }

   }

   /**
    * Stores the shown index under "Track". onCreate reads it back, and onStart loads it once the
    * playlist is known.
    */
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putInt("Track", trackIndex);
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Looks the view up lazily. onStop does not clear this field, so the view found first is kept.
    */
   private void setCurrentTimeText(String text) {
      if(currentTimeText == null) {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }

      if(currentTimeText != null) {
         currentTimeText.setText(text);
      }

   }

   private void setTotalTimeText(String text) {
      if(totalTimeText == null) {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }

      if(totalTimeText != null) {
         totalTimeText.setText(text);
      }

   }

   /**
    * Returns 0 without a seek bar, so playback then starts from the beginning.
    */
   private int getSeekPosition() {
      return this.getSeekBar() != null?seekBar.getProgress():0;
   }

   private void setStatusText(String text) {
      if(statusText == null) {
         statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(statusText != null) {
         statusText.setText(text);
      }

   }

   /**
    * STOPPED and READY clear the text. Every other state shows its own label.
    */
   private void setStatusState(CacheState state) {
      if(statusText == null) {
         statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(statusText != null) {
         if(state != CacheState.STOPPED && state != CacheState.READY) {
            statusText.setText(state.getLabel(this));
         } else {
            statusText.setText("");
         }
      }

   }

   /**
    * Maps the service's overall playback state to buttons, seek bar, blink and status, the same
    * way the STATE_CHANGED receiver does. Unlike the receiver, it does not first check that the
    * service is on the shown track.
    */
   private void updateControls() {
      if(audioService != null) {
         this.updatePlayPauseButtons(audioService.isPlaying());
         AudioService.PlaybackState state = audioService.getPlaybackState();
         CacheState cacheState;
         if(state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.stopBlink();
            cacheState = this.resolveCacheState(this.getCurrentFileName(), CacheState.PLAYING);
            this.setStatusState(cacheState);
         }
         else if(state == AudioService.PlaybackState.Paused) {
            this.startBlink();
            cacheState = CacheState.PAUSED;
            this.setStatusState(cacheState);
         }
         else if(state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopBlink();
            cacheState = this.resolveCacheState(this.getCurrentFileName(), CacheState.STOPPED);
            this.setStatusState(cacheState);
         }
         else if(state == AudioService.PlaybackState.Preparing) {
            this.stopBlink();
            if(playlist == null) {
               return;
            }

            AudioItem track = playlist.getItem(trackIndex);
            if(track == null) {
               return;
            }

            // "Buffering" is shown only for remote tracks not in the cache; local or cached tracks
            // keep the previous status while preparing.
            if(track.isRemote() && (cacheService == null || !cacheService.isCached(track.uri))) {
               this.setStatusText(this.getString(R.string.buffering));
            }
         }
      }

   }

   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   /**
    * Exactly one of play and pause is visible. The surrounding buttons view gets the listener
    * matching the visible button, so a tap anywhere on it toggles playback.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if(buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if(buttonsView != null) {
         buttonsView.setOnClickListener(playing?pauseClickListener:playClickListener);
      }

      if(playButton != null) {
         playButton.setVisibility(playing?View.GONE:View.VISIBLE);
      }

      if(pauseButton != null) {
         pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
      }

   }

   /**
    * Replaces the stored intent so later getIntent calls see the new one. The current playlist is
    * kept when the manager has none, and a track is loaded only when the intent carries
    * TRACK_INDEX.
    */
   public void onNewIntent(Intent intent) {
      if(intent != null) {
         this.setIntent(intent);
         Playlist playlist = Podcast11071_PlaylistManager.getCurrentPlaylist();
         if(playlist != null) {
            this.playlist = playlist;
         }
         int index = intent.getIntExtra("TRACK_INDEX", -1);
         if(index != -1) {
            this.loadTrack(index);
         }

      }
   }

   /**
    * A swatch of -1 leaves the control and header backgrounds as they are. textColor is passed on
    * unchanged, so -1 there means the theme's text color.
    */
   protected void onToolbarSwatchReady(int swatch, int textColor) {
      if(swatch != -1) {
         swatchColor = swatch;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlsLayout != null) {
            controlsLayout.setBackgroundColor(swatchColor);
         }

         LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
         if(headerLayout != null) {
            headerLayout.setBackgroundColor(swatchColor);
         }
      }

      applyToolbarTint(textColor);
   }

   /**
    * Sets the episode layout. The music_controls stub it contains is inflated in onCreate.
    */
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * Inflates the controls, wires the buttons and context menus, restores the saved index, and
    * loads the banner. The services and receivers are set up later, in onStart.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must exist before onStart registers the receivers and before onStop unregisters them.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast11071_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.episode_controls);
         // With View.NO_ID, the inflated root keeps the id from episode_controls instead of taking the
         // stub's id.
         controlsStub.setInflatedId(View.NO_ID);
         View controlsView = controlsStub.inflate();
         // A null inflate result hides the stub, so the screen shows no empty space for the
         // controls.
         if(controlsView == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if(playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // Long-pressing play, pause or the surrounding buttons view opens the episode context
         // menu built in onCreateContextMenu.
         this.registerForContextMenu(playButton);
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if(pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);
         this.registerForContextMenu(pauseButton);
      }

      if(buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if(buttonsView != null) {
         this.registerForContextMenu(buttonsView);
      }

      if(episodeId == -1) {
         episodeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11071");
      }

      // The saved index is restored even while playlist is still null. onStart then loads that
      // index once it obtains the playlist.
      if(savedInstanceState != null) {
         this.trackIndex = savedInstanceState.getInt("Track");
         if(playlist != null && this.trackIndex != -1) {
            this.loadTrack(this.trackIndex);
         }
      }

      // With a playlist but no index yet, the launch intent's TRACK_INDEX chooses the track, and
      // the playlist is re-read from the manager first.
      if(playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if(intent != null) {
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast11071_PlaylistManager.getCurrentPlaylist();
            this.loadTrack(index);
         }
      }

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Initial tint from the toolbar theme. onToolbarSwatchReady may replace it later.
      applyToolbarTint(-1);
   }

   protected boolean isParentReachable() {
      // Asks the shared static checker, passing "material", whether the parent screen can be
      // reached.
      return parentChecker.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      // The possible parent activity classes come from the activity_000_classes string array
      // resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   protected String getActivityTitleForAnalytics() {
      String title = this.getString(R.string.Podcast11071_activity_title);
      return title;
   }

   protected boolean isDetailActivity() {
      return true;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Updates the shown track's status and menus from cache service broadcasts. Apart from LOADED,
    * which is matched by cache file name, each action is applied only when its uri equals the
    * shown track's uri.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
            // Matches either of the two cache files that onStart and the cache connection select
            // and merge.
            if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11071_cache.dat"))) {
               updateMenuItems();
            }
         }
         else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
               updateMenuItems();
            }
         }
         else {
            String uri;
            if(!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
               if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                  uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                  if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                     setStatusText(context.getString(R.string.status_deleted));
                     if(handler != null) {
                        // Shows "deleted" for 4500 ms, then puts back the real status. The
                        // service's playing or paused state wins over the cache status, and the
                        // menus are refreshed at the same time.
                        handler.postDelayed(new Runnable() {
                           public final void run() {

                              if(audioService != null) {
                                 if(audioService.isPlaying()) {
                                    setStatusState(CacheState.PLAYING);
                                 }
                                 else if(audioService.isPaused()) {
                                    setStatusState(CacheState.PAUSED);
                                 }
                                 else if(cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFileName()));
                                 }
                              }
                              else if(cacheService != null) {
                                 setStatusState(cacheService.getStatus(getCurrentFileName()));
                              }

                              updateMenuItems();
                           }
                        }, 4500);
                     }

                     String message = context.getString(R.string.downloaded_file_deleted);
                     Toast toast = Toast.makeText(Podcast11071_Episode.this, message, Toast.LENGTH_LONG);
                     toast.show();
                     // Returns right after the toast; the status and menus catch up in the delayed
                     // runnable.
                     return;
                  }
               }
               else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                  uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                  if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                     setStatusState(CacheState.CANCELLED);
                     updateMenuItems();
                  }
               }
               else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                  uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                  if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                     String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                     // A non-empty message from the service is shown inside error_message;
                     // otherwise the generic ERROR label is shown.
                     if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                     }
                     else {
                        setStatusState(CacheState.ERROR);
                     }

                     updateMenuItems();
                  }
               }
               else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                  // This action names the file in the FILE extra, not FROM_URI. The STATUS extra
                  // must be the exact name of a CacheState constant, because valueOf throws
                  // IllegalArgumentException for any other string.
                  uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                  if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                     String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                     if(status != null) {
                        CacheState state = CacheState.valueOf(status);
                        setStatusState(state);
                        updateMenuItems();
                     }
                  }
               }

            }
            else {
               // A finished or already cached download keeps the playback position. A position of
               // -1 means the service is not on this track, so only the status is stored.
               uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
               // After a download finishes, the progress bar is hidden, the menus show delete
               // instead of download, and the status reads DOWNLOADED.
               if(uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                  hideDownloadProgress();
                  updateMenuItems();
                  setStatusState(CacheState.DOWNLOADED);
                  if(cacheService != null && playlist != null) {
                     int position = -1;
                     if(isCurrentTrackPlaying()) {
                        position = audioService.getPosition();
                     }

                     if(position != -1) {
                        cacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
                     }
                     else {
                        cacheService.setStatus(uri, CacheState.DOWNLOADED);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Reports download progress, cancellation and errors for the shown track's uri; broadcasts for
    * other uris are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(getCurrentFileName())) {
               long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
               // With a known total, the bar is set in kilobytes from the same helper for both
               // values, so max and progress stay in the same unit and fit an int. It hides once
               // complete reaches total.
               if(totalBytes > 0) {
                  String format = context.getString(R.string.downloading_x_of_y_bytesize);
                  String msg = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, format);
                  setStatusText(msg);
                  int complete = TimeFormatter.toKilobytes(progressBytes);
                  int total = TimeFormatter.toKilobytes(totalBytes);
                  if(downloadProgress == null) {
                     downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                  }

                  if(downloadProgress != null) {
                     downloadProgress.setMax(total);
                     downloadProgress.setProgress(complete);
                     downloadProgress.setVisibility(complete < total?View.VISIBLE:View.GONE);
                  }
               }
               else {
                  // A total of 0 means the size is unknown, so only the byte count is shown and
                  // the bar is left as it was.
                  String format = context.getString(R.string.downloading_x_bytesize);
                  String msg = TimeFormatter.formatByteProgress(context, progressBytes, format);
                  setStatusText(msg);
               }

               updateMenuItems();
            }
         }
         else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(getCurrentFileName())) {
               // Cancelling shows CANCELLED, hides the bar, and turns the download entry back on.
               setStatusState(CacheState.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }
         }
         else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(getCurrentFileName())) {
               // Same message rule as the cache receiver's ERROR branch: the service's text when
               // present, otherwise the ERROR label.
               String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               }
               else {
                  setStatusState(CacheState.ERROR);
               }

               hideDownloadProgress();
               updateMenuItems();
            }
         }

      }
   }

   /**
    * Mirrors the audio service's broadcasts into this screen: state changes, position updates,
    * track changes and errors. NOW_PLAYING_TEXT_CHANGED is registered but produces no update.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         CacheState cacheState;
         if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
            int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
            // The state is applied only for player type 2, when the playlist's current index is
            // the shown track and the broadcast item matches that current item. The STATE extra
            // must name a PlaybackState constant for valueOf.
            if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
               if(playbackState == AudioService.PlaybackState.Playing) {
                  updateSeekBar();
                  stopBlink();
                  cacheState = resolveCacheState(getCurrentFileName(), CacheState.PLAYING);
                  setStatusState(cacheState);
               }
               else if(playbackState == AudioService.PlaybackState.Paused) {
                  startBlink();
                  cacheState = CacheState.PAUSED;
                  setStatusState(cacheState);
               }
               else if(playbackState == AudioService.PlaybackState.Stopped) {
                  resetSeekBar();
                  stopBlink();
                  cacheState = resolveCacheState(getCurrentFileName(), CacheState.STOPPED);
                  setStatusState(cacheState);
               }
               else if(playbackState == AudioService.PlaybackState.Preparing) {
                  stopBlink();
                  if(playlist == null) {
                     return;
                  }

                  AudioItem track = playlist.getItem(trackIndex);
                  if(track == null) {
                     return;
                  }

                  if(track.isRemote() && (cacheService == null || !cacheService.isCached(track.uri))) {
                     setStatusText(getString(R.string.buffering));
                  }
               }

               // A broadcast that reaches Playing also re-checks the goto entry, since the service
               // may now be on a different track.
               playbackState = AudioService.PlaybackState.valueOf(state);
               if(playbackState == AudioService.PlaybackState.Playing) {
                  updateGotoTrackItem();
               }

               return;
            }

            // A state for another player, track or item resets this screen to idle: bar at 0, play
            // button shown, blink stopped.
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
         }
         else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing SEEK_POSITION reads as 0. The position is shown and also saved per file,
            // so it survives leaving the screen.
            String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
            if(isCurrentFile(fileName)) {
               int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
               if(getSeekBar() != null) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               }

               if(cacheService != null) {
                  cacheService.setProgress(fileName, position);
               }
            }
         }
         else if(!"com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
               // Follows the service to its new track while it holds this playlist; an index equal
               // to the shown track is skipped.
               int index = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
               if(index != trackIndex && isPlaylistActive()) {
                  loadTrack(index);
               }
            }
            else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action) && audioService != null) {
               cacheState = CacheState.ERROR;
               setStatusState(cacheState);
            }
         }

      }
   }

   /**
    * Pause handler for the pause button and, while playing, for the buttons container.
    * pausePlayback ignores taps when the service is on another track.
    */
   final class PauseClickListener implements View.OnClickListener {
      public final void onClick(View v) {
         pausePlayback();
      }
   }

   /**
    * Play handler for the play button and, while not playing, for the buttons container. It uses
    * the preferred mode and logs an analytics play event.
    */
   final class PlayClickListener implements View.OnClickListener {
      public final void onClick(View v) {
         startPlayback(playerMode);
         Podcast11071_Episode.this.getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast11071");
      }
   }
}
