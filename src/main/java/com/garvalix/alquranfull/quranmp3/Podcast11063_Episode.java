/*
 * Drives a detail screen for one podcast episode taken from a shared playlist, with play and pause
 * buttons, a seek bar, elapsed and total time, a status line and download, cancel and delete
 * actions in the menus. onStart binds AudioService for playback and AudioCacheService for cached
 * files and saved positions, and registers three local broadcast receivers; onStop saves the cache
 * and undoes all of this. currentTrack is the index on screen, which can differ from the
 * playlist's current index and from the service's trackIndex. Most refreshes compare these three
 * to decide whether the live position or the stored cache position is shown. Seek positions flow
 * from the service into the seek bar, and user seeks flow back into the service and the cache's
 * progress store.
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

import java.util.Date;

/**
 * Subclass of AndromoActivity that fills in its hooks (layout, parent check, toolbar colours,
 * analytics labels) and carries the whole episode screen. Services, receivers and views are all
 * held in instance fields that the lifecycle methods set and clear.
 */
public class Podcast11063_Episode extends AndromoActivity
{
   /**
    * Stays -1 until onCreate looks up the activity index. showTrack passes it to
    * AppUtils.getActivityName to build the analytics category.
    */
   int podcastId = -1;
   /**
    * Index into playlist of the episode on screen, or -1 when none is shown. onSaveInstanceState
    * stores it under "Track". onStart calls showTrack with it again whenever it is not -1, so a
    * restored index is shown once a playlist is available.
    */
   private int currentTrack = -1;
   /**
    * May be swapped for the service's own Playlist instance in onServiceConnected when
    * isSamePlaylist matches. After that, getCurrentIndex and playbackState read here come from the
    * object the service updates.
    */
   private Playlist playlist;
   /**
    * Flag flipped on each blink tick so that successive ticks alternate the elapsed-time text
    * between visible and invisible.
    */
   private boolean timeBlinkVisible;
   /**
    * Toolbar background colour, copied onto the controls and header layouts in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;

   /**
    * The views below are looked up by id on first use and then kept. onStop clears only statusText
    * and seekBar, so those two are found again after a restart.
    */
   private View buttonsView;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView statusText;
   private ProgressBar downloadProgress;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Obtained in onCreate. It must exist before onStart registers the receivers and before onStop
    * unregisters them.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The next four fields are captured in onCreateOptionsMenu and stay null until the menu is
    * built, which is why every update method checks them for null.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * When false, onCreateOptionsMenu removes the share entry instead of showing it as an
    * always-visible action.
    */
   private boolean shareEnabled = true;
   /**
    * Mode passed to playWithMode by the play button and context id 15. It starts as STREAM and is
    * replaced in onStart by PodcastPreferences.getDefaultPlayMode.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Shared by all instances. It gates the download context entries and the download, cancel and
    * delete options-menu items.
    */
   private static boolean downloadEnabled = true;

   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private final Handler handler = new Handler();
   /**
    * Colour used for the play and pause icons and the text views until applyIconColor stores a
    * theme or toolbar colour here.
    */
   private int iconColor = -0x20000001;

   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * The next three fields track the playback binding. serviceBindRequested stops onStart from
    * binding a second time while a bind is still pending, and serviceConnected decides whether
    * startAudioService must bind. onStop resets all three together.
    */
   private ServiceConnection audioServiceConnection;
   private boolean serviceConnected;
   private boolean serviceBindRequested;
   private AudioService audioService;
   /**
    * The same three-part state for the cache service binding, with cacheServiceBindRequested
    * guarding onStart the same way.
    */
   private ServiceConnection audioCacheConnection;
   private boolean cacheServiceBound;
   private boolean cacheServiceBindRequested;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private BlinkTimer blinkTimer;

   /**
    * Self-rescheduling runnable posted on the seek bar. It repeats every 1000 ms only while the
    * service reports playing.
    */
   private Runnable progressUpdater;

   public Podcast11063_Episode()
   {

      // On connect, reconciles this screen's playlist with the one the service already holds. The
      // rule is that a playlist the service is actively preparing, playing or paused on is never
      // replaced by a different one.
      this.audioServiceConnection = new ServiceConnection()
      {
         public final void onServiceConnected(ComponentName name, IBinder binder)
         {
            // The binder carries a reference to the service. When that reference yields null, the
            // connection is not marked as connected and nothing else runs.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
               return;

            serviceConnected = true;
            // Runs before the playlists are reconciled, so the seek bar reflects the playlist as
            // it stood when the bind completed.
            Podcast11063_Episode.this.updateSeekBar();
            if (Podcast11063_Episode.this.playlist != null)
            {
               Playlist playerPlaylist = Podcast11063_Episode.this.audioService.getPlaylist();
               // The service has no tracks yet, so it takes this playlist with player type 2, the
               // same type every PLAY intent in this class carries.
               if ((playerPlaylist == null) || (playerPlaylist.size() == 0))
               {
                  Podcast11063_Episode.this.audioService.setPlaylist(Podcast11063_Episode.this.playlist);
                  Podcast11063_Episode.this.audioService.playerType = 2;
               }
               else
               {
                  // Same playlist: adopt the service's instance so the current index and playback
                  // state seen here are the ones the service keeps updated.
                  if (Podcast11063_Episode.this.playlist.isSamePlaylist(playerPlaylist))
                     Podcast11063_Episode.this.playlist = playerPlaylist;
                  else if ((playerPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                    (playerPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                    (playerPlaylist.playbackState != AudioService.PlaybackState.Paused))
                  {
                     Podcast11063_Episode.this.audioService.setPlaylist(Podcast11063_Episode.this.playlist);
                     Podcast11063_Episode.this.audioService.playerType = 2;
                  }
               }

               // Forces onPrepareOptionsMenu to run again, since the goto-current-track item
               // depends on the playlist just chosen.
               Podcast11063_Episode.this.supportInvalidateOptionsMenu();
               // When the shown track is the playlist's current one and the service is paused on
               // the same item, the elapsed time stops blinking and stays visible.
               if ((Podcast11063_Episode.this.audioService != null) &&
                 (Podcast11063_Episode.this.playlist.getCurrentIndex() == Podcast11063_Episode.this.currentTrack) &&
                 (Podcast11063_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused))
               {
                  AudioItem item = Podcast11063_Episode.this.playlist.getCurrentItem();
                  if ((item != null) && (item.isSameAs(Podcast11063_Episode.this.audioService.getCurrentItem())))
                     Podcast11063_Episode.this.stopTimeBlink();
               }
            }
            else
            {
               // No playlist on this screen yet. Adopt the service's playlist only if it is
               // non-empty, was made with player type 2, and its className equals this class's
               // name or the name contains its classNameFragment. Then show the service's current
               // index.
               Playlist playerPlaylist = Podcast11063_Episode.this.audioService.getPlaylist();
               if ((playerPlaylist != null) && (playerPlaylist.size() > 0) && (Podcast11063_Episode.this.audioService.getPlayerType() == 2))
               {
                  String className = Podcast11063_Episode.this.getClass().getName();
                  if ((className.equals(playerPlaylist.className)) || (className.contains(playerPlaylist.classNameFragment)))
                  {
                     Podcast11063_Episode.this.playlist = playerPlaylist;
                     Podcast11063_Episode.this.showTrack(Podcast11063_Episode.this.playlist.getCurrentIndex());
                  }
               }
            }
         }

         public final void onServiceDisconnected(ComponentName name)
         {
            serviceConnected = false;
            audioService = null;
         }
      };

      // On connect, loads the cache files and refreshes status, seek position and menu items for
      // the shown track. The same file selection runs in onStart when the binding survives.
      this.audioCacheConnection = new ServiceConnection()
      {
         public final void onServiceConnected(ComponentName name, IBinder binder)
         {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
               // Selects the shared audio_cache.dat first, then calls loadAndMerge with this
               // podcast's own cache file. onStart repeats this pair in the same order on an
               // existing binding.
               audioCacheService.selectFile("audio_cache.dat");
               audioCacheService.loadAndMerge("Podcast11063_cache.dat");

               if (playlist != null)
               {
                  // The saved position is restored only when the service is not on this playlist's
                  // shown track. If it is, the live position from updateSeekBar and
                  // progressUpdater wins.
                  AudioItem item = playlist.getItem(currentTrack);
                  if (item != null)
                  {
                     updateStatusFor(item.uri);

                     boolean playbackRunning = false;
                     if (audioService != null)
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) playbackRunning = (audioService.trackIndex == currentTrack);
                     if (!playbackRunning)
                        restoreSeekProgress(item.uri);
                  }
                  // Menu visibility depends on cache status, which becomes known only now.
                  updateMenuItems();
               }
            }
         }

         public final void onServiceDisconnected(ComponentName name)
         {
            cacheServiceBound = false;
            audioCacheService = null;
         }
      };

      // Tick action for the blink timer. Each run toggles the elapsed-time text. startTimeBlink
      // and stopTimeBlink start and stop the timer.
      this.blinkTimer = new BlinkTimer(new Runnable()
      {
         public final void run()
         {
            // currentTimeText is found lazily by setCurrentTimeText and cleared by no lifecycle
            // method, so it can be null only before any time text has been set.
            if (currentTimeText == null)
               return;

            currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      });

      // Polls the service's position for the shown track. It returns early without rescheduling
      // when the seek bar or service is gone, or when the service is neither playing nor paused.
      // Because it reschedules only while playing, a pause ends the loop and updateSeekBar starts
      // it again.
      this.progressUpdater = new Runnable()
      {
         public final void run()
         {
            if (seekBar == null)
               return;
            if (audioService == null)
               return;
            if ((!audioService.isPlaying()) && (!audioService.isPaused()))
               return;

            int seekPosition = -1;
            boolean playlistRunning = false;
            if (playlist != null) if (playlist.isSamePlaylist(audioService.getPlaylist())) playlistRunning = true;
            // The service is on another playlist or another track, so the bar is left as is. The
            // loop still reschedules below while the service plays, so the bar picks up the
            // position if the shown track comes into play.
            if (!playlistRunning || audioService.trackIndex != currentTrack)
            {
            }
            else
            {
               seekPosition = audioService.getPosition();
               // A position of 0 or less is shown as 0 with "0:00" rather than passed to the
               // formatter.
               if (seekPosition > 0)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }

            if (audioService.isPlaying())
            {
               int timeoutInMs = 1000;
               seekBar.postDelayed(progressUpdater, timeoutInMs);
            }
         }
      };

   }

   /**
    * Adds the entry only if no item with that id is already in the menu. In onCreateContextMenu
    * this keeps one entry per id even where two branches add the same one, such as pause or stop.
    */
   private static void addMenuItem(ContextMenu menu, int id, int textId)
   {
      MenuItem item = menu.findItem(id);
      if (item != null) return;

      menu.add(0, id, 0, textId);
   }

   /**
    * Starts playback or a download for the shown track. Local and asset items get a PLAY intent.
    * Remote items need the cache service: when cached, or when mode is STREAM, they get a PLAY
    * intent. In any other mode an uncached remote item is downloaded instead. Live streams and
    * items that are neither local, asset nor remote do nothing.
    */
   private void playWithMode(PlayerType mode)
   {
      // Without a playlist or with currentTrack out of range, nothing is started, not even the
      // service.
      if ((playlist == null) || (!playlist.isValidIndex(currentTrack)))
         return;

      // The service gets this playlist before any PLAY intent is sent, so the TRACK_INDEX in the
      // intent points into this playlist.
      if (audioService != null)
      {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 2;
         this.audioService.setCacheEnabled(true);
      }

      AudioItem item = this.playlist.getItem(currentTrack);
      if (item == null)
         return;

      if ((item.isLocal()) || (item.isAsset()))
      {
         Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

         // The seek bar's position is the start point. Storing it as cache progress lets
         // restoreSeekProgress return to it later. For example, a bar at 90000 sends SEEK_TO
         // 90000.
         int seekPosition = this.getSeekPosition();
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
         if (audioCacheService != null)
            audioCacheService.setProgress(item.uri, seekPosition);

         setStatusText(CacheItem.CacheState.PLAYING);
         startAudioService(intent);
         return;
      }

      // Remaining items are remote. Live streams and anything that is not remote stop here.
      if ((item.isLiveStream()) || (!item.isRemote()))
         return;

      // All remote paths below read or write the cache, so without the cache service the user only
      // sees a toast.
      if (audioCacheService == null)
      {
         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
         return;
      }

      String uri = item.uri;

      if (audioCacheService.isCached(uri))
      {
         Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

         int seekPosition = this.getSeekPosition();
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
         audioCacheService.setProgress(uri, seekPosition);

         // The status reads STREAMING only when the service is already streaming this very file.
         // Otherwise a cached file is labelled PLAYING.
         boolean playingTrackInStreamingMode = false;
         if (audioService != null)
            if (isCurrentFile(audioService.getCurrentItem().uri)) playingTrackInStreamingMode = audioService.isStreaming();
         setStatusText(playingTrackInStreamingMode ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
         startAudioService(intent);
         return;
      }
      else if (mode == PlayerType.STREAM)
      {
         Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.currentTrack);
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

         int seekPosition = getSeekPosition();
         intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
         audioCacheService.setProgress(uri, seekPosition);

         boolean playingTrackInLocalMode = false;
         if (audioService != null)
            if (isCurrentFile(audioService.getCurrentItem().uri)) playingTrackInLocalMode = audioService.isLocalPlayback();
         setStatusText(playingTrackInLocalMode ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
         startAudioService(intent);
         return;
      }

      // Any mode other than STREAM for an uncached remote item leads to a download. isDownloadable
      // refuses when the file is already queued, downloading, downloaded or playing.
      if (!isDownloadable(uri))
         return;

      if ((uri == null) || (uri.length() <= 0))
         return;

      if (!StorageUtils.isStorageAvailable())
      {
         Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
         return;
      }

      // The current seek position is stored first, so playback from the finished download can
      // resume at it.
      audioCacheService.setProgress(item.uri, getSeekPosition());
      boolean downloading = audioCacheService.downloadFile(uri, true);
      // A false return from downloadFile means the download did not start, and only a toast
      // reports it.
      if (!downloading) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
   }

   /**
    * Reads the bar through getSeekBar so it is looked up if needed. With no seek bar in the layout
    * it returns 0, which means playback from the start.
    */
   private int getSeekPosition()
   {
      if (getSeekBar() != null) return seekBar.getProgress();
      return 0;
   }

   /**
    * True only when the cache service is bound and the status is none of QUEUED, DOWNLOADING,
    * DOWNLOADED or PLAYING. Every other status, such as PAUSED or ERROR, allows a download.
    */
   private boolean isDownloadable(String uri)
   {
      if (audioCacheService == null)
         return false;

      CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
      if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) return false;
      if ((cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.PLAYING)) return false;
      return true;
   }

   /**
    * Matches only DOWNLOADING. A QUEUED file counts as not downloading here, unlike in
    * isQueuedOrDownloading.
    */
   private boolean isDownloading(String uri)
   {
      if (audioCacheService == null)
         return false;

      CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
      return cacheState == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * True for QUEUED and DOWNLOADING. The context menu and onPrepareOptionsMenu use it to offer
    * cancelling.
    */
   private boolean isQueuedOrDownloading(String uri)
   {
      if (audioCacheService == null)
         return false;

      CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
      if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) return true;
      return false;
   }

   /**
    * Compares a broadcast or service uri with the shown track's uri. Null or empty input gives
    * false, so an empty uri never matches even when getCurrentFileUrl also returns an empty
    * string.
    */
   private boolean isCurrentFile(String uri)
   {
      if ((uri == null) || (uri.length() <= 0))
         return false;

      String currentUri = getCurrentFileUrl();
      return uri.equals(currentUri);
   }

   /**
    * Returns an empty string when there is no playlist or currentTrack has no item, so callers can
    * compare with equals without a null check.
    */
   private String getCurrentFileUrl()
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(currentTrack);
         if (item != null) return item.uri;
      }

      return "";
   }

   /**
    * True when the playlist's own current index is the shown track. The service is not consulted.
    */
   private boolean isCurrentTrack()
   {
      if ((this.playlist == null) || (this.playlist.getCurrentIndex() != currentTrack))
         return false;

      return true;
   }

   /**
    * True when the service is bound and isSamePlaylist matches its playlist, whatever track or
    * state the service is in.
    */
   private boolean isPlaylistActive()
   {
      if ((this.audioService == null) || (this.playlist == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())))
         return false;

      return true;
   }

   /**
    * Adds to isPlaylistActive the check that the service's trackIndex is the shown track. It does
    * not check whether audio is playing, so callers pair it with isPlaying or isPaused.
    */
   private boolean isPlayingCurrentTrack()
   {
      if ((this.audioService == null) || (this.playlist == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (this.audioService.trackIndex != this.currentTrack))
         return false;

      return true;
   }

   /**
    * Pauses only when the service is on this playlist's shown track. The cache status is set to
    * PAUSED before the PAUSE intent is sent to the service.
    */
   private void pausePlayback()
   {
      if (audioService == null) return;
      if (playlist == null) return;

      boolean paused = false;
      if (playlist.isSamePlaylist(audioService.getPlaylist())) paused = audioService.trackIndex == currentTrack;
      if (!paused) return;

      if (audioCacheService != null)
         audioCacheService.setStatus(this.getCurrentFileUrl(), CacheItem.CacheState.PAUSED);

      Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
   }

   /**
    * Moves the seek bar to the position stored in the cache for uri and shows it as elapsed time.
    * A stored value of 0 or less, or a missing cache service or seek bar, leaves the bar
    * unchanged.
    */
   private void restoreSeekProgress(String uri)
   {
      if (audioCacheService == null)
         return;

      int progress = audioCacheService.getProgress(uri);
      if (progress <= 0)
         return;

      if (getSeekBar() == null)
         return;

      this.seekBar.setProgress(progress);
      setCurrentTimeText(TimeFormatter.formatMillis(progress));
   }

   /**
    * Brings the seek bar, time labels, seek listener and play/pause buttons in line with the
    * service. It looks the bar up again each call and returns early, changing nothing, while the
    * service is unbound. Callers include onStart, onServiceConnected, startAudioService and the
    * Playing state handlers.
    */
   private void updateSeekBar()
   {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (this.seekBar == null) return;
      if (this.audioService == null) return;

      String text;
      boolean currentTrackPlaying = false;
      if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())))
         currentTrackPlaying = (this.audioService.trackIndex == this.currentTrack);
      // A prepared service on the shown track gives live values: max becomes the duration and the
      // bar shows the position, both in milliseconds.
      if ((this.audioService.isPrepared()) && (currentTrackPlaying))
      {
         this.seekBar.setMax(this.audioService.getDuration());
         int seekPosition = this.audioService.getPosition();
         if (seekPosition > 0)
         {
            this.seekBar.setProgress(seekPosition);
            text = TimeFormatter.formatMillis(seekPosition);
         }
         else
         {
            this.seekBar.setProgress(0);
            text = "0:00";
         }
         setCurrentTimeText(text);

         int duration = this.audioService.getDuration();
         if (duration > 0) text = TimeFormatter.formatMillis(duration);
         else text = "0:00";
         setTotalTimeText(text);

         // Starts the progressUpdater loop. While paused it is not started, and the bar keeps the
         // position just read.
         if (audioService.isPlaying())
         {
            int timeoutInMs = 1000;
            this.seekBar.postDelayed(this.progressUpdater, timeoutInMs);
         }
      }
      else
      {
         // The service is not on this track, so the bar shows the cache's stored position for it.
         // Without a cache service or item, the bar goes to 0 and the time text is left unchanged.
         AudioItem item = null;
         if (playlist != null) item = playlist.getItem(currentTrack);
         if ((audioCacheService != null) && (item != null))
         {
            int seekPosition = audioCacheService.getProgress(item.uri);
            if (seekPosition > 0)
            {
               this.seekBar.setProgress(seekPosition);
               text = TimeFormatter.formatMillis(seekPosition);
            }
            else
            {
               this.seekBar.setProgress(0);
               text = "0:00";
            }
            setCurrentTimeText(text);
         }
         else
         {
            this.seekBar.setProgress(0);
         }
      }

      // The listener is installed again on each call. Only user drags act, and only while the
      // service is bound. The service seeks only when it is on the shown track, but the elapsed
      // text and the stored cache progress follow the drag either way, so a later play starts from
      // there.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
         {
            if (!fromUser)
               return;

            if (audioService != null)
            {
               boolean playlistRunning = false;
               if (playlist != null) if (playlist.isSamePlaylist(audioService.getPlaylist())) playlistRunning = true;
               if (!playlistRunning || audioService.trackIndex != currentTrack)
               {
               }
               else
               {
                  audioService.seekTo(progress);
               }

               setCurrentTimeText(TimeFormatter.formatMillis(progress));
               if (audioCacheService != null)
                  audioCacheService.setProgress(getCurrentFileUrl(), progress);
            }
         }

         public final void onStartTrackingTouch(SeekBar bar)
         {
         }

         public final void onStopTrackingTouch(SeekBar bar)
         {
         }
      });

      // Pause is shown only when the service is playing and the playing track is the shown one.
      // Otherwise play is shown.
      boolean playingTrack = false;
      if (this.audioService.isPlaying())
         if (currentTrackPlaying) playingTrack = true;
      setPlayPauseVisible(playingTrack);
   }

   /**
    * Applies the service's current state to buttons, seek bar, blink and status line. Preparing
    * and unknown states return before the status line is set from the cache. It follows the same
    * rules as the STATE_CHANGED branch of AudioServiceReceiver.
    */
   private void updatePlaybackStatus()
   {
      if (this.audioService == null) return;

      // Uses isPlaying without the track check. In the Playing case, updateSeekBar then sets the
      // buttons again with the track check applied.
      setPlayPauseVisible(this.audioService.isPlaying());

      AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
      String currentFileUrl;
      CacheItem.CacheState cacheState;
      if (playbackState == AudioService.PlaybackState.Playing)
      {
         updateSeekBar();
         startTimeBlink();

         currentFileUrl = getCurrentFileUrl();
         // A known cache status such as DOWNLOADED or STREAMING is shown in preference to the
         // plain PLAYING label.
         cacheState = getCacheStateOrDefault(currentFileUrl, CacheItem.CacheState.PLAYING);
      }
      else if (playbackState == AudioService.PlaybackState.Paused)
      {
         stopTimeBlink();
         cacheState = CacheItem.CacheState.PAUSED;
      }
      else if (playbackState == AudioService.PlaybackState.Stopped)
      {
         resetSeekBar();
         // Stopped resets the bar to 0 and starts blinking the elapsed time.
         startTimeBlink();

         currentFileUrl = getCurrentFileUrl();
         cacheState = getCacheStateOrDefault(currentFileUrl, CacheItem.CacheState.STOPPED);
      }
      else if (playbackState == AudioService.PlaybackState.Preparing)
      {
         startTimeBlink();

         if (this.playlist == null)
            return;

         AudioItem item = this.playlist.getItem(this.currentTrack);
         // The buffering message appears only for a remote item that is not cached. Local and
         // cached files prepare without it.
         if ((item != null) && (item.isRemote()))
         {
            boolean cached = false;
            if (this.audioCacheService != null) cached = audioCacheService.isCached(item.uri);
            if (!cached)
               setStatusMessage(getString(R.string.buffering));
         }

         return;
      }
      else
      {
         return;
      }

      setStatusText(cacheState);
   }

   /**
    * Returns the cache's status for uri unless it is NONE or the cache service is unbound, and
    * then returns defaultState. For example, DOWNLOADED stays DOWNLOADED, while NONE with default
    * STOPPED gives STOPPED.
    */
   private CacheItem.CacheState getCacheStateOrDefault(String uri, CacheItem.CacheState defaultState)
   {
      CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
      if (audioCacheService != null) cacheState = audioCacheService.getStatus(uri);
      if (cacheState != CacheItem.CacheState.NONE) return cacheState;

      return defaultState;
   }

   /**
    * Reports NONE while the cache service is unbound, so callers treat that case like an unknown
    * file.
    */
   private CacheItem.CacheState getCacheState(String uri)
   {
      if (audioCacheService != null) return audioCacheService.getStatus(uri);

      return CacheItem.CacheState.NONE;
   }

   /**
    * Shows free text, such as a byte-progress or error message, in the status line, which is
    * looked up by id on first use.
    */
   private void setStatusMessage(String text)
   {
      if (statusText == null)
         statusText = (TextView)findViewById(R.id.status_text);

      if (statusText != null)
         statusText.setText(text);
   }

   /**
    * STOPPED and READY clear the status line. Any other state shows its label from getLabel.
    */
   private void setStatusText(CacheItem.CacheState status)
   {
      if (statusText == null)
         statusText = (TextView)findViewById(R.id.status_text);

      if (statusText != null)
      {
         if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
            statusText.setText("");
         else
            statusText.setText(status.getLabel(this));
      }
   }

   /**
    * Does nothing while the cache service is unbound, so the status line keeps its earlier text.
    */
   private void updateStatusFor(String uri)
   {
      if (audioCacheService == null)
      {
         return;
      }

      CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
      setStatusText(cacheState);
   }

   /**
    * Shows exactly one of play and pause. It also points the surrounding buttons container at the
    * matching listener, so a tap anywhere on it does what the visible button does.
    */
   private void setPlayPauseVisible(boolean isPlaying)
   {
      if (this.playButton == null)
         this.playButton = ((ImageButton)findViewById(R.id.play));
      if (this.pauseButton == null)
         this.pauseButton = ((ImageButton)findViewById(R.id.pause));
      if (this.buttonsView == null)
         this.buttonsView = findViewById(R.id.buttons);

      if (this.buttonsView != null)
         this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
      // Exactly one of play and pause is shown.
      if (this.playButton != null)
         this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      if (this.pauseButton != null)
         this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }

   /**
    * startService comes first so the service keeps running apart from this binding. A bind is
    * requested only when not yet connected, and then onServiceConnected refreshes the screen. When
    * already connected, the seek bar is refreshed at once.
    */
   private void startAudioService(Intent playIntent)
   {
      startService(playIntent);
      if (!this.serviceConnected)
      {
         this.serviceBindRequested = true;
         bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
      else
      {
         updateSeekBar();
      }
   }

   /**
    * A color of -1 means "use the toolbar theme's text colour". If the theme attribute is missing,
    * iconColor keeps its earlier value. The colour is applied to the play and pause icons and to
    * five text views.
    */
   private void applyIconColor(int color)
   {
      if (color == -1)
      {
         int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (attr != 0)
         {
            Context themedContext = ThemeUtils.createThemedContext(this, attr);
            color = ThemeUtils.getTextColor(themedContext);
            this.iconColor = color;
         }
      }
      else
      {
         this.iconColor = color;
      }

      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null) image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      image = (ImageView)findViewById(R.id.pause);
      if (image != null) image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

      TextView text = (TextView)findViewById(R.id.time_current);
      if (text != null) text.setTextColor(this.iconColor);
      text = (TextView)findViewById(R.id.status_text);
      if (text != null) text.setTextColor(this.iconColor);
      text = (TextView)findViewById(R.id.time_total);
      if (text != null) text.setTextColor(this.iconColor);

      text = (TextView)findViewById(R.id.track_text);
      if (text != null) text.setTextColor(this.iconColor);
      text = (TextView)findViewById(R.id.date_text);
      if (text != null) text.setTextColor(this.iconColor);
   }

   /**
    * Makes index the shown track and fills title, track counter, date, artist views and
    * description. It then refreshes status, download bar, duration, saved position, menu items and
    * playback state, and logs an analytics event. An index with no item leaves everything,
    * including currentTrack, unchanged.
    */
   private void showTrack(int index)
   {
      if (this.playlist == null)
         return;

      AudioItem item = this.playlist.getItem(index);
      if (item == null)
         return;

      this.currentTrack = index;

      String title = item.title;
      String description = item.description;
      String artists = "";

      String rel_date = item.date;
      // A parseable date becomes a relative span at minute resolution with abbreviated units. A
      // date DateParser cannot read is shown as the raw string, and an empty date hides the date
      // view below.
      if ((rel_date != null) && (rel_date.length() > 0))
      {
         Date releaseDate = DateParser.parse(rel_date);
         Date now = new Date();
         if (releaseDate != null)
            rel_date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
         else
            rel_date = item.date;
      }
      String relative_date = rel_date;

      TextView text = (TextView)findViewById(R.id.title_text);
      if (text != null) text.setText(title);

      boolean track_text = false;
      if (this.currentTrack != -1)
      {
         if (this.playlist != null)
         {
            // The counter is one-based: index 0 in a playlist of 12 items passes 1 and 12 to the
            // x_of_y string.
            String trackLabel = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size()) });
            TextView trackTextView = (TextView)findViewById(R.id.track_text);
            if (trackTextView != null)
            {
               trackTextView.setText(trackLabel);
               trackTextView.setVisibility(View.VISIBLE);
               track_text = true;
            }
         }
      }

      // Hidden when no track index is set or the track_text view is missing from the layout.
      if (!track_text)
      {
         TextView trackTextView = (TextView)findViewById(R.id.track_text);
         if (trackTextView != null) trackTextView.setVisibility(View.GONE);
      }

      TextView relDateTextView = (TextView)findViewById(R.id.date_text);
      if ((relative_date != null) && (relative_date.length() > 0))
      {
         if (relDateTextView != null)
         {
            relDateTextView.setText(relative_date);
            relDateTextView.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if (relDateTextView != null) relDateTextView.setVisibility(View.GONE);
      }

      TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
      View artistLine = findViewById(R.id.artist_line);
      TextView artistText = (TextView)findViewById(R.id.artist_text);
      if (artists.length() > 0)
      {
         if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
         if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
         if (artistText != null)
         {
            artistText.setText(artists);
            artistText.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if (artistHeading != null) artistHeading.setVisibility(View.GONE);
         if (artistLine != null) artistLine.setVisibility(View.GONE);
         if (artistText != null) artistText.setVisibility(View.GONE);
      }

      relDateTextView = (TextView)findViewById(R.id.description_text);
      if (relDateTextView != null)
      {
         // Only a null description gets the no_description text. An empty one is shown as is.
         if (description == null)
            description = getString(R.string.no_description);
         relDateTextView.setText(description);
      }

      updateStatusFor(item.uri);

      CacheItem.CacheState cacheState = getCacheState(item.uri);
      // Any state other than DOWNLOADING hides the download bar. Progress broadcasts from
      // FileDownloaderReceiver make it visible again.
      if (cacheState != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

      // Item durations are in seconds while the seek bar works in milliseconds. For example, 240
      // shows as total time and sets the bar's max to 240000. A duration of 0 leaves both
      // unchanged.
      if (item.duration > 0)
      {
         setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
         if (getSeekBar() != null)
            this.seekBar.setMax(item.duration * 1000);
      }

      // The stored position is applied first. updatePlaybackStatus can then replace it with the
      // live position when the service is playing this track.
      restoreSeekProgress(item.uri);

      updateGotoTrackItem();
      updateMenuItems();
      updatePlaybackStatus();

      String category = AppUtils.getActivityName(this, this.podcastId);
      String event = getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast (" + category + ")", "Show Track", title);
   }

   /**
    * Sets the download, cancel and delete items from the shown track's cache state. The menu is
    * invalidated only if one of them actually changed, so frequent progress broadcasts do not
    * rebuild it each time.
    */
   private void updateMenuItems()
   {
      boolean needInvalidation = false;

      boolean isDownloadable = false;

      if ((audioCacheService != null) && (playlist != null))
      {
         String fileUri = getCurrentFileUrl();
         boolean cached = this.audioCacheService.isCached(fileUri);
         AudioItem item = this.playlist.getItem(currentTrack);
         // Only a remote item that is not yet cached can be downloaded or cancelled. A cached
         // remote item can only be deleted.
         isDownloadable = ((item != null) && (item.isRemote()) && (!cached));

         if (downloadItem != null)
         {
            boolean oldVisible = downloadItem.isVisible();
            boolean visible = (isDownloadable) && (isDownloadable(fileUri));
            if (oldVisible != visible)
            {
               downloadItem.setVisible(visible);
               needInvalidation = true;
            }
         }

         if (cancelDownloadItem != null)
         {
            boolean oldVisible = cancelDownloadItem.isVisible();
            // Uses isDownloading, so a QUEUED file has no cancel item here. onPrepareOptionsMenu
            // uses isQueuedOrDownloading and shows it on the next rebuild.
            boolean visible = (isDownloadable) && (isDownloading(fileUri));
            if (oldVisible != visible)
            {
               cancelDownloadItem.setVisible(visible);
               needInvalidation = true;
            }
         }

         if (deleteItem != null)
         {
            boolean oldVisible = deleteItem.isVisible();
            boolean visible = false;
            if ((item != null) && (item.isRemote()) && (audioCacheService.isCached(getCurrentFileUrl()))) visible = true;
            if (oldVisible != visible)
            {
               deleteItem.setVisible(visible);
               needInvalidation = true;
            }
         }
      }
      else
      {
         boolean currentVisible;

         if ((downloadItem != null) && (downloadItem.isVisible()))
         {
            downloadItem.setVisible(false);
            needInvalidation = true;
         }

         if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
         {
            cancelDownloadItem.setVisible(false);
            needInvalidation = true;
         }

         if ((deleteItem != null) && (deleteItem.isVisible()))
         {
            currentVisible = false;
            deleteItem.setVisible(currentVisible);
            needInvalidation = true;
         }
      }

      if (needInvalidation) supportInvalidateOptionsMenu();
   }

   /**
    * Offers "go to current track" only when the service holds this playlist and its current index
    * differs from the shown track. The menu is invalidated only when visibility changes.
    */
   private void updateGotoTrackItem()
   {
      if (gotoCurrentTrackItem == null)
         return;

      boolean oldVisible = gotoCurrentTrackItem.isVisible();

      boolean visible = false;
      if ((this.audioService != null) && (this.currentTrack != -1))
         if (isPlaylistActive() && (!isCurrentTrack()))
            visible = true;

      if (oldVisible != visible)
      {
         gotoCurrentTrackItem.setVisible(visible);
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Puts the bar at 0 if it can be found and always sets the elapsed text to "0:00".
    */
   private void resetSeekBar()
   {
      if (getSeekBar() != null)
         this.seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   /**
    * Looks the progress bar up on first use and hides it. The DOWNLOADED, CANCELLED and ERROR
    * broadcasts and showTrack call it.
    */
   private void hideDownloadProgress()
   {
      if (downloadProgress == null)
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

      if (downloadProgress != null)
         downloadProgress.setVisibility(View.GONE);
   }

   private void setCurrentTimeText(String text)
   {
      if (this.currentTimeText == null)
         this.currentTimeText = ((TextView)findViewById(R.id.time_current));

      if (this.currentTimeText != null)
         this.currentTimeText.setText(text);
   }

   private void setTotalTimeText(String text)
   {
      if (this.totalTimeText == null)
         this.totalTimeText = ((TextView)findViewById(R.id.time_total));

      if (this.totalTimeText != null)
         this.totalTimeText.setText(text);
   }

   /**
    * Stops blinking. The elapsed text keeps whichever visibility the last tick left it in.
    */
   private void stopTimeBlink()
   {
      if (this.blinkTimer != null)
         this.blinkTimer.stop();
   }

   /**
    * Does nothing until currentTimeText has been found by setCurrentTimeText. When it runs, the
    * text is made visible right after the timer starts.
    */
   private void startTimeBlink()
   {
      if ((this.blinkTimer == null) || (this.currentTimeText == null))
         return;

      this.blinkTimer.start();
      this.currentTimeText.setVisibility(View.VISIBLE);
   }

   /**
    * Lazy lookup of the seek bar. After onStop clears the field, the next call finds it again.
    */
   private SeekBar getSeekBar()
   {
      if (this.seekBar == null) this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
      return this.seekBar;
   }

   /**
    * Layout hook used by the base class, which supplies the toolbar and the music_controls stub
    * that onCreate inflates.
    */
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * The parent check is delegated to the shared parentChecker with the "material" key.
    */
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   protected boolean isDetailActivity()
   {
      return true;
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * A backColor of -1 leaves the controls and header backgrounds unchanged. textColor always goes
    * to applyIconColor, where -1 falls back to the theme's text colour.
    */
   protected void onToolbarSwatchReady(int backColor, int textColor)
   {
      if (backColor != -1)
      {
         this.toolbarColor = backColor;

         LinearLayout layout;
         layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(this.toolbarColor);

         layout = (LinearLayout)findViewById(R.id.episode_header);
         if (layout != null)
            layout.setBackgroundColor(this.toolbarColor);
      }

      applyIconColor(textColor);
   }

   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast11063_activity_title);
   }

   /**
    * Handles the ids added in onCreateContextMenu. Ids 11, 14 and 15 leave the switch and log a
    * "Play" analytics event. The other ids return right away without logging, and unknown ids go
    * to the base class.
    */
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      switch (menuItem.getItemId())
      {
         case 11:
            if (playlist == null) return true;
            AudioItem item = playlist.getItem(currentTrack);
            if (item == null) return true;
            // A fresh request code is used as the download notification id and passed with the
            // playlist and track, so the resulting pending intent can start playback of this track
            // when the download finishes.
            int downloadNotificationID = RequestCodes.next();
            PendingIntent playbackIntent = Podcast11063.getPlaybackPendingIntent(this, playlist, currentTrack, item.title, downloadNotificationID);
            if (audioCacheService != null)
            {
               // While the cache service is bound it is called directly. Otherwise a DOWNLOAD
               // intent with the same uri, autoplay flag and pending intent starts the service.
               audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playbackIntent);
            }
            else
            {
               Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playbackIntent);
               startService(intent);
            }
            break;

         case 12:
            // Download without playback. The intent fallback carries AUTOPLAY false and no pending
            // intent.
            if (audioCacheService != null)
            {
               audioCacheService.downloadFile(getCurrentFileUrl(), false);
            }
            else
            {
               Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;

         case 13:
            if (this.audioCacheService != null)
            {
               this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
            }
            return true;

         // Id 14 always streams, whatever the preferred mode. Id 15 plays in the preferred
         // playerType.
         case 14:
            playWithMode(PlayerType.STREAM);
            break;

         case 15:
            playWithMode(playerType);
            break;

         case 16:
            if (isPlayingCurrentTrack()) pausePlayback();
            return true;

         case 17:
            if (isPlaylistActive())
            {
               Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
            return true;

         // Rewind seeks the service to 0 and clears the saved progress of the playlist's current
         // item. The seek bar is reset only if the service is on the shown track.
         case 18:
            if (isPlaylistActive())
            {
               audioService.seekTo(0);
               if ((audioCacheService != null) && (playlist != null))
               {
                  AudioItem playingItem = playlist.getCurrentItem();
                  if (playingItem != null)
                     audioCacheService.setProgress(playingItem.uri, 0);
               }

               if (getSeekBar() != null)
                  if (isPlayingCurrentTrack())
                  {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
            }
            return true;

         case 19:
            // Delete goes to the cache service directly, or through a DELETE intent when it is
            // unbound.
            if (audioCacheService != null)
            {
               audioCacheService.deleteFile(getCurrentFileUrl());
            }
            else
            {
               Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
               startService(intent);
            }
            return true;

         default:
            return super.onContextItemSelected(menuItem);
      }

      String category = "Podcast Episode";
      String event = getActivityTitleForAnalytics();
      Analytics.logEvent(category, "Play", "Podcast11063");

      return true;
   }

   /**
    * Builds the long-press menu for the play, pause and buttons views. Items that can play right
    * away (null, not remote, or cached) get play, pause and stop. Uncached remote items get
    * download, cancel, stream, pause and stop. Rewind and delete are added in both cases. Nothing
    * but the header appears while the cache service or playlist is missing.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) return;
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService == null) return;
      if (playlist == null) return;

      AudioItem item = playlist.getItem(currentTrack);
      // The first branch covers tracks that can play without a download. The else branch covers
      // remote tracks that are not yet cached.
      if ((item == null) ||
       (!item.isRemote()) ||
       (audioCacheService.isCached(getCurrentFileUrl())))
      {
         if (audioService == null)
         {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }
         else
         {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
               addMenuItem(menu, 15, R.string.audio_context_menu_play);

            if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
      }
      else
      {
         // Streaming is offered unless the file is already streaming, downloading, downloaded,
         // playing or paused. For example, NONE or ERROR allow it.
         boolean streamable = true;
         if (Podcast11063_Episode.downloadEnabled)
         {
            if (isDownloadable(getCurrentFileUrl()))
            {
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
         }

         if (isQueuedOrDownloading(getCurrentFileUrl()))
         {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
         }
         CacheItem.CacheState cacheState;
         if (audioCacheService != null)
         {
            cacheState = audioCacheService.getStatus(getCurrentFileUrl());
            if ((cacheState == CacheItem.CacheState.STREAMING) ||
             (cacheState == CacheItem.CacheState.DOWNLOADING) ||
             (cacheState == CacheItem.CacheState.DOWNLOADED) ||
             (cacheState == CacheItem.CacheState.PLAYING) ||
             (cacheState == CacheItem.CacheState.PAUSED))
            {
               streamable = false;
            }

            if (streamable)
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
         }

         if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
         if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }

      // Reads the seekBar field without looking it up, so rewind appears only once the bar is
      // known and past 0.
      if ((seekBar != null) && (seekBar.getProgress() > 0))
         addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

      if (audioCacheService.isCached(getCurrentFileUrl()))
         addMenuItem(menu, 19, R.string.audio_context_menu_delete);
   }

   /**
    * Inflates the menu and keeps references to the four items whose visibility changes. The share
    * item is either forced to always show as an icon or removed, depending on shareEnabled.
    */
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      if (shareEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Actions that need no new screen return true inside the switch. Share and preferences break
    * out and reach the single startActivity at the end.
    */
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;

      switch (item.getItemId())
      {
         case R.id.delete:
            if (audioCacheService != null)
               audioCacheService.deleteFile(getCurrentFileUrl());
            else
            {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
               startService(intent);
            }
            return true;

         case R.id.download:
            if (audioCacheService != null)
               audioCacheService.downloadFile(getCurrentFileUrl(), false);
            else
            {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;

         case R.id.cancel_download:
            if (audioCacheService != null)
               audioCacheService.cancelDownload(this.getCurrentFileUrl());
            return true;

         // Same rewind steps as context id 18: the service seeks to 0, the playlist's current item
         // gets progress 0, and the bar resets only when the service is on the shown track.
         case R.id.rewind:
            if (isPlaylistActive())
            {
               this.audioService.seekTo(0);
               if ((this.audioCacheService != null) && (this.playlist != null))
               {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if (currentItem != null)
                     audioCacheService.setProgress(currentItem.uri, 0);
               }

               if (this.getSeekBar() != null)
                  if (isPlayingCurrentTrack())
                  {
                     this.seekBar.setProgress(0);
                     this.setCurrentTimeText("0:00");
                  }
            }
            return true;

         case R.id.stop:
            if (isPlaylistActive())
            {
               Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
            return true;

         // Shows the playlist's current index. If the playlist has none, the no_current_track
         // toast appears. If there is no playlist, the error_no_playlist toast appears.
         case R.id.goto_current_track:
            int errorMsgId = R.string.no_current_track;

            if (this.playlist != null)
            {
               int currentTrack = this.playlist.getCurrentIndex();
               if (currentTrack != -1)
               {
                  this.showTrack(currentTrack);
                  return true;
               }
            }
            else
            {
               errorMsgId = R.string.error_no_playlist;
            }

            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
            return true;

         // Share text is the activity title when there is no playlist. With a playlist it is the
         // title with an optional parenthesised artist, album and date part, then a space and the
         // uri. For example, title "T" with album "B" and no artist or date gives "T (B) "
         // followed by the uri. If the playlist has no item at currentTrack, the text is empty.
         case R.id.share:
            intent = null;
            String episodeName = this.getTitle().toString();
            if (playlist != null)
            {
               episodeName = "";
               AudioItem cur_item = playlist.getItem(currentTrack);
               if (cur_item != null)
               {
                  String itemTitle = cur_item.title;
                  String itemArtist = cur_item.artist;
                  String itemAlbum = cur_item.album;
                  String itemDate = cur_item.date;
                  boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                  boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                  boolean hasDate = (itemDate != null) && (itemDate.length() > 0);
                  if (hasArtist || hasAlbum || hasDate)
                  {
                     itemTitle = itemTitle + " (";
                     Date date;
                     if (hasArtist)
                     {
                        itemTitle = itemTitle + itemArtist;
                        if (hasAlbum)
                           itemTitle = itemTitle + ", " + itemAlbum;
                        if (hasDate)
                        {
                           date = DateParser.parse(itemDate);
                           if (date != null)
                              itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if (hasAlbum)
                     {
                        itemTitle = itemTitle + itemAlbum;
                        if (hasDate)
                        {
                           date = DateParser.parse(itemDate);
                           if (date != null)
                              itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     if (hasDate)
                     {
                        date = DateParser.parse(itemDate);
                        if (date != null)
                           itemTitle = itemTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                     itemTitle = itemTitle + ")";
                  }
                  itemTitle = itemTitle + " ";
                  episodeName = itemTitle + cur_item.uri;
               }
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            // The built name is passed into the listening_to string and sent as plain text through
            // the system share chooser.
            intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[] { episodeName }));
            break;

         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

         default:
            return super.onOptionsItemSelected(item);
      }

      startActivity(intent);
      return true;
   }

   /**
    * Recomputes visibility from scratch on every rebuild, unlike the change-only updates in
    * updateMenuItems and updateGotoTrackItem. Go-to is hidden when the service holds another
    * playlist, the playlist has no current index, or that index is already shown.
    */
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (gotoCurrentTrackItem != null)
      {
         if ((this.playlist != null) && (this.audioService != null))
         {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentTrack = this.playlist.getCurrentIndex();
            boolean visible = true;
            if ((!samePlaylist) || (currentTrack == -1) || (currentTrack == this.currentTrack))
               visible = false;
            this.gotoCurrentTrackItem.setVisible(visible);
         }
         else
         {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      if ((Podcast11063_Episode.downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
      {
         String fileUri = this.getCurrentFileUrl();
         AudioItem item = this.playlist.getItem(currentTrack);
         // "streamable" means a remote item that is not cached. Download also needs
         // isDownloadable, and cancel needs the file to be queued or downloading.
         boolean streamable = ((item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(fileUri)));
         if (this.downloadItem != null) this.downloadItem.setVisible((streamable) && (isDownloadable(fileUri)));
         if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible((streamable) && (isQueuedOrDownloading(fileUri)));
         if (this.deleteItem != null)
         {
            boolean visible = false;
            if ((item != null) && (item.isRemote()) && (audioCacheService.isCached(getCurrentFileUrl()))) visible = true;
            this.deleteItem.setVisible(visible);
         }
      }
      else
      {
         if (downloadItem != null) downloadItem.setVisible(false);
         if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
         if (deleteItem != null) deleteItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Saves the cache, then unbinds both services and unregisters all three receivers, clearing
    * each flag and reference. Because the bind-requested flags reset too, the next onStart binds
    * again. The seekBar and statusText references are dropped so they are found again.
    */
   public void onStop()
   {
      super.onStop();

      // Runs before the fields are cleared, so the save request still gets the bound cache
      // service. It gets null if the binding never completed.
      AudioCacheService.requestSaveCache(this, this.audioCacheService);
      if (this.serviceConnected)
      {
         unbindService(this.audioServiceConnection);
         this.serviceConnected = false;
         this.serviceBindRequested = false;
         this.audioService = null;
      }
      if (this.cacheServiceBound)
      {
         unbindService(this.audioCacheConnection);
         this.cacheServiceBound = false;
         this.cacheServiceBindRequested = false;
         this.audioCacheService = null;
      }
      if (this.audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.fileDownloaderReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }
      if (this.audioCacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }
      this.statusText = null;
      this.seekBar = null;
   }

   /**
    * Loads the shared playlist if none is held, then shows either the remembered currentTrack or
    * the intent's TRACK_INDEX. It then reads the default play mode, binds both services, registers
    * the receivers and refreshes the seek bar.
    */
   public void onStart()
   {
      super.onStart();

      if (playlist == null)
         this.playlist = Podcast11063_PlaylistManager.getCurrentPlaylist();

      if (playlist != null)
      {
         int trackToShow = -1;
         if (currentTrack != -1)
         {
            trackToShow = currentTrack;
            showTrack(trackToShow);
         }
         else
         {
            Intent intent = getIntent();
            if (intent != null)
            {
               trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackToShow != -1) showTrack(trackToShow);
            }
         }
      }

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Only binds, with a START action, and does not call startService. The service is started
      // separately later by startAudioService when playback begins.
      if ((!this.serviceConnected) && (!this.serviceBindRequested))
      {
         this.serviceBindRequested = true;
         Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
         playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
         bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }

      // The cache service is started as well as bound. If the binding survived, the cache files
      // are selected and merged again in the same order as in onServiceConnected.
      if ((!this.cacheServiceBound) && (!this.cacheServiceBindRequested))
      {
         Intent cacheServiceIntent;
         this.cacheServiceBindRequested = true;
         cacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(cacheServiceIntent);
         bindService(cacheServiceIntent, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
      }
      else if ((this.cacheServiceBound) && (this.audioCacheService != null))
      {
         this.audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast11063_cache.dat");
      }

      // Receivers are created only when their field is null. onStop nulls each one after
      // unregistering, so every start registers each receiver once.
      if (this.audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if (this.fileDownloaderReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.fileDownloaderReceiver = new FileDownloaderReceiver();
         if (this.fileDownloaderReceiver != null)
         {
            localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
         }
      }

      if (audioCacheServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
         }
      }

      // Usually returns early on the first start because the service is not yet connected.
      // onServiceConnected then calls it again.
      updateSeekBar();
   }

   public void onPause()
   {
      super.onPause();
   }

   public void onResume()
   {
      super.onResume();
   }

   /**
    * Finishes the activity directly before the default back handling runs.
    */
   public void onBackPressed()
   {
      finish();
      super.onBackPressed();
   }

   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   /**
    * Only the shown track index is saved. The playlist is taken from Podcast11063_PlaylistManager
    * again on the next start.
    */
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      outState.putInt("Track", currentTrack);
   }

   /**
    * Replaces the stored intent so later getIntent calls see the new TRACK_INDEX. The playlist is
    * replaced only when the manager has one, and a TRACK_INDEX of -1 leaves the shown track
    * unchanged.
    */
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         setIntent(intent);

         Playlist currentPlaylist = Podcast11063_PlaylistManager.getCurrentPlaylist();
         if (currentPlaylist != null) this.playlist = currentPlaylist;

         int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackToShow != -1) showTrack(trackToShow);
      }
   }

   /**
    * Sets up the broadcast manager, toolbar title, inflated controls, button listeners and context
    * menus, the podcast index, the restored track, the ad banner, the volume stream and icon
    * colours. Long-pressing play, pause or the buttons container opens the context menu built in
    * onCreateContextMenu.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast11063_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         // The stub is replaced by the episode_controls layout, which supplies the play, pause,
         // buttons and seekbar views looked up below.
         stub.setLayoutResource(R.layout.episode_controls);
         // With no inflated id, the inflated controls keep the id from their own layout.
         stub.setInflatedId(View.NO_ID);
         View inflatedStub = stub.inflate();
         if (inflatedStub == null) stub.setVisibility(View.GONE);
      }

      if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
      if (this.playButton != null)
      {
         this.playButton.setOnClickListener(this.playClickListener);
         registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
      if (this.pauseButton != null)
      {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
      if (this.buttonsView != null)
      {
         registerForContextMenu(this.buttonsView);
      }

      if (this.podcastId == -1)
      {
         this.podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11063");
      }

      // A restored index is kept in currentTrack even if it cannot be shown yet, and onStart shows
      // it once the playlist is loaded.
      if (savedInstanceState != null)
      {
         currentTrack = savedInstanceState.getInt("Track");
         if ((playlist != null) && (currentTrack != -1)) showTrack(currentTrack);
      }
      if ((playlist != null) && (currentTrack == -1))
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast11063_PlaylistManager.getCurrentPlaylist();
            showTrack(trackToShow);
         }
      }

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 asks applyIconColor for the toolbar theme's text colour. onToolbarSwatchReady can later
      // replace it.
      applyIconColor(-1);
   }

   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
    * equals the shown track's uri. Broadcasts for other files are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      public FileDownloaderReceiver()
      {
      }

      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

            if ((fromUri == null) || (fromUri.length() <= 0)) return;
            if (fromUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
            {
               long bytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);

               // With a known total size, the status shows downloaded against total, and the bar
               // uses kilobyte values from toKilobytes for both progress and max. The bar hides
               // itself once progress reaches max. An unknown total of 0 shows only a byte count.
               if (totalBytes > 0L)
               {
                  String msg = TimeFormatter.formatByteProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                  setStatusMessage(msg);

                  int progress = TimeFormatter.toKilobytes(bytes);
                  int maxProgress = TimeFormatter.toKilobytes(totalBytes);
                  if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                  if (downloadProgress != null)
                  {
                     downloadProgress.setMax(maxProgress);
                     downloadProgress.setProgress(progress);
                     downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  String msg = TimeFormatter.formatByteProgress(context, bytes, context.getString(R.string.downloading_x_bytesize));
                  setStatusMessage(msg);
               }

               // Download progress can change which actions apply, for example from download to
               // cancel.
               Podcast11063_Episode.this.updateMenuItems();
            }
         }
         else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if ((fromUrl == null) || (fromUrl.length() <= 0)) return;

            if (fromUrl.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
            {
               setStatusText(CacheItem.CacheState.CANCELLED);
               Podcast11063_Episode.this.hideDownloadProgress();
               Podcast11063_Episode.this.updateMenuItems();
            }
         }
         else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if ((fromUrl == null) || (fromUrl.length() <= 0)) return;

            if (fromUrl.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
            {
               // A non-empty error message is shown inside the error_message string. Otherwise the
               // generic ERROR label is shown.
               String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
               if ((message != null) && (message.length() > 0))
                  setStatusMessage(context.getString(R.string.error_message, new Object[] { message }));
               else
                  setStatusText(CacheItem.CacheState.ERROR);

               Podcast11063_Episode.this.hideDownloadProgress();
               Podcast11063_Episode.this.updateMenuItems();
            }
         }
      }
   }

   /**
    * Follows cache events for the shown file. DOWNLOADED and ALREADY_IN_CACHE skip the long
    * else-if chain and reach the final else. The chain handles DELETED, CANCELLED, ERROR and
    * STATUS_CHANGE. LOADED only reacts to the two cache file names used in this class.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public AudioCacheServiceReceiver() { }

      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
            if (fileName == null) return;
            if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast11063_cache.dat")))
               Podcast11063_Episode.this.updateMenuItems();
         }
         else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if ((fromUri == null) || (fromUri.length() <= 0)) return;

            if (fromUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
               Podcast11063_Episode.this.updateMenuItems();
         }
         else if ((!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
         {
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
               String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
               if ((fromUri == null) || (fromUri.length() <= 0)) return;

               if (fromUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
               {
                  setStatusMessage(context.getString(R.string.status_deleted));

                  // The deleted message stays for 4500 ms. Then the status line returns to PLAYING
                  // or PAUSED from the service, or else to the file's cache status, and the menu
                  // items are refreshed.
                  if (handler != null)
                  {
                     handler.postDelayed(
                       new Runnable()
                       {
                          public final void run()
                          {
                             if (audioService != null)
                             {
                                if (audioService.isPlaying())
                                   setStatusText(CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused())
                                   setStatusText(CacheItem.CacheState.PAUSED);
                                else
                                   if (audioCacheService != null)
                                      setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                             }
                             else if (audioCacheService != null)
                             {
                                setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                             }
                             Podcast11063_Episode.this.updateMenuItems();
                          }
                       }
                       , 4500L);
                  }

                  // The toast is shown at once, while the status line waits for the delayed
                  // runnable.
                  Toast.makeText(Podcast11063_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
               String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
               if ((fromUri == null) || (fromUri.length() <= 0)) return;

               if (fromUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
               {
                  setStatusText(CacheItem.CacheState.CANCELLED);
                  Podcast11063_Episode.this.updateMenuItems();
               }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
               String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
               if ((fromUri == null) || (fromUri.length() <= 0)) return;

               if (fromUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
               {
                  String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                  if ((msg != null) && (msg.length() > 0))
                     setStatusMessage(context.getString(R.string.error_message, new Object[] { msg }));
                  else
                     setStatusText(CacheItem.CacheState.ERROR);
                  Podcast11063_Episode.this.updateMenuItems();
               }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
               String fileUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
               if ((fileUri == null) || (fileUri.length() <= 0)) return;

               if (fileUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
               {
                  String stateStr = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                  if (stateStr != null)
                  {
                     // The STATUS extra must be a CacheItem.CacheState constant name. Any other
                     // text makes valueOf throw IllegalArgumentException.
                     CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(stateStr);
                     setStatusText(cacheState);
                     Podcast11063_Episode.this.updateMenuItems();
                  }
               }
            }
         }
         else
         {
            // Reached for DOWNLOADED and ALREADY_IN_CACHE. Both hide the progress bar, refresh the
            // menu items and mark the shown file as DOWNLOADED.
            String fileUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if ((fileUri == null) || (fileUri.length() <= 0)) return;

            if (fileUri.equals(Podcast11063_Episode.this.getCurrentFileUrl()))
            {
               Podcast11063_Episode.this.hideDownloadProgress();
               Podcast11063_Episode.this.updateMenuItems();

               setStatusText(CacheItem.CacheState.DOWNLOADED);

               if ((audioCacheService != null) && (playlist != null))
               {
                  // The player's position is stored with the DOWNLOADED status, so playback from
                  // the local copy can resume there. -1 means no player on this track, and then only
                  // the status is set.
                  int progress = -1;
                  if (isPlayingCurrentTrack()) progress = audioService.getPosition();
                  if (progress != -1)
                     audioCacheService.setProgressAndStatus(fileUri, progress, CacheItem.CacheState.DOWNLOADED);
                  else
                     audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
               }
            }
         }
      }
   }

   /**
    * Applies playback broadcasts to the screen. STATE_CHANGED counts as this track's state only
    * for player type 2, when the shown track is the playlist's current one and the broadcast item
    * matches it. Any other state broadcast resets the bar, shows play and starts blinking.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      public AudioServiceReceiver()
      {
      }

      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
         {
            String state_string = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
            int mode = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
            AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

            if ((mode == 2) && (playlist != null) && (item != null))
            {
               if ((playlist.getCurrentIndex() == currentTrack) && (item.isSameAs(playlist.getCurrentItem())))
               {
                  // The STATE extra must be an AudioService.PlaybackState constant name. Otherwise
                  // valueOf throws.
                  AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
                  Podcast11063_Episode.this.setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                  String fileUri;
                  CacheItem.CacheState cacheState;
                  if (state == AudioService.PlaybackState.Playing)
                  {
                     Podcast11063_Episode.this.updateSeekBar();
                     startTimeBlink();

                     fileUri = Podcast11063_Episode.this.getCurrentFileUrl();
                     cacheState = getCacheStateOrDefault(fileUri, CacheItem.CacheState.PLAYING);
                     setStatusText(cacheState);
                  }
                  else if (state == AudioService.PlaybackState.Paused)
                  {
                     stopTimeBlink();
                     setStatusText(CacheItem.CacheState.PAUSED);
                  }
                  else if (state == AudioService.PlaybackState.Stopped)
                  {
                     resetSeekBar();
                     startTimeBlink();

                     fileUri = Podcast11063_Episode.this.getCurrentFileUrl();
                     cacheState = getCacheStateOrDefault(fileUri, CacheItem.CacheState.STOPPED);
                     setStatusText(cacheState);
                  }
                  else if (state == AudioService.PlaybackState.Preparing)
                  {
                     startTimeBlink();

                     if (playlist == null) return;
                     // The broadcast's item is replaced by the playlist's shown item before
                     // checking whether it is remote and uncached.
                     item = playlist.getItem(currentTrack);

                     if ((item != null) && (item.isRemote()))
                     {
                        boolean cached = false;
                        if (audioCacheService != null) cached = audioCacheService.isCached(item.uri);
                        if (!cached)
                          setStatusMessage(getString(R.string.buffering));
                     }
                  }

                  // Only a Playing state refreshes the go-to-current-track item.
                  if (AudioService.PlaybackState.valueOf(state_string) == AudioService.PlaybackState.Playing)
                     Podcast11063_Episode.this.updateGotoTrackItem();

                  return;
               }
            }

            Podcast11063_Episode.this.resetSeekBar();
            Podcast11063_Episode.this.setPlayPauseVisible(false);
            Podcast11063_Episode.this.startTimeBlink();
         }
         else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
         {
            // Only positions for the shown file move the bar and time text. The same position is
            // stored as cache progress so it can be restored later.
            String currentFileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
            if (Podcast11063_Episode.this.isCurrentFile(currentFileUrl))
            {
               int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  Podcast11063_Episode.this.seekBar.setProgress(seekPosition);
                  Podcast11063_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
               }

               if (audioCacheService != null)
                  audioCacheService.setProgress(currentFileUrl, seekPosition);
            }
         }
         else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
         {
            // Follows the service to a new track only when the service holds this playlist and the
            // index differs from the one on screen.
            int newTrack = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
            if (newTrack != Podcast11063_Episode.this.currentTrack && Podcast11063_Episode.this.isPlaylistActive())
               Podcast11063_Episode.this.showTrack(newTrack);
         }
         else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
         {
            // Shows the ERROR label only while the service is bound. The broadcast's details are
            // not read.
            if (audioService != null)
               setStatusText(CacheItem.CacheState.ERROR);
         }
      }
   }

   /**
    * Play button and buttons-container click while stopped or paused: plays in the preferred mode,
    * then logs a "Play" analytics event.
    */
   final class PlayClickListener
     implements View.OnClickListener
   {
      private PlayClickListener()
      {
      }

      public final void onClick(View view)
      {
         Podcast11063_Episode.this.playWithMode(Podcast11063_Episode.this.playerType);

         String category = "Podcast Episode";
         String event = Podcast11063_Episode.this.getActivityTitleForAnalytics();
         Analytics.logEvent(category, "Play", "Podcast11063");
      }
   }

   /**
    * Pause button and buttons-container click while playing: pausePlayback pauses only when the
    * service is on the shown track.
    */
   final class PauseClickListener
     implements View.OnClickListener
   {
      private PauseClickListener()
      {
      }

      public final void onClick(View view)
      {
         Podcast11063_Episode.this.pausePlayback();
      }
   }
}
