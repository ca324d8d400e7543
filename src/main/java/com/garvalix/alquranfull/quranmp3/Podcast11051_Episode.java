/*
 * Shows one episode of a podcast playlist and controls its playback, download and cache status
 * through two bound services. AudioService handles play, pause, seek and playback state, and
 * AudioCacheService handles cached-file status, saved seek positions and downloads. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds and unregisters
 * all of them. loadTrack fills the views for the track at currentTrack. Most receiver branches act
 * only when a broadcast's file or track matches that track, then update the buttons, seek bar,
 * status text and menu items. Playback intents are tagged with player type 2, the same value the
 * receiver and the service-connection code check before treating playback as this screen's.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast11051_Episode extends AndromoActivity {

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable is its only
   * user.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Only read here. It gates the download entries in both the context menu and the options menu.
   */
  private static boolean downloadsEnabled = true;

  // members
  int podcastId = -1;
  /**
   * Index into playlist of the episode on screen, or -1 when none is loaded. getCurrentFile, the
   * receivers' matching and the menus all key off it. It changes only in loadTrack (after the item
   * is found) and when it is restored from the saved state.
   */
  private int currentTrack = -1;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareEnabled = true;
  /**
   * Play mode used by the play button and context item 15. It is reloaded from preferences in each
   * onStart. Uncached remote items stream under STREAM; under any other mode, playFromSource
   * downloads them instead.
   */
  private PlayerType playerSource = PlayerType.STREAM;

  /**
   * The views below are looked up lazily by id and cached. onStop clears statusView and seekBar so
   * they are fetched again.
   */
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * These menu items are set in onCreateOptionsMenu and stay null until the menu exists, so every
   * update checks for null first.
   */
  private MenuItem goToCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Playlist the track index refers to. When the bound service already holds the same playlist,
   * the connection swaps in the service's instance, so getCurrentIndex follows actual playback.
   */
  private Playlist playlist;
  private TextView statusView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Created when the activity is constructed. Only the delete branch uses it, to post a delayed
   * status refresh.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;

  private AudioService audioService;
  /**
   * audioServiceBound becomes true in onServiceConnected. audioBindRequested is set before each
   * bindService call so that onStart does not bind again while a connection is pending. onStop
   * clears both.
   */
  private boolean audioServiceBound;
  private boolean audioBindRequested;
  private AudioServiceReceiver audioServiceReceiver;

  private FileDownloaderReceiver fileDownloaderReceiver;

  private AudioCacheService audioCacheService;
  /**
   * Cache-service twins of the audio flags above, with the same roles and the same reset in
   * onStop.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * toolbarColor holds the swatch colour given to onToolbarSwatchReady. toolbarTint is the colour
   * applyToolbarColor paints icons and texts with; the literal is its starting value.
   */
  private int toolbarColor;
  private int toolbarTint = 0xDFFFFFFF;

  // Click listener - play
  final class PlayClickListener implements View.OnClickListener {

    /**
     * Plays the shown track from the preferred source, then logs a play event.
     */
    @Override
    public final void onClick(final View v) {
      playFromSource(playerSource);
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11051");
    }
  }

  /**
   * One instance serves both the play button and the buttons container; setPlayingButtons swaps
   * the container between this and the pause listener.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  // Click listener - pause
  final class PauseClickListener implements View.OnClickListener {

    @Override
    public final void onClick(final View v) {
      // Does nothing unless the service holds this playlist and is on the shown track.
      pausePlayback();
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();

  // Receiver - audio service
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Dispatches on the broadcast action. Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
     * ERROR change anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String receiverAction = intent.getAction();

      // The extras carry the state name, the sender's player type (0 when missing) and the item
      // being played.
      if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(receiverAction)) {
        String stateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
        int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

        // is this for us?
        if (playerType == 2 && playlist != null && currentItem != null
            && playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {

          // Reached only when the broadcast is for player type 2, carries an item, and the
          // playlist's current index and item match the shown track. Otherwise the else branch
          // resets the controls. valueOf throws if stateName is null or is not a PlaybackState
          // constant name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

          // buttons
          setPlayingButtons(playbackState == AudioService.PlaybackState.Playing);

          // seek bar, cache status, blinking
          CacheItem.CacheState cacheStatus = null;

          // Playing restarts the one-second seek-bar updater. The status comes from
          // resolveCacheStatus, so a cache state such as DOWNLOADING replaces PLAYING.
          if (playbackState == AudioService.PlaybackState.Playing) {

            // seek bar timer
            updateSeekBar();

            // blink
            startBlinking();

            // status
            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            // blink
            stopBlinking();

            // status
            cacheStatus = CacheItem.CacheState.PAUSED;
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // progress
            resetProgress();

            // blink
            startBlinking();

            // status
            cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // blink
            startBlinking();

            // Preparing returns early, so the buffering text stays in place. Buffering is shown
            // only for remote items that are not cached, or when the cache service is unbound.
            if (playlist != null) {

              // buffering text, unless the item is played from the cache
              AudioItem item = playlist.getItem(currentTrack);

              if (item != null && item.isRemote()
                  && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }

            // Skips the setStatusText and go-to-track refresh below, which would overwrite the
            // buffering text.
            return;
          } else {
            // don't know what to do
            return;
          }

          // update status
          setStatusText(cacheStatus);

          // go to track menu item
          if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
            // Only a Playing state can move playback to another track, so only then is the
            // go-to-track item recomputed.
            updateGoToTrackItem();
          }
        } else {
          // someone else
          // reset seek bar
          resetProgress();

          // disable buttons
          setPlayingButtons(false);

          // stop the blinking
          startBlinking();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(receiverAction)) {
        // is this for us?
        String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

        // Positions are in milliseconds and are matched by file uri. Each one is also saved to the
        // cache, so reopening the track restores it.
        if (isCurrentFile(fileName)) {
          int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

          // update seek bar
          if (getSeekBar() != null) {
            // getSeekBar returning non-null means the seekBar field is set.
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }

          // save seek position
          if (audioCacheService != null) {
            audioCacheService.setProgress(fileName, seekPosition);
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receiverAction)) {
        // no action
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(receiverAction)) {
        // track changed
        int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", (-1));

        // Follows the service to its new track only when this screen's playlist is the one
        // playing. loadTrack ignores an index that has no item.
        if (trackIndex != currentTrack && isPlaylistPlaying()) {
          loadTrack(trackIndex);
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(receiverAction)) {
        // The error state is shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  // Receiver - file downloader
  public class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Handles download progress, cancel and error broadcasts. FROM_URI must equal the shown
     * track's uri, so an empty uri never matches.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String receiverAction = intent.getAction();

      if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // progress
          long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

          // When the total size is known, shows an "x of y" message and a progress bar. Both byte
          // counts pass through toKilobytes before reaching the int-based ProgressBar.
          if (totalBytes > 0) {
            setStatusMessage(
                TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                    context.getString(R.string.downloading_x_of_y_bytesize)));

            // progress bar
            int progress = TimeFormatter.toKilobytes(progressBytes);
            int maximum = TimeFormatter.toKilobytes(totalBytes);

            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }

            if (downloadProgress != null) {
              downloadProgress.setMax(maximum);
              downloadProgress.setProgress(progress);
              // The bar hides itself once progress reaches the maximum, for example when both
              // values are equal on the last chunk.
              downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
            }
          } else {
            // The total is 0 when unknown, so only the downloaded amount is shown and the bar is
            // left as it was.
            setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes,
                context.getString(R.string.downloading_x_bytesize)));
          }

          // menu
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // status
          setStatusText(CacheItem.CacheState.CANCELLED);

          // progress bar
          hideDownloadProgress();

          // menu
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // message
          String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

          if (message != null && message.length() > 0) {
            // Shows the supplied error text when present; otherwise shows the generic ERROR label.
            setStatusMessage(context.getString(R.string.error_message, message));
          } else {
            // status
            setStatusText(CacheItem.CacheState.ERROR);
          }

          // progress bar
          hideDownloadProgress();

          // menu
          updateMenuItems();
        }
      }
    }

  }

  // Receiver - audio cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Handles cache-service broadcasts. Most branches match FROM_URI or FILE against the shown
     * track's uri.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String receiverAction = intent.getAction();

      // A finished download and a file that was already cached are handled the same way.
      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(receiverAction) ||
          "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // clear download progress
          hideDownloadProgress();

          // menu
          updateMenuItems();

          // status
          setStatusText(CacheItem.CacheState.DOWNLOADED);

          // save seek position
          if (fromUri != null && audioCacheService != null && playlist != null) {
            // -1 means no live position, so only the status is stored. When the shown track is
            // playing (which also implies audioService is non-null), the live position is saved
            // together with DOWNLOADED.
            int seekPosition = -1;

            if (isCurrentTrackPlaying()) {
              seekPosition = audioService.getPosition();
            }

            // update cache
            if (seekPosition != -1) {
              audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
            } else {
              audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // menu
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(receiverAction)) {
        // is this for us?
        String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

        // These are the two cache files selected and merged when the cache service connects, so
        // the menu is refreshed once their data has loaded.
        if (fileName != null) {
          if (fileName.equals("audio_cache.dat") ||
              fileName.equals("Podcast11051_cache.dat")) {
            // menu
            updateMenuItems();
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // status
          setStatusMessage(context.getString(R.string.status_deleted));

          // Shows the deleted message, then after (5*1000)-500 = 4500 ms restores the real status.
          // That is PLAYING or PAUSED from the audio service, otherwise the cache's status for the
          // file, followed by a menu refresh.
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                  }
                } else if (audioCacheService != null) {
                  setStatusText(audioCacheService.getStatus(getCurrentFile()));
                }

                // menu
                updateMenuItems();
              }
            }, (5 * 1000) - 500);
          }

          // toast
          Toast.makeText(Podcast11051_Episode.this, context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        // A cancelled cached download shows CANCELLED and hides the download actions that no
        // longer apply.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // status
          setStatusText(CacheItem.CacheState.CANCELLED);

          // menu
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(receiverAction)) {
        // is this for us?
        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // message
          String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

          if (message != null && message.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, message));
          } else {
            // status
            setStatusText(CacheItem.CacheState.ERROR);
          }

          // menu
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(receiverAction)) {
        // is this for us?
        String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

        // The status arrives as an enum constant name. A null name is ignored, and an unknown name
        // makes valueOf throw.
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
          // status
          String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
          CacheItem.CacheState status = null;

          if (statusName != null) {
            // The cache's new state for the shown file replaces the status text directly, without
            // resolveCacheStatus.
            status = CacheItem.CacheState.valueOf(statusName);
            setStatusText(status);

            // menu
            updateMenuItems();
          }
        }
      }
    }
  }

  // Timer - blinks the current time label
  private boolean timeBlinkVisible;

  /**
   * Each tick flips the current-time label between visible and invisible. startBlinking and
   * stopBlinking drive it from the playback state.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar from the service and posts itself again every 1000 ms, but only while
   * playing. A pause, stop or unbind ends the chain. It moves the bar only when the service is on
   * this playlist and on the shown track.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        if (playlistPlaying && audioService.trackIndex == currentTrack) {
          int seekPosition = audioService.getPosition();

          // Positions of 0 or less show an empty bar and "0:00"; for example, 65000 ms moves the
          // bar to 65000 and shows the formatted time.
          if (seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds both service connections here, because their callbacks read and write this activity's
   * fields.
   */
  public Podcast11051_Episode() {
    super();

    // listeners
    audioServiceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // audio service
        ServiceBinder binder = (ServiceBinder) service;
        // The binder carries a reference to the service. If that reference is null, the method
        // returns before marking the service bound.
        audioService = (AudioService) binder.serviceRef.get();

        if (audioService == null) {
          return;
        }

        // service is bound
        audioServiceBound = true;

        // update seek bar now that we're bound
        updateSeekBar();

        // Reconciles playlists. If the service holds the same playlist, its instance is adopted. A
        // different playlist is replaced only when idle (not Preparing, Playing or Paused), and an
        // empty or missing one is always replaced. Either replacement also tags the service with
        // player type 2.
        if (playlist != null) {
          Playlist activePlaylist = audioService.getPlaylist();

          if (activePlaylist != null && activePlaylist.size() != 0) {
            if (playlist.isSamePlaylist(activePlaylist)) {
              playlist = activePlaylist;
            } else {
              if (!(activePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                  activePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                  activePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          // update menu
          supportInvalidateOptionsMenu();

          // update state if we're still on the current track
          if (audioService != null && playlist.getCurrentIndex() == currentTrack &&
              audioService.playbackState == AudioService.PlaybackState.Paused) {
            // If the service is paused on the shown item, the time label is made to stop blinking.
            AudioItem currentItem = playlist.getCurrentItem();

            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
              // blink
              stopBlinking();
            }
          }
        } else {
          // This local variable shadows the field. When the screen has no playlist of its own, it
          // takes the service's playlist, provided the player type is 2 and the playlist was made
          // for this class. It then shows the playlist's current track.
          Playlist playlist = audioService.getPlaylist();

          if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
            String className = Podcast11051_Episode.this.getClass().getName();

            // Matches either the exact class name stored in the playlist or a name containing its
            // classNameFragment.
            if (className.equals(playlist.className) || className.contains(playlist.classNameFragment)) {
              Podcast11051_Episode.this.playlist = playlist;
              loadTrack(Podcast11051_Episode.this.playlist.getCurrentIndex());
            }
          }
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        // null references
        audioServiceBound = false;
        // Clears the reference so the other code paths treat the service as unbound.
        audioService = null;
      }
    };

    cacheServiceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // audio cache service
        ServiceBinder binder = (ServiceBinder) service;
        audioCacheService = (AudioCacheService) binder.serviceRef.get();

        cacheServiceBound = true;

        if (audioCacheService != null) {
          // Selects the shared cache file and then merges this podcast's cache file into it.
          // onStart repeats the same pair when the service is already bound.
          audioCacheService.selectFile("audio_cache.dat");
          audioCacheService.loadAndMerge("Podcast11051_cache.dat");

          if (playlist != null) {
            // update status
            AudioItem item = playlist.getItem(currentTrack);

            if (item != null) {
              updateStatus(item.uri);

              boolean isItemPlaying = false;

              if (audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                // The saved progress is restored only when the service is not on this track;
                // otherwise the live position is kept.
                if (playlist.isSamePlaylist(activePlaylist) && audioService.trackIndex == currentTrack) {
                  isItemPlaying = true;
                }
              }

              // set saved progress
              if (!isItemPlaying) {
                restoreProgress(item.uri);
              }
            }

            // menu
            updateMenuItems();
          }
        }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
        // null references
        cacheServiceBound = false;
        audioCacheService = null;
      }
    };
  }

  private ServiceConnection audioServiceConnection;

  private ServiceConnection cacheServiceConnection;

  /**
   * startService keeps the service running apart from the binding. Binding happens only if not yet
   * bound. When already bound no connection callback will fire, so the seek bar is refreshed
   * directly.
   */
  private void startAudioService(Intent intent) {
    startService(intent);

    if (!audioServiceBound) {
      // remember we've requested bind
      audioBindRequested = true;

      // bind
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      // refresh audio service view since it's bound
      updateSeekBar();
    }
  }

  /**
   * Skips the add when the id is already in the menu, so no entry appears twice.
   */
  private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int resourceId) {
    // add if it isn't there
    if (contextMenu.findItem(itemId) == null) {
      contextMenu.add(Menu.NONE, itemId, 0, resourceId);
    }
  }

  /**
   * STOPPED and READY clear the text; any other state shows its label. A null status outside those
   * two would throw on getLabel.
   */
  private void setStatusText(CacheItem.CacheState status) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }

    if (statusView != null) {
      if (status == CacheItem.CacheState.STOPPED ||
          status == CacheItem.CacheState.READY) {
        statusView.setText("");
      } else {
        statusView.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Looks up the seek bar once and caches it until onStop clears the field.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  /**
   * The cache's state for the file wins unless it is NONE or the cache is unbound. For example, a
   * DOWNLOADING cache entry with default PLAYING returns DOWNLOADING.
   */
  private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;

    // determine if we have a status that replaces the status we're updating to
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(fileName);
    }

    if (status != CacheItem.CacheState.NONE) {
      defaultStatus = status;
    }

    return defaultStatus;
  }

  /**
   * Returns early when there is no playlist or the shown index is invalid.
   */
  private void playFromSource(PlayerType playMode) {
    // make sure there's a valid track to play
    if (playlist == null || !playlist.isValidIndex(currentTrack)) {
      return;
    }

    // set playlist
    if (audioService != null) {
      // Hands the playlist to the service before sending the intent, so its TRACK_INDEX refers to
      // this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
    }

    // start the playback, depending on item source
    AudioItem item = playlist.getItem(currentTrack);

    if (item != null) {
      // Local and asset items always play directly, starting from the seek bar's position.
      if (item.isLocal() || item.isAsset()) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        // store seek to
        int seekTo = getSeekProgress();
        // The bar's progress is in milliseconds, so playback resumes where the bar shows; for
        // example, 30000 starts thirty seconds in.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);

        // mark cache item as playing with progress
        if (audioCacheService != null) {
          audioCacheService.setProgress(item.uri, seekTo);
        }
        setStatusText(CacheItem.CacheState.PLAYING);

        // play
        startAudioService(intent);
      } else if (!item.isLiveStream() && item.isRemote()) {
        // play from cache if present, else stream or download
        if (audioCacheService != null) {
          // For remote items that are not live streams: cached files play, STREAM mode streams,
          // and any other mode starts a download when the file is downloadable.
          if (audioCacheService.isCached(item.uri)) {
            // play
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            // store seek to
            int seekTo = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);

            // mark cache item as playing now and store progress
            audioCacheService.setProgress(item.uri, seekTo);
            // Shows STREAMING only when the service's current item is this file and it reports
            // streaming; otherwise shows PLAYING.
            setStatusText(
                (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING);

            // start audio service
            startAudioService(intent);
          } else if (playMode == PlayerType.STREAM) {
            // play
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            // store seek to
            int seekTo = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);

            // mark cache item as streaming now and store progress
            audioCacheService.setProgress(item.uri, seekTo);
            // The reverse of the cached case: PLAYING when the service already plays this file
            // locally, STREAMING otherwise.
            setStatusText(
                (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isLocalPlayback())
                    ? CacheItem.CacheState.PLAYING
                    : CacheItem.CacheState.STREAMING);

            // start audio service
            startAudioService(intent);
          } else {
            // download the file if it's downloadable
            if (isDownloadable(item.uri)) {
              String fromUri = item.uri;

              if (fromUri != null && fromUri.length() > 0) {
                // A download is started only when external storage is available. The seek position
                // is saved first, and a false result from downloadFile shows a toast.
                if (StorageUtils.isStorageAvailable()) {
                  // mark cache item as downloading and store progress
                  audioCacheService.setProgress(item.uri, getSeekProgress());

                  // start the download in the background
                  boolean success = audioCacheService.downloadFile(fromUri, true);

                  if (!success) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        } else {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Pauses only when the service holds this playlist on the shown track, whatever its current
   * state.
   */
  private void pausePlayback() {
    boolean isPlaylistAndTrackPlaying = false;

    if (audioService != null && playlist != null) {
      Playlist activePlaylist = audioService.getPlaylist();

      if (playlist.isSamePlaylist(activePlaylist) &&
          audioService.trackIndex == currentTrack) {
        isPlaylistAndTrackPlaying = true;
      }
    }

    if (isPlaylistAndTrackPlaying) {
      // mark cache item as paused
      if (audioCacheService != null) {
        // Marks the cache entry PAUSED before the PAUSE intent is sent.
        audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }

      // pause
      startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(),
          AudioService.class));
    }
  }

  /**
   * Shows exactly one of play or pause and points the container's click at the matching action.
   */
  private void setPlayingButtons(boolean playing) {
    // find controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    // switch listener
    if (buttonsView != null) {
      // The container's click toggles playback: pause while playing, play otherwise.
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }

    // visibility
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
   * every other state, NONE included, allows a download.
   */
  private boolean isDownloadable(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState status = audioCacheService.getStatus(fileName);

    if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ||
        status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
      return false;
    }

    return true;
  }

  /**
   * Fills every view for the track at trackIndex, then syncs the status, progress, menus and
   * playback state. A null playlist or missing item returns before anything changes.
   */
  private void loadTrack(int trackIndex) {
    // get playlist
    if (playlist == null) {
      return;
    }

    // load the track
    AudioItem item = playlist.getItem(trackIndex);

    if (item == null) {
      return;
    }

    // Set only after the item is found, so a bad index leaves the previous track and views in
    // place.
    currentTrack = trackIndex;
    String title = item.title;
    String description = item.description;
    String publishDate = "";

    // get friendly publish date string from date
    if (item.date != null && item.date.length() > 0) {
      // A parseable date becomes relative text at a minimum resolution of 60000 ms, one minute; a
      // date three hours ago shows as an abbreviated "3 hours ago". An unparseable date is shown
      // as its raw string.
      Date date = DateParser.parse(item.date);
      Date now = new Date();

      if (date != null) {
        CharSequence absoluteDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        publishDate = absoluteDateString.toString();
      } else {
        publishDate = item.date;
      }
    }

    // title
    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null) {
      titleView.setText(title);
    }

    // track number
    TextView trackView = (TextView) findViewById(R.id.track_text);
    // Track numbers are 1-based for display; index 4 in a 12-item playlist passes 5 and 12 to the
    // x_of_y string.
    String trackNumber = (currentTrack != -1 && playlist != null ?
        getString(R.string.x_of_y, currentTrack + 1, playlist.size()) : null);

    if (currentTrack != -1 && playlist != null) {
      if (trackView != null) {
        trackView.setText(trackNumber);
        trackView.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackView != null) {
        // hide
        trackView.setVisibility(View.GONE);
      }
    }

    // publish date
    TextView dateView = (TextView) findViewById(R.id.date_text);

    if (publishDate != null && publishDate.length() > 0) {
      if (dateView != null) {
        dateView.setText(publishDate);
        dateView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateView != null) {
        // hide
        dateView.setVisibility(View.GONE);
      }
    }

    // description
    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if (descriptionView != null) {
      descriptionView.setText(description == null ? getString(R.string.no_description) : description);
    }

    // artist
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    // authors is the empty string here, so the else branch runs and hides the artist heading, line
    // and text.
    String authors = "";

    if (authors.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }

      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }

      if (artistText != null) {
        artistText.setText(authors);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }

      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }

      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }

    // update status
    updateStatus(item.uri);

    // progress bar
    if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
      // The download bar stays visible only while the file is DOWNLOADING.
      hideDownloadProgress();
    }

    // duration
    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));

      if (getSeekBar() != null) {
        // Duration is in seconds while positions are in milliseconds, so 300 s gives a max of
        // 300000. The max is set before restoreProgress because a SeekBar clamps progress to its
        // max.
        seekBar.setMax(item.duration * 1000);
      }
    }

    // set saved progress
    restoreProgress(item.uri);

    // menu items
    updateGoToTrackItem();
    updateMenuItems();

    // sync state
    syncPlaybackState();

    // analytics
    getActivityTitleForAnalytics();
    // The category names this podcast by its activity name, and the action carries the track
    // title.
    Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
  }

  /**
   * True whenever the service holds this playlist, whatever its playback state or track.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * True only for the DOWNLOADING state; QUEUED counts as not downloading.
   */
  private boolean isDownloading(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileName);

    if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
      return true;
    }

    return false;
  }

  /**
   * Compares the playlist's current index, the track being played, with the shown track.
   */
  private boolean isCurrentTrack() {
    return playlist != null &&
        playlist.getCurrentIndex() == currentTrack;
  }

  /**
   * Used for the cancel entries, which also apply while a download is still queued.
   */
  private boolean isQueuedOrDownloading(String fileName) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileName);

    if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING) {
      return true;
    }

    return false;
  }

  /**
   * True when the service holds this playlist on the shown track, even if paused or stopped.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.trackIndex == currentTrack;
  }

  /**
   * Null and empty names never match, even though getCurrentFile returns an empty string when no
   * track is loaded.
   */
  private boolean isCurrentFile(String fileName) {
    return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
  }

  /**
   * Returns NONE when the cache service is unbound.
   */
  private CacheItem.CacheState getCacheState(String fileName) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(fileName);
    }

    return CacheItem.CacheState.NONE;
  }

  /**
   * Returns 0 when the seek bar is absent.
   */
  private int getSeekProgress() {
    int seekTo = 0;

    if (getSeekBar() != null) {
      seekTo = seekBar.getProgress();
    }

    return seekTo;
  }

  /**
   * Shows free text in the status view, which setStatusText also writes; whichever runs last wins.
   */
  private void setStatusMessage(String message) {
    // status
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }

    if (statusView != null) {
      statusView.setText(message);
    }
  }

  /**
   * Returns the shown item's uri, or an empty string when there is no playlist or item.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(currentTrack);

      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  /**
   * Does nothing while the cache service is unbound, leaving the old text.
   */
  private void updateStatus(String fileName) {
    if (audioCacheService != null) {
      CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fileName);
      setStatusText(cacheStatus);
    }
  }

  /**
   * Finds the bar lazily and hides it; a layout without the bar is ignored.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a positive saved position moves the bar, so 0 or a missing entry leaves it unchanged.
   */
  private void restoreProgress(String fileName) {
    if (audioCacheService != null) {
      int seekPosition = audioCacheService.getProgress(fileName);

      if (seekPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
      }
    }
  }

  /**
   * Visible only when the service plays this playlist on a track other than the shown one. The
   * menu is invalidated only when the visibility actually changes.
   */
  private void updateGoToTrackItem() {
    if (goToCurrentTrackItem != null) {
      boolean visible = goToCurrentTrackItem.isVisible();
      boolean shouldBeVisible = (audioService != null && currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack());

      if (visible != shouldBeVisible) {
        goToCurrentTrackItem.setVisible(shouldBeVisible);

        // update options menu
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Recomputes the download, cancel and delete items and invalidates the menu once, only if any of
   * them changed.
   */
  private void updateMenuItems() {
    boolean reloadMenu = false;

    if (audioCacheService != null && playlist != null) {
      String fileName = getCurrentFile();
      AudioItem item = playlist.getItem(currentTrack);
      // Download and cancel apply only to remote items not yet cached; delete applies only to
      // cached remote items.
      boolean showActions = (item != null && item.isRemote() && !audioCacheService.isCached(fileName));

      // download
      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        // In this method, cancel follows isDownloading only, while onPrepareOptionsMenu also
        // counts QUEUED.
        boolean shouldBeVisible = (showActions && isDownloadable(fileName));

        if (isVisible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          reloadMenu = true;
        }
      }

      // cancel download
      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        boolean shouldBeVisible = (showActions && isDownloading(fileName));

        if (isVisible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          reloadMenu = true;
        }
      }

      // delete
      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        boolean shouldBeVisible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));

        if (isVisible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          reloadMenu = true;
        }
      }
    } else {
      // hide any actions
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        reloadMenu = true;
      }

      // cancel download
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        reloadMenu = true;
      }

      // delete
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        reloadMenu = true;
      }
    }

    // update options menu
    if (reloadMenu) {
      // A single invalidation covers all three items and triggers onPrepareOptionsMenu, which
      // recomputes them again.
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Finds the label lazily; a missing view is ignored.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Applies the same state-to-view mapping as the STATE_CHANGED branch, but reads the state from
   * the bound service. loadTrack calls it. Preparing and unknown states return before the status
   * is set.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      // buttons
      setPlayingButtons(audioService.isPlaying());

      // update state
      AudioService.PlaybackState playbackState = audioService.getPlaybackState();

      CacheItem.CacheState cacheStatus = null;

      if (playbackState == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        startBlinking();

        // status
        cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
      } else if (playbackState == AudioService.PlaybackState.Paused) {
        stopBlinking();

        // status
        cacheStatus = CacheItem.CacheState.PAUSED;
      } else if (playbackState == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startBlinking();

        // status
        cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
      } else if (playbackState == AudioService.PlaybackState.Preparing) {
        startBlinking();

        if (playlist != null) {
          // buffering text, unless the item is played from the cache
          AudioItem item = playlist.getItem(currentTrack);

          if (item != null && item.isRemote()
              && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }

        return;
      } else {
        // don't know what to do
        return;
      }

      // update status
      setStatusText(cacheStatus);
    }
  }

  /**
   * Empties the bar and shows "0:00", re-finding the bar if it was cleared.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Always re-finds the seek bar, because the view may be new after onStop cleared it. Returns
   * early when the bar or the audio service is missing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null || audioService == null) {
      return;
    }

    boolean isPlaylistPlaying = false;
    boolean isCurrentTrack = false;

    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
      isPlaylistPlaying = true;
    }

    if (isPlaylistPlaying && audioService.trackIndex == currentTrack) {
      isCurrentTrack = true;
    }

    // configure with values from the current item
    if (audioService.isPrepared() && isCurrentTrack) {
      // When the service is prepared on the shown track, the bar's range and position come from
      // the service. Both are in milliseconds.
      seekBar.setMax(audioService.getDuration());

      // set the current progress
      int seekPosition = audioService.getPosition();

      if (seekPosition > 0) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      // set the total time length
      int duration = audioService.getDuration();
      String timeString = (duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
      setTotalTime(timeString);

      // start updater
      if (audioService.isPlaying()) {
        // Starts the one-second updater chain only while playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      // use the saved position, if any
      AudioItem item = null;

      if (playlist != null) {
        item = playlist.getItem(currentTrack);
      }

      // Otherwise shows the cache's saved position for the track, or 0 when there is none.
      if (audioCacheService != null && item != null) {
        int seekPosition = audioCacheService.getProgress(item.uri);

        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      } else {
        seekBar.setProgress(0);
      }
    }

    // seek bar listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Reacts only to user drags. It seeks the service when it is on the shown track, and always
      // updates the time text and stores the position so the next play starts from it.
      @Override
      public void onProgressChanged(SeekBar soundBar, int position, boolean fromUser) {
        // skip non-user updates
        if (!fromUser) {
          return;
        }

        if (audioService != null) {
          boolean isPlaylistPlaying = false;

          if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isPlaylistPlaying = true;
          }

          boolean isCurrentTrack = false;

          if (isPlaylistPlaying && audioService.trackIndex == currentTrack) {
            isCurrentTrack = true;
          }

          // Dragging on a track that is not playing only moves the bar and the saved position.
          if (isCurrentTrack) {
            // seek
            audioService.seekTo(position);
          }

          // update time display
          setCurrentTime(TimeFormatter.formatMillis(position));

          // store seek position
          if (audioCacheService != null) {
            audioCacheService.setProgress(getCurrentFile(), position);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar soundBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar soundBar) {
      }
    });

    // get playing and update buttons
    boolean playing = audioService.isPlaying();

    // The pause button shows only when the service is playing the shown track.
    if (!isCurrentTrack) {
      playing = false;
    }

    setPlayingButtons(playing);
  }

  /**
   * Stops the blinking timer; the label stays as it was on the last tick.
   */
  private void stopBlinking() {
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Starts the timer and makes the label visible at once. It does nothing until the time view has
   * been looked up.
   */
  private void startBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Finishes the activity explicitly before the default back handling.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the context items 11 to 19 added in onCreateContextMenu. Cases that return skip the
   * play analytics at the end; cases that break log it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // check for item selection
    switch (item.getItemId()) {
      case 11:
        // download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(currentTrack);

          if (audioItem != null) {
            // Download-and-play builds a pending intent that plays this track once the download
            // completes. It goes to the bound cache service, or to a DOWNLOAD service intent with
            // AUTOPLAY when unbound.
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = Podcast11051.getPlayPendingIntent(this, playlist, currentTrack,
                audioItem.title, requestCode);

            if (audioCacheService != null) {
              audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
              break;
            }

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
            startService(intent);
            break;
          }
        }

        return true;
      // Plain download without autoplay, either through the bound service or through a DOWNLOAD
      // intent.
      case 12:
        // download
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFile(), false);
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      // Cancel works only while the cache service is bound.
      case 13:
        // cancel download
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }

        return true;
      case 14:
        // stream
        playFromSource(PlayerType.STREAM);
        // Both stream (14) and play (15) break, so the play analytics event is logged.
        break;
      case 15:
        // play
        playFromSource(playerSource);
        break;
      case 16:
        // pause
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }

        return true;
      case 17:
        // stop
        if (isPlaylistPlaying()) {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }

        return true;
      case 18:
        // rewind
        if (isPlaylistPlaying()) {
          // Rewinds the service's current track. The seek bar is zeroed only when that track is
          // the one shown.
          audioService.seekTo(0);

          // update item's seek position
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();

            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          // update progress
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        return true;
      case 19:
        // delete
        if (audioCacheService != null) {
          // Deletes through the bound service, or through a DELETE service intent when unbound.
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }

        return true;
      default:
        // Unknown ids go to the base class.
        return super.onContextItemSelected(item);
    }

    // analytics
    getActivityTitleForAnalytics();
    // Only the break cases reach this point: 11 with an item, 14 and 15.
    Analytics.logEvent("Podcast Episode", "Play", "Podcast11051");
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast11051_activity_title);
  }

  /**
   * Inflates the controls, wires the buttons and context menus, resolves the podcast id, tries to
   * restore or load a track, and applies ads, volume stream and toolbar tint.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // local broadcast mgr
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // set title
    setToolbarTitle(R.string.Podcast11051_activity_title);

    // set controls
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null) {
      // Fills the stub with the episode controls. NO_ID keeps the inflated root's own id, and a
      // failed inflate hides the stub.
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(View.NO_ID);

      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // find controls, set listeners, register for context menus
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // refs
    if (podcastId == -1) {
      // The activity index is looked up once, from this podcast's activity class name.
      podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11051");
    }

    // restore track on rotation
    if (savedInstanceState != null) {
      // Restores the index saved under "Track". loadTrack here needs a playlist; onStart loads the
      // track otherwise.
      currentTrack = savedInstanceState.getInt("Track");

      if (playlist != null && currentTrack != -1) {
        loadTrack(currentTrack);
      }
    }

    // initialize from intent data
    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();

      if (intent != null) {
        // Reads TRACK_INDEX from the launching intent, defaulting to -1, which loadTrack ignores.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", (-1));

        // set playlist
        playlist = Podcast11051_PlaylistManager.getCurrentPlaylist();

        // now load track
        loadTrack(trackIndex);
      }
    }

    // ads
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loads a banner into the content ad layout; onDelayedAdLoad repeats this.
    AdLoader.loadBanner(this, adLayout);

    // volume control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize theme toolbar
    applyToolbarColor(-1);
  }

  /**
   * Calls the base first, then reloads the banner into the same layout.
   */
  @Override
  public void onDelayedAdLoad() {
    // proxy
    super.onDelayedAdLoad();

    // delegate to loader
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Rebuilds the context menu from the current cache and playback state. Without a bound cache
   * service or a playlist, only the title is set.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(contextMenu, view, menuInfo);

    if (contextMenu == null) {
      return;
    }

    // title
    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

    // conditions
    if (audioCacheService == null || playlist == null) {
      return;
    }

    AudioItem item = playlist.getItem(currentTrack);
    // Remote, uncached items get the download, stream, pause and stop entries; other items get
    // play, pause and stop.
    boolean showActions = (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()));

    if (showActions) {
      // download and play
      if (downloadsEnabled && isDownloadable(getCurrentFile())) {
        // Download-and-play and download share one condition, so both appear or neither does.
        addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
      }

      // download
      if (downloadsEnabled && isDownloadable(getCurrentFile())) {
        addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
      }

      // cancel download
      if (isQueuedOrDownloading(getCurrentFile())) {
        addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
      }

      // stream
      CacheItem.CacheState cacheStatus = null;
      boolean showStream = false;
      String fileName = getCurrentFile();

      if (audioCacheService != null) {
        cacheStatus = audioCacheService.getStatus(fileName);

        // Stream is offered only when the file is not already STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING or PAUSED; NONE or CANCELLED, for example, shows it.
        showStream =
            (cacheStatus != CacheItem.CacheState.STREAMING &&
                cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                cacheStatus != CacheItem.CacheState.DOWNLOADED &&
                cacheStatus != CacheItem.CacheState.PLAYING &&
                cacheStatus != CacheItem.CacheState.PAUSED);
      }

      if (showStream) {
        addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
      }

      // pause
      if (isCurrentTrackPlaying() && audioService.isPlaying()) {
        // Pause needs the service on the shown track and playing; stop also accepts paused.
        addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
      }

      // stop
      if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
        addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
      }
    }
    else {
      // audio service null?
      if (audioService == null) {
        // play
        if (!isCurrentTrackPlaying() || (!audioService.isPlaying())) {
          // With the service null, isCurrentTrackPlaying is false, so the condition holds on its
          // first operand and isPlaying is never called. Play is therefore always offered here.
          addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
        }
      } else {
        // play
        if (!isCurrentTrackPlaying() || (!audioService.isPlaying())) {
          addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
        }

        // pause
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
        }

        // stop
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
        }
      }
    }

    // rewind
    if (seekBar != null && seekBar.getProgress() > 0) {
      // Rewind is offered whenever the bar shows progress, whether or not the track is playing.
      addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
    }

    // delete
    if (audioCacheService.isCached(getCurrentFile())) {
      // Delete depends only on the file being cached here; the remote check is not applied.
      addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // set up the menu
    final MenuInflater inflater = getMenuInflater();
    // Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later.
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // go to current track
    this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);

    // share
    if (this.shareEnabled) {
      // When sharing is enabled, share is pinned to the action bar with its icon.
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // When sharing is disabled, share is removed from the menu entirely.
      menu.removeItem(R.id.share);
    }

    // create menu
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handles the options menu; ids not listed fall through to the base class.
    Intent intent;

    // check for item selection
    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(Podcast11051_Episode.this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      case R.id.goto_current_track:
        // get current track
        if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();

          // The playlist's current index is -1 when nothing is current, which shows a toast
          // instead of loading a track.
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return true;
      // Download without autoplay, with the same bound and unbound paths as context item 12.
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFile(), false);
        } else {
          Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
          downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }

        return true;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }

        return true;
      // Same rewind logic as context item 18.
      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);

          // update item's seek position
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();

            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          // update progress
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        return true;
      // Stop is sent only when the service holds this playlist.
      case R.id.stop:
        if (isPlaylistPlaying()) {
          Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }

        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
          startService(deleteIntent);
        }

        return true;

      // Builds "title (artist, album, date) uri". For example, title T with artist A, album R and
      // a parseable date gives "T (A, R, <formatted date>) <uri>". Without a playlist the activity
      // title is shared instead.
      case R.id.share:

        // get track title, if any
        String shareTrackTitle = "";

        // get activity title
        String shareActivityTitle = getTitle().toString();

        if (playlist != null) {
          AudioItem shareTrack = playlist.getItem(currentTrack);

          if (shareTrack != null) {
            String shareTitle = shareTrack.title;
            String shareAuthors = shareTrack.artist;
            String shareReaders = shareTrack.album;
            String sharePublishDate = shareTrack.date;

            // Each part counts only when non-null and non-empty. The date is appended only if
            // DateParser can parse it.
            boolean hasAuthor = (shareAuthors != null && shareAuthors.length() > 0);
            boolean hasReader = (shareReaders != null && shareReaders.length() > 0);
            boolean hasPublishDate = (sharePublishDate != null && sharePublishDate.length() > 0);

            // format title, authors, readers
            if (hasAuthor || hasReader || hasPublishDate) {
              // append opening
              shareTitle += " (";

              // append authors, if any
              if (hasAuthor) {
                // append name
                shareTitle += shareAuthors;

                // append reader
                if (hasReader) {
                  shareTitle += ", " + shareReaders;
                }

                // append publish date
                if (hasPublishDate) {
                  Date parsedDate = DateParser.parse(sharePublishDate);

                  if (parsedDate != null) {
                    shareTitle += ", " + DateUtils.formatDateTime(Podcast11051_Episode.this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }

              } else if ((hasReader)) {
                // append reader
                shareTitle += shareReaders;

                // append publish date
                if (hasPublishDate) {
                  Date parsedDate = DateParser.parse(sharePublishDate);

                  if (parsedDate != null) {
                    shareTitle += ", " + DateUtils.formatDateTime(Podcast11051_Episode.this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else {
                // append publish date
                if (hasPublishDate) {
                  Date parsedDate = DateParser.parse(sharePublishDate);

                  if (parsedDate != null) {
                    shareTitle += DateUtils.formatDateTime(Podcast11051_Episode.this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }

              // append closing
              shareTitle += ")";
            }

            // append url
            shareTrackTitle = shareTitle + " ";
            // The item's uri follows the title after a space.
            shareTrackTitle += shareTrack.uri;
          }
        } else {
          shareTrackTitle = shareActivityTitle;
        }

        // create the share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Shares plain text, with the title placed into the listening_to string.
        shareIntent.setType("text/plain");

        // replace placeholder
        shareIntent
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTrackTitle));

        // start activity
        startActivity(shareIntent);

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // restored state
    super.onRestoreInstanceState(savedInstanceState);

  }

  /**
   * Saves the shown track under "Track" so onCreate can restore it after rotation.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // save state
    super.onSaveInstanceState(outState);

    // save current track
    outState.putInt("Track", currentTrack);
  }

  /**
   * Layout hook called by the base class.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Runs on every menu invalidation and sets the same items that updateMenuItems toggles, so the
   * two must agree.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // toggle menu for go to track
    if (goToCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentPlayingTrack = playlist.getCurrentIndex();
        // Go-to-track is shown when the service holds this playlist and its current index is a
        // real track other than the shown one.
        goToCurrentTrackItem.setVisible((isPlaylistPlaying && currentPlayingTrack != -1 && currentPlayingTrack != currentTrack));
      } else {
        goToCurrentTrackItem.setVisible(false);
      }
    }

    // toggle download-related menus
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String fileName = getCurrentFile();
      AudioItem item = playlist.getItem(currentTrack);
      // Download actions also need downloadsEnabled here. Cancel counts QUEUED as well as
      // DOWNLOADING.
      boolean showActions = (item != null && item.isRemote() && !audioCacheService.isCached(fileName));

      if (downloadItem != null) {
        downloadItem.setVisible((showActions && isDownloadable(fileName)));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(showActions && isQueuedOrDownloading(fileName));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }

      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A new launch intent replaces the stored one. The playlist is refreshed from the manager unless
   * it returns null, and a valid TRACK_INDEX is loaded.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      // refresh playlist
      Playlist currentPlaylist = Podcast11051_PlaylistManager.getCurrentPlaylist();

      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      // load the requested track
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

      // A missing index (-1) keeps the current track.
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
  }

  /**
   * Loads the playlist and track, binds both services if needed, registers the receivers, and
   * refreshes the seek bar. It pairs with onStop.
   */
  @Override
  public void onStart() {
    super.onStart();

    // playlist
    if (playlist == null) {
      // get the playlist - required for starting / resuming playback
      playlist = Podcast11051_PlaylistManager.getCurrentPlaylist();
    }

    // A track index kept in memory or restored from saved state wins over the intent's
    // TRACK_INDEX.
    if (playlist != null) {
      // use track index from rotation
      int trackIndex = -1;

      // load by track state
      if (currentTrack != -1) {
        trackIndex = currentTrack;

        // load the track
        loadTrack(trackIndex);
      } else {
        // otherwise, load by intent
        Intent intent = getIntent();

        if (intent != null) {
          trackIndex = intent.getIntExtra("TRACK_INDEX", (-1));

          // load the track
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          }
        }
      }
    }

    // Rereads the play mode in case the preferences changed while stopped.
    playerSource = PodcastPreferences.getDefaultPlayMode(this);

    // connect to audio service
    if (!audioServiceBound && !audioBindRequested) {
      // remember we've requested bind
      audioBindRequested = true;

      // create intent
      Intent start = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(),
          AudioService.class);
      // The bind request carries player type 2 as well.
      start.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

      // bind to service
      bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // connect to audio cache service
    if (!cacheServiceBound && !cacheBindRequested) {
      // remember we've requested bind
      cacheBindRequested = true;

      Intent start = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);

      // start and bind to get cache data
      startService(start);
      // Starting the cache service before binding keeps it running after onStop unbinds.
      // BIND_IMPORTANT raises its priority while bound.
      bindService(start, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      // Already bound: re-selects and merges the cache files, as the connection callback does.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast11051_cache.dat");
    }

    // register audio service receiver
    if (audioServiceReceiver == null) {
      // Each receiver is registered only while its field is null; onStop unregisters it and clears
      // the field, so the next onStart registers a fresh one.
      IntentFilter state = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
      state.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      state.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
      state.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
      state.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
      state.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, state);
      }
    }

    // register file downloader receiver
    if (fileDownloaderReceiver == null) {
      // This filter also lists the DOWNLOADED action, which FileDownloaderReceiver has no branch
      // for, so such broadcasts change nothing.
      IntentFilter fileDownloaded = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaded.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
      fileDownloaded.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
      fileDownloaded.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
      fileDownloaded.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();

      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaded);
      }
    }

    // register audio cache service receiver
    if (audioCacheServiceReceiver == null) {
      // Only these six cache actions reach AudioCacheServiceReceiver.
      IntentFilter downloaded = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
      downloaded.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      downloaded.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      downloaded.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
      downloaded.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
      downloaded.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
      downloaded.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();

      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, downloaded);
      }
    }

    // update time and seek bar
    updateSeekBar();
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onStop() {
    super.onStop();

    // Asks the cache to be saved while the service reference is still set, before unbinding clears
    // it.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    // disconnect audio service
    if (audioServiceBound) {
      // Clearing both flags lets the next onStart bind again; the null reference makes the other
      // code paths treat the service as gone.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioBindRequested = false;
      audioService = null;
    }

    // disconnect audio cache service
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    // unregister audio service receiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // unregister file downloaded receiver
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    // unregister audio cache service receiver
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // null views
    statusView = null;
    // These two cached views are re-found on next use.
    seekBar = null;
  }

  /**
   * Reads this activity's parent class names from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * A colour of -1 leaves the backgrounds unchanged; any other value paints the controls and
   * header. The tint is applied in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int themeTint) {
    if (primaryColor != -1) {
      //set toolbar colors
      toolbarColor = primaryColor;

      // controls background
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }

      // header background
      LinearLayout titleLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (titleLayout != null) {
        titleLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(themeTint);
  }

  /**
   * With -1, takes the text colour of the toolbar theme attribute. If that attribute resolves to
   * 0, the previous tint is kept. It then paints the play and pause icons and the time, status,
   * track and date texts.
   */
  private void applyToolbarColor(int themeTint) {
    // -1 means: take the tint from the toolbar theme
    if (themeTint == -1) {
      int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeResourceId != 0) {
        themeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
        toolbarTint = themeTint;
      }
    } else {
      toolbarTint = themeTint;
    }

    // icons
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    // SRC_IN recolours the icon's opaque pixels with the tint and keeps the icon's shape.
    if (playIcon != null) {
      playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    // texts
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(toolbarTint);
    }

    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(toolbarTint);
    }

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(toolbarTint);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(toolbarTint);
    }

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(toolbarTint);
    }
  }

  /**
   * Reports that this activity does not handle custom window colour.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
}
