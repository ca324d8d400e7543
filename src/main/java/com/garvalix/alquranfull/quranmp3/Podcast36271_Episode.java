/*
 * Drives a detail screen for one episode of a podcast playlist: it shows the episode's texts, a
 * seek bar and play/pause controls, and it lets the user stream, play, download, cancel or delete
 * the audio. onStart loads the playlist, shows the requested track, binds to AudioService and
 * AudioCacheService, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. Commands go out as intents through
 * startService, or as direct calls on the bound services. Service broadcasts flow back through the
 * receivers into the shared playlist and trackIndex state, the status text, the seek bar and the
 * menu items. showTrack is the central refresh that each track switch passes through.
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

public class Podcast36271_Episode extends AndromoActivity {
  /**
   * Static and only read in this class, so the download entries in both menus follow its initial
   * value.
   */
  private static boolean downloadEnabled = true;
  /**
   * Built when the activity is constructed, so it posts to that thread's looper; it is used only
   * for the delayed status refresh after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  /**
   * The bound flags are set when a connection arrives; the requested flags are set just before
   * bindService. onStart checks both, so it does not bind a second time while a connection is
   * still pending. onStop clears both pairs after it unbinds.
   */
  private boolean audioServiceBound = false;
  private boolean cacheConnected = false;
  private boolean audioBindRequested = false;
  private boolean cacheBindRequested = false;

  /**
   * Static, so every instance of this screen shares one checker; isParentReachable is its only
   * user here.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Tint for the control icons and text views; applyToolbarColor overwrites it with a theme or
   * swatch color.
   */
  private int accentColor = -536870913;
  private int toolbarColor;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView statusView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private View controlsView;

  /**
   * Flipped on each blinker tick, so the current-time text alternates between visible and
   * invisible.
   */
  private boolean colonVisible;
  private PlayClickListener playClickListener;
  private PauseClickListener pauseClickListener;

  /**
   * Replaced on every onStart by the preferred play mode; the play button and the Play context
   * entry pass it to playTrack, while the Stream entry forces STREAM.
   */
  private PlayerType playerSource = PlayerType.STREAM;
  /**
   * Stays -1 until onCreate resolves it. showTrack uses it to name the podcast in the analytics
   * event.
   */
  int podcastIndex = -1;
  /**
   * Index of the displayed episode in playlist; -1 means none shown yet. showTrack sets it, and so
   * does the restore from the "Track" key that onSaveInstanceState writes.
   */
  private int trackIndex = -1;
  /**
   * Comes from Podcast36271_PlaylistManager. When the audio service already holds the same
   * playlist, the service's instance replaces it, so current index and state are shared with the
   * service.
   */
  private Playlist playlist;
  private boolean shareEnabled = true;

  private AudioService audioService;
  private ServiceConnection audioConnection;

  private AudioCacheService cacheService;
  private ServiceConnection cacheConnection;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Filled in onCreateOptionsMenu and null before it; updateMenuItems, updateGoToTrackItem and
   * onPrepareOptionsMenu all skip null items.
   */
  private MenuItem goToTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Looks the view up lazily, because onStop drops the cached reference and setupSeekBar replaces
   * it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Also installed as the controls container's click handler whenever the pause button is hidden,
   * so tapping anywhere on the controls starts playback.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playerSource);
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast36271");
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Prefers the cache's status over the fallback unless it is NONE or no cache service is bound.
   * For example, a cached file that starts playing is shown as DOWNLOADED rather than PLAYING.
   */
  private CacheItem.CacheState resolveCacheStatus(String location, CacheItem.CacheState defaultStatus) {
    CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(location) : CacheItem.CacheState.NONE;
    if (status != CacheItem.CacheState.NONE) return status;
    return defaultStatus;
  }

  /**
   * Acts only when the bound service holds this playlist and sits on this track, so a pause from
   * this screen never pauses another episode. The cache entry is marked PAUSED before the PAUSE
   * action goes to the service.
   */
  private void pausePlayback() {
    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
      return;
    }

    if (cacheService != null) {
      cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
    }

    startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
  }

  /**
   * Chooses among three routes. Local and asset items play at once. Remote items that are not live
   * streams play when cached, stream when the mode is STREAM, or otherwise start a download if
   * canDownload allows. Live streams and invalid indexes do nothing. Each play route sends a PLAY
   * intent with the track index, player type 2 and the seek bar's position as SEEK_TO, so playback
   * resumes where the bar sits. That position is also stored in the cache.
   */
  private void playTrack(PlayerType playerSource) {

    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }

    // Hands this screen's playlist to the bound service before the PLAY intent is sent. With no
    // bound service, only the intent carries the track index.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
    }

    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      Intent intent;
      if (item.isLocal() || item.isAsset()) {
        intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        final int SEEK_TO = getSeekPosition();
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", SEEK_TO);
        if (cacheService != null) {
          cacheService.setProgress(item.uri, SEEK_TO);
        }
        setStatusText(CacheItem.CacheState.PLAYING);
        startAudioService(intent);
      } else if (!item.isLiveStream() && item.isRemote()) {
        if (cacheService != null) {
          if (cacheService.isCached(item.uri)) {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            final int SEEK_TO = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", SEEK_TO);
            cacheService.setProgress(item.uri, SEEK_TO);
            // Shows STREAMING when the service is already streaming this same file, and PLAYING
            // otherwise.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
          } else if (playerSource == PlayerType.STREAM) {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            final int SEEK_TO = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", SEEK_TO);
            cacheService.setProgress(item.uri, SEEK_TO);
            // Shows PLAYING when the service already plays this file from local storage, and
            // STREAMING otherwise.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(intent);
          } else if (canDownload(item.uri)) {
            final String location = item.uri;
            if (location != null && location.length() > 0) {
              if (StorageUtils.isStorageAvailable()) {
                cacheService.setProgress(item.uri, getSeekPosition());
                if (!cacheService.downloadFile(location, true)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        } else {
          // Without a bound cache service the cached state of a remote file cannot be checked, so
          // nothing plays and an error toast appears.
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Starts the service so it outlives the binding, then binds if needed. When already bound,
   * onServiceConnected will not run again, so the seek bar is refreshed here instead.
   */
  private void startAudioService(Intent serviceIntent) {
    startService(serviceIntent);
    if (!audioServiceBound) {
      audioBindRequested = true;
      bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }

  /**
   * Skips an id the menu already holds, so each entry appears at most once.
   */
  private static void addMenuItem(ContextMenu menu, int id, int title) {
    if (menu.findItem(id) == null) menu.add(Menu.NONE, id, 0, title);
  }

  /**
   * Context-menu ids, kept apart from the options-menu resource ids; onContextItemSelected
   * dispatches on them.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Receives AudioService broadcasts: state changes, playback position, track changes and errors.
   * Each one is applied only when it concerns the episode shown here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
        final String STATE = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
        final int PLAYER_TYPE = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
        // A state change counts only for player type 2 and only when the playlist's current index
        // and item are this screen's track. Any other broadcast drops the controls to idle in the
        // else branch.
        if (PLAYER_TYPE == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
          // Enum.valueOf throws for a null or unknown state name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(STATE);
          updateControlButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startProgressBlink();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            updateGoToTrackItem();
          } else if (state == AudioService.PlaybackState.Paused) {
            stopProgressBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startProgressBlink();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            startProgressBlink();
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(trackIndex);
              if (currentItem != null ) {
                if (currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        } else {
          // The service reports another track or player, so this screen shows a zeroed bar and the
          // play button.
          resetProgress();
          updateControlButtons(false);
          startProgressBlink();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the bar and time text for this file only. The position is also stored in the
        // cache, so reopening the episode restores it.
        final String FILE = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
        if (isCurrentFile(FILE)) {
          final int SEEK_POSITION = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(SEEK_POSITION);
            setCurrentTimeText(TimeFormatter.formatMillis(SEEK_POSITION));
          }
          if (cacheService != null) {
            cacheService.setProgress(FILE, SEEK_POSITION);
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for this broadcast
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
        final int NEW_TRACK_INDEX = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
        // Follows the service to its new track only while it plays this playlist, so this screen
        // stays on the episode being heard.
        if (NEW_TRACK_INDEX != trackIndex && isPlayingThisPlaylist()) {
          showTrack(NEW_TRACK_INDEX);
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
        // Errors are shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Shows FileDownloader progress, cancellation and errors for the file at the current track's
   * uri; broadcasts for other files are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
          // With a known total, the text reads "x of y" and the progress bar is filled. Byte
          // counts are scaled by TimeFormatter.toKilobytes because the bar takes int values. The
          // bar hides once progress reaches the total: 500 of 1000 stays visible, 1000 of 1000 is
          // gone.
          if (totalBytes > 0) {
            setStatusMessage(TimeFormatter.formatByteProgress(
                    context,
                    progressBytes,
                    totalBytes,
                    context.getString(R.string.downloading_x_of_y_bytesize)
            ));
            final int progressInt = TimeFormatter.toKilobytes(progressBytes);
            final int totalInt = TimeFormatter.toKilobytes(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalInt);
              downloadProgress.setProgress(progressInt);
              downloadProgress.setVisibility(progressInt < totalInt? View.VISIBLE : View.GONE);
            }
          } else {
            // With an unknown total only the bytes received so far are shown; the progress bar is
            // left as it was.
            setStatusMessage(TimeFormatter.formatByteProgress(
                    context,
                    progressBytes,
                    context.getString(R.string.downloading_x_bytesize)
            ));
          }
          // A download in progress changes which download, cancel and delete entries apply.
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          setStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          // A non-empty error message from the downloader is shown verbatim; otherwise the generic
          // ERROR label is used.
          String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, error));
          } else {
            setStatusText(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Reacts to AudioCacheService events: cache file loads, download state, deletion, cancellation,
   * errors and status changes. Each event is applied only when it concerns the current track's
   * uri.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        if (filename != null) {
          // Only the two cache files that this screen selects and merges trigger a menu refresh.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast36271_cache.dat")) {
            updateMenuItems();
          }
        }
        return;
      }

      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          hideDownloadProgress();
          updateMenuItems();

          setStatusText(CacheItem.CacheState.DOWNLOADED);
          // With the audio service on this track, its playback position is stored together with
          // the DOWNLOADED state. Otherwise only the state is changed, because -1 marks no known
          // position.
          if (location != null && cacheService != null && playlist != null) {
            // isPlayingThisPlaylist first checks that audioService is non-null, so the trackIndex
            // and getPosition reads happen only with a bound service.
            int seekPosition = isPlayingThisPlaylist() && audioService.trackIndex == trackIndex ? audioService.getPosition() : -1;
            if (seekPosition != -1) {
              cacheService.setProgressAndStatus(location, seekPosition, CacheItem.CacheState.DOWNLOADED);
            } else {
              cacheService.setStatus(location, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          setStatusMessage(context.getString(R.string.status_deleted));

          // Clear deleted status on a timer
          if (handler != null) {
            // After 4500 ms the deleted message gives way to PLAYING or PAUSED from the service,
            // or else to the cache's status for the file. With neither service bound the message
            // stays, and only the menus are refreshed.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                  } else if (cacheService != null) {
                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                  }
                } else if (cacheService != null) {
                  setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                }
                updateMenuItems();

              }
            }, 4500);
          }

          // Uses the activity, not the receiver's context, to show the toast.
          Toast.makeText(
                  Podcast36271_Episode.this,
                  context.getString(R.string.downloaded_file_deleted),
                  Toast.LENGTH_LONG).show();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          setStatusText(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, error));
          } else {
            setStatusText(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This broadcast names the file under FILE rather than FROM_URI.
        String location = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
        if (location != null && location.length() > 0 && location.equals(getCurrentFileUrl())) {
          String cacheStatusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
          if (cacheStatusName != null) {
            // Enum.valueOf throws for a status name that CacheItem.CacheState does not define.
            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(cacheStatusName);
            setStatusText(cacheStatus);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Halts the colon blinker and forces the current time visible, so the time stays steady while
   * playing, stopped or preparing.
   */
  private void startProgressBlink() {
    if (colonBlinker != null && currentTimeView != null) {
      colonBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the colon blinker, so the current time flashes; the paused states call this.
   */
  private void stopProgressBlink() {
    if (colonBlinker != null) {
      colonBlinker.start();
    }
  }

  /**
   * Each tick flips the current-time view's visibility; the tick interval is set by BlinkTimer.
   */
  private BlinkTimer colonBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(colonVisible? View.VISIBLE : View.INVISIBLE);
        colonVisible = !colonVisible;
      }
    }
  });

  /**
   * Looks the bar up again on every call. When the service is prepared and on this track, it uses
   * the live duration and position and begins one-second updates if playing. Otherwise it restores
   * the position saved in the cache for the shown item. It then installs the drag listener and
   * syncs the play/pause buttons. Without a bound service it does nothing.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        int seekPosition = audioService.getPosition();
        // Positions of zero or less show as 0:00, so a not-yet-started track never shows a
        // negative time.
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int totalTime = audioService.getDuration();
        setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        // For a track the service is not on, the bar's maximum is left to showTrack, which derives
        // it from the item's duration.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (cacheService != null && item != null) {
          int seekPosition = cacheService.getProgress(item.uri);
          if (seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }

      SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags act, so the bar's own setProgress calls from the service updates do
          // not seek the player in a loop.
          if (fromUser) {
            if (audioService != null) {
              boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
              boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
              // A drag seeks the player only when it is on this track. The time text and cached
              // position update either way, so a later play starts from the dragged spot through
              // getSeekPosition.
              if (isCurrentTrack) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatMillis(progress));
              if (cacheService != null) {
                cacheService.setProgress(getCurrentFileUrl(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      };
      seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

      updateControlButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

  /**
   * Re-posts itself every 1000 ms only while the service is playing. Once paused or stopped the
   * chain ends, and setupSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
          if (isCurrentTrack) {
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
              seekBar.setProgress(seekPosition);
              setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            } else {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Caches the view on first use; without the view the text is silently dropped.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every receiver registers with the local broadcast manager, so only broadcasts sent inside
    // this app reach them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast36271_activity_title);

    // Inflates the episode controls into the stub. With NO_ID the inflated root keeps the id from
    // its own layout instead of taking the stub's inflated id.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.episode_controls);
      controlStub.setInflatedId(ViewStub.NO_ID);
      if (controlStub.inflate() == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    // Listeners are created before the buttons are wired, because updateControlButtons later swaps
    // them onto the controls container.
    playClickListener = new PlayClickListener();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    pauseClickListener = new PauseClickListener();
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (controlsView == null) {
      controlsView = findViewById(R.id.buttons);
    }
    if (controlsView != null) {
      registerForContextMenu(controlsView);
    }

    // Resolved once per instance, from the podcast activity's class name.
    if (podcastIndex == -1) podcastIndex = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36271");

    // The saved index is only stored here; onStart loads the playlist and calls showTrack for any
    // index other than -1.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) showTrack(trackIndex);
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int EXTRA_TRACK_INDEX = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast36271_PlaylistManager.getCurrentPlaylist();
        showTrack(EXTRA_TRACK_INDEX);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    // On connect it stores the service and refreshes the bar, then reconciles playlists. An empty
    // service playlist receives this one; the same playlist is adopted from the service; a
    // different one is replaced only when it is not preparing, playing or paused, so another
    // podcast's active playback is left alone.
    audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // A null service reference leaves audioServiceBound false and skips the rest.
        audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
        if (audioService == null) return;
        audioServiceBound = true;

        setupSeekBar();

        if (playlist != null) {
          Playlist asPlaylist = audioService.getPlaylist();
          if (asPlaylist == null || asPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          } else {
            if (playlist.isSamePlaylist(asPlaylist)) {
              playlist = asPlaylist;
            } else if (asPlaylist.playbackState != AudioService.PlaybackState.Preparing
                    && asPlaylist.playbackState != AudioService.PlaybackState.Playing
                    && asPlaylist.playbackState != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
          // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
          // go-to-current-track entry against the service's playlist.
          supportInvalidateOptionsMenu();

          // If the service is paused on this very item, the time starts blinking as it does for a
          // Paused broadcast.
          if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
              AudioItem item = playlist.getCurrentItem();
              if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                stopProgressBlink();
              }
            }
          }
        } else {
          // With no playlist of its own, the screen adopts the service's playlist when the player
          // type is 2 and the playlist records this class's name or name fragment; it then shows
          // that playlist's current track.
          Playlist asPlaylist = audioService.getPlaylist();
          if (asPlaylist != null && asPlaylist.size() > 0) {
            if (audioService.getPlayerType() == 2) {
              Class<?> playerClass = Podcast36271_Episode.this.getClass();
              String playerClassName = playerClass.getName();
              if (playerClassName.equals(asPlaylist.className) || playerClassName.contains(asPlaylist.classNameFragment)) {
                playlist = asPlaylist;
                showTrack(playlist.getCurrentIndex());
              }
            }
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        audioServiceBound = false;
        audioService = null;
      }
    };

    cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // cacheConnected is set even if the service reference is null, so onStart will not bind
        // again before onStop.
        cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
        cacheConnected = true;
        if (cacheService != null) {
          // Selects the shared cache file and then merges the podcast's own cache file into it;
          // onStart repeats this when the connection already exists.
          cacheService.selectFile("audio_cache.dat");
          cacheService.loadAndMerge("Podcast36271_cache.dat");

          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              updateCacheStatus(item.uri);
              // The position saved in the cache is restored only when the audio service is not on
              // this track; otherwise setupSeekBar has already shown the live position.
              boolean asCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
              if (!asCurrentFile) restoreProgress(item.uri);
            }
            updateMenuItems();
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        cacheConnected = false;
        cacheService = null;
      }
    };

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyToolbarColor to take the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Exactly one of play and pause is visible, and the controls container's click does what the
   * visible button does.
   */
  private void updateControlButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (controlsView == null) {
      controlsView = findViewById(R.id.buttons);
    }

    if (controlsView != null) {
      controlsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void applyToolbarColor(int accentColor) {
    // -1 means: derive the color from the toolbar theme
    if (accentColor == -1) {
      // When the theme has no toolbar_theme attribute (id 0), the earlier accentColor stays in
      // use.
      int ct = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (ct != 0) {
        final int ts = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, ct));
        accentColor = ts;
        this.accentColor = accentColor;
      }
    } else {
      this.accentColor = accentColor;
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN tints the icons' opaque pixels with the accent color and keeps their shape.
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setTextColor(this.accentColor);

    TextView statusView = (TextView) findViewById(R.id.status_text);
    if (statusView != null) statusView.setTextColor(this.accentColor);

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setTextColor(this.accentColor);

    TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (trackTextView != null) trackTextView.setTextColor(this.accentColor);

    TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateTextView != null) dateTextView.setTextColor(this.accentColor);
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Nothing is offered unless both the cache service and the playlist are available; otherwise
    // the menu shows only the header.
    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // Remote files not yet cached get download, cancel and stream entries. Local, asset and
      // cached files get play, pause and stop entries.
      boolean isNotCached = item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUrl());
      if (isNotCached) {
        if (downloadEnabled && canDownload(getCurrentFileUrl())) {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheState status = getCacheStatus(getCurrentFileUrl());
        // Stream is offered only when nothing is already streaming, downloading, playing or paused
        // for this file, and it is not downloaded.
        boolean showStream = status != CacheItem.CacheState.STREAMING
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING
                && status != CacheItem.CacheState.PAUSED;

        if (showStream) {
          addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        // With no service, isPlayingCurrentTrack returns false, so the || stops before
        // audioService is read and Play is always offered.
        if (audioService == null) {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind appears only once the bar has moved past zero.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
      }

      // The outer check guarantees a bound cache service here.
      if (cacheService.isCached(getCurrentFileUrl())) {
        addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    AudioItem audioItem;
    switch (item.getItemId()) {
      case MENU_STREAM:
        playTrack(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36271");
        return true;

      case MENU_PLAY:
        playTrack(playerSource);
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36271");
        return true;

      case MENU_PAUSE:
        if (isPlayingCurrentTrack()) pausePlayback();
        return true;

      case MENU_STOP:
        if (isPlayingThisPlaylist()) {
          intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case MENU_REWIND:
        // Rewinds whatever track of this playlist the service is on. It clears the cached position
        // of the playlist's current item, and it resets the bar only when the shown track is the
        // one playing.
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress(audioItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            // A fresh request code per download keeps each pending play intent distinct.
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one.
            int pendingIntentId = RequestCodes.next();
            PendingIntent pendingIntent = Podcast36271.pendingPlayIntent(this, playlist, trackIndex, currentItem.title, pendingIntentId);
            if (cacheService != null) {
              cacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
            } else {
              // Without a bound cache service the same request goes to AudioCacheService as a
              // DOWNLOAD intent, with the autoplay flag and the pending play intent as extras.
              intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36271");
          }
        }
        return true;

      case MENU_DOWNLOAD:
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileUrl(), false);
        } else {
          intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case MENU_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          // Cancelling needs the bound service; there is no intent fallback, so with no bound
          // service the entry does nothing.
          cacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;

      case MENU_DELETE:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast36271_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity candidates come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner into the same layout that onCreate uses.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu inMenu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, inMenu);

    // References are kept so that visibility can be toggled later without rebuilding the menu.
    goToTrackItem = inMenu.findItem(R.id.goto_current_track);
    downloadItem = inMenu.findItem(R.id.download);
    cancelDownloadItem = inMenu.findItem(R.id.cancel_download);
    deleteItem = inMenu.findItem(R.id.delete);

    MenuItem shareItem;
    // When sharing is on, the share entry is pinned to the action bar with its icon; when it is
    // off, the entry is removed.
    if (shareEnabled) {
      shareItem = inMenu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      inMenu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, inMenu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Mirrors the matching context-menu actions, and adds go-to-track, preferences and share.
    switch (item.getItemId()) {
      case R.id.download:
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileUrl(), false);
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;

      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileUrl());
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          // Jumps to the playlist's current track; -1 means nothing is current and a toast says
          // so.
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.rewind:
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress(audioItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case R.id.stop:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;

      case R.id.share:
        // Builds the title with whichever of artist, album and date exist, then a space and the
        // item's uri. For example, title "Episode 5", artist "Host", album "Season 2" and no date
        // give "Episode 5 (Host, Season 2)" followed by the uri. A date that DateParser cannot
        // parse is left out. Without a playlist the activity title is shared.
        String status = "";

        String track = getTitle().toString();

        // Use the current track, if there is one; otherwise share the activity title
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            track = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String dateString = audioItem.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = dateString != null && dateString.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              track += " (";
              if (hasArtist) {
                track += artist;
                if (hasAlbum) {
                  track += ", " + album;
                }
                if (hasDate) {
                  Date releaseDate = DateParser.parse(dateString);
                  if (releaseDate != null) {
                    track += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                track += album;
                if (hasDate) {
                  Date releaseDate = DateParser.parse(dateString);
                  if (releaseDate != null) {
                    track += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date releaseDate = DateParser.parse(dateString);
                if (releaseDate != null) {
                  track += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              track += ")";
            }
            track += " ";
            track += audioItem.uri;
            status = track;
          }
          track = status;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The text is wrapped in the listening_to string and offered to any app that accepts plain
        // text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track));
        startActivity(sendIntent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Go-to-current-track shows only when the service holds this playlist and its current index
    // points at a different track.
    if (goToTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        boolean visible = isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
        goToTrackItem.setVisible(visible);
      } else {
        goToTrackItem.setVisible(false);
      }
    }

    if (downloadEnabled && cacheService != null && playlist != null) {
      String location = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isCacheable = item != null && item.isRemote();
      boolean isNotCached = !cacheService.isCached(location);
      // Download, cancel and delete apply only to remote items. Here the cancel entry shows for
      // QUEUED as well as DOWNLOADING.
      boolean isValid = isCacheable && isNotCached;

      if (downloadItem != null) {
        downloadItem.setVisible(isValid && canDownload(location));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isValid && isQueuedOrDownloading(location));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(isCacheable && cacheService.isCached(getCurrentFileUrl()));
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


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back as the track index in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playlist comes from the manager when none is held yet. A kept track index wins over the
    // intent's TRACK_INDEX, which is used only when it is not -1.
    if (playlist == null) playlist = Podcast36271_PlaylistManager.getCurrentPlaylist();
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        final Intent CURRENT_INTENT = getIntent();
        if (CURRENT_INTENT != null) {
          final int EXTRA_TRACK_INDEX = CURRENT_INTENT.getIntExtra("TRACK_INDEX", -1);
          if (EXTRA_TRACK_INDEX != -1) {
            showTrack(EXTRA_TRACK_INDEX);
          }
        }
      }
    }

    // The play mode is reread on every start, so a change made in PodcastPreferences takes effect
    // on return.
    playerSource = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioServiceBound && !audioBindRequested) {
      audioBindRequested = true;
      // The audio service is bound with the START action but not started, so BIND_AUTO_CREATE
      // creates it only for the binding. startAudioService starts it later when playback begins.
      final Intent SERVICE_INTENT = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
      SERVICE_INTENT.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      bindService(SERVICE_INTENT, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheConnected && !cacheBindRequested) {
      cacheBindRequested = true;
      final Intent CACHE_INTENT = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running after onStop unbinds it.
      startService(CACHE_INTENT);
      bindService(CACHE_INTENT, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheConnected) {
      if (cacheService != null) {
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast36271_cache.dat");
      }
    }

    // Receivers are created once per start; onStop unregisters and nulls them, so each start
    // registers exactly one of each.
    if (audioReceiver == null) {
      IntentFilter actionReceiverFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
      actionReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      actionReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
      actionReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
      actionReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
      actionReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, actionReceiverFilter);
    }
    if (downloadReceiver == null) {
      IntentFilter downloadReceiverFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
      downloadReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
      downloadReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
      downloadReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
      downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) localBroadcastManager.registerReceiver(downloadReceiver, downloadReceiverFilter);
    }
    if (cacheReceiver == null) {
      IntentFilter cacheReceiverFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
      cacheReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      cacheReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
      cacheReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
      cacheReceiverFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
      cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
    }

    // This runs before the services connect, so it usually does nothing; onServiceConnected calls
    // it again.
    setupSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Asks the cache service to save before the binding is dropped.
    AudioCacheService.requestSaveCache(this, cacheService);

    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cached views are dropped so they are looked up again after the next start.
    statusView = null;
    seekBar = null;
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
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // setIntent makes later getIntent calls, including the one in onStart, see the new intent.
      setIntent(intent);

      // The manager's current playlist replaces the held one only when it is not null.
      Playlist intentPlaylist = Podcast36271_PlaylistManager.getCurrentPlaylist();
      if (intentPlaylist != null) {
        playlist = intentPlaylist;
      }

      int EXTRA_TRACK_INDEX = intent.getIntExtra("TRACK_INDEX", -1);
      if (EXTRA_TRACK_INDEX != -1) {
        showTrack(EXTRA_TRACK_INDEX);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void setStatusText(CacheItem.CacheState status) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      // STOPPED and READY blank the status line; every other state shows its label.
      if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
        statusView.setText("");
      } else {
        statusView.setText(status.getLabel(this));
      }
    }
  }

  private void setStatusMessage(String status) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      statusView.setText(status);
    }
  }

  /**
   * Only positive saved positions move the bar; zero or a missing position leaves it as it is.
   */
  private void restoreProgress(String location) {
    if (cacheService != null) {
      final int CACHE_PROGRESS = cacheService.getProgress(location);
      if (CACHE_PROGRESS > 0 && getSeekBar() != null) {
        seekBar.setProgress(CACHE_PROGRESS);
        setCurrentTimeText(TimeFormatter.formatMillis(CACHE_PROGRESS));
      }
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Returns NONE when no cache service is bound.
   */
  private CacheItem.CacheState getCacheStatus(String location) {
    if (cacheService != null) {
      final CacheItem.CacheState status = cacheService.getStatus(location);
      return status;
    }
    return CacheItem.CacheState.NONE;
  }

  private void updateCacheStatus(String location) {
    if (cacheService != null) {
      CacheItem.CacheState status = cacheService.getStatus(location);
      setStatusText(status);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Invalidates the options menu only when the entry's visibility actually changes, so frequent
   * state broadcasts do not rebuild it each time.
   */
  private void updateGoToTrackItem() {
    if (goToTrackItem != null) {
      boolean wasVisible = goToTrackItem.isVisible();
      boolean isVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
      if (wasVisible != isVisible) {
        goToTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Compares against the playlist's own current index, not the service's track index.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Returns 0 when no bar is found, so a play then starts from the beginning.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Same visibility rules as onPrepareOptionsMenu, except that cancel shows only while
   * DOWNLOADING. Each item is set only on change, and the menu is invalidated at most once.
   */
  private void updateMenuItems() {
    boolean invalidate = false;
    if (cacheService != null && playlist != null) {
      String location = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isCacheable = item != null && item.isRemote();
      boolean isNotCached = !cacheService.isCached(location);
      boolean isValid = isCacheable && isNotCached;

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean finalVisibility = isValid && canDownload(location);
        if (visible != finalVisibility) {
          downloadItem.setVisible(finalVisibility);
          invalidate = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean finalVisibility = isValid && isDownloading(location);
        if (visible != finalVisibility) {
          cancelDownloadItem.setVisible(finalVisibility);
          invalidate = true;
        }
      }

      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean finalVisibility = isCacheable && cacheService.isCached(getCurrentFileUrl());
        if (visible != finalVisibility) {
          deleteItem.setVisible(finalVisibility);
          invalidate = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidate = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
    }

    if (invalidate) supportInvalidateOptionsMenu();
  }

  /**
   * Blocks a download when the file is already queued, downloading, downloaded or playing, and
   * when no cache service is bound. Any other state, such as NONE, CANCELLED or ERROR, allows one.
   */
  private boolean canDownload(String location) {
    if (cacheService == null) return false;

    CacheItem.CacheState status = cacheService.getStatus(location);

    if (status == CacheItem.CacheState.QUEUED
      || status == CacheItem.CacheState.DOWNLOADING
      || status == CacheItem.CacheState.DOWNLOADED
      || status == CacheItem.CacheState.PLAYING) {
      return false;
    }

    return true;
  }

  /**
   * Returns an empty string when there is no playlist or no item at the track index. Callers that
   * need a non-empty location then never match it.
   */
  private String getCurrentFileUrl() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  private boolean isCurrentFile(String url) {
    return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
  }

  /**
   * True when the service holds this playlist on any track; isPlayingCurrentTrack also requires
   * the same track index.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isQueuedOrDownloading(String location) {
    if (cacheService == null) return false;
    CacheItem.CacheState status = cacheService.getStatus(location);
    return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isDownloading(String location) {
    if (cacheService == null) return false;
    return cacheService.getStatus(location) == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isPlayingCurrentTrack() {
    return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == trackIndex;
  }

  /**
   * Ignores indexes with no item, so trackIndex changes only to a valid track. It fills the title,
   * "n of m" and date texts and the description, then refreshes cache status, duration, saved
   * position, menus and service state, and logs the view.
   */
  private void showTrack(int index) {
    if (playlist == null) return;

    final AudioItem audioItem = playlist.getItem(index);
    if (audioItem == null) return;

    trackIndex = index;

    final String title = audioItem.title;
    final String description = audioItem.description;
    String artist = "";

    String releaseDate = "";
    if (audioItem.date != null && audioItem.date.length() > 0) {
      Date date = DateParser.parse(audioItem.date);
      Date now = new Date();

      if (date != null) {
        // A parsable date is shown relative to now with abbreviated units and month; an unparsable
        // one is shown as the raw string.
        releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        releaseDate = audioItem.date;
      }
    }

    TextView textView = (TextView) findViewById(R.id.title_text);
    if (textView != null) textView.setText(title);

    textView = (TextView) findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null) {
      // The label is one-based: trackIndex 0 in a 12-item playlist reads as 1 of 12.
      String track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
      if (textView != null) {
        textView.setText(track);
        textView.setVisibility(View.VISIBLE);
      }
    } else if (textView != null) {
      textView.setVisibility(View.GONE);
    }

    textView = (TextView) findViewById(R.id.date_text);
    if (releaseDate != null && releaseDate.length() > 0) {
      if (textView != null) {
        textView.setText(releaseDate);
        textView.setVisibility(View.VISIBLE);
      }
    } else if (textView != null) {
      textView.setVisibility(View.GONE);
    }

    textView = (TextView) findViewById(R.id.description_text);
    if (textView != null) textView.setText(description != null ? description : getString(R.string.no_description));

    TextView artistLabelTextView = (TextView) findViewById(R.id.artist_heading);
    View artistLabelLine = (View) findViewById(R.id.artist_line);
    TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    if (artist.length() > 0) {
      if (artistLabelTextView != null) artistLabelTextView.setVisibility(View.VISIBLE);
      if (artistLabelLine != null) artistLabelLine.setVisibility(View.VISIBLE);
      if (artistTextView != null) {
        artistTextView.setText(artist);
        artistTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistLabelTextView != null) artistLabelTextView.setVisibility(View.GONE);
      if (artistLabelLine != null) artistLabelLine.setVisibility(View.GONE);
      if (artistTextView != null) artistTextView.setVisibility(View.GONE);
    }

    updateCacheStatus(audioItem.uri);
    // The download bar stays visible only while this file is downloading.
    if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
    // The item's duration is in seconds, while service positions are in milliseconds: 95 seconds
    // shows 1:35 and sets the bar's maximum to 95000.
    if (audioItem.duration > 0) {
      setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
      if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
    }
    restoreProgress(audioItem.uri);
    updateGoToTrackItem();
    updateMenuItems();

    syncWithService();

    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
  }

  /**
   * Applies the service's polled playback state with the same branches as the STATE_CHANGED
   * handler. This covers a track shown after the state last changed, when no broadcast is pending.
   */
  private void syncWithService() {
    if (audioService != null) {
      updateControlButtons(audioService.isPlaying());

      AudioService.PlaybackState status = audioService.getPlaybackState();
      if (status == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        startProgressBlink();
        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
      } else if (status == AudioService.PlaybackState.Paused) {
        stopProgressBlink();
        setStatusText(CacheItem.CacheState.PAUSED);
      } else if (status == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startProgressBlink();
        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
      } else if (status == AudioService.PlaybackState.Preparing) {
        startProgressBlink();
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null ) {
            if (currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }
}
