/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. Playback runs in AudioService and downloads in AudioCacheService. The activity binds
 * both in onStart and unbinds them in onStop. It calls them directly while bound and falls back to
 * startService intents when they are not. Three local broadcast receivers carry state back and
 * refresh the status text, seek bar, play/pause buttons and menu items for the displayed track,
 * which is identified by trackIndex and its URI. The cache service also keeps each file's last
 * seek position, so a position set while stopped or paused is where the next play starts.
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
 * Holds one displayed track index into a playlist that can be shared with AudioService. Most
 * refreshes go through showTrack, syncWithService, setupSeekBar and updateMenuItems, and each of
 * them tolerates either service being unbound.
 */
public class Podcast11062_Episode extends AndromoActivity {

  /**
   * Stays -1 until onCreate looks up this activity's index, which is then used in the Show Track
   * analytics label.
   */
  int categoryId = -1;
  /**
   * Flipped on every blink tick, so it picks visible or invisible for the next tick.
   */
  private boolean timeBlinkVisible;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast11062_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
  }

  /**
   * onStart replaces this with the preference value. The play button and the Play context item
   * pass it to playTrack, while the Stream item always passes STREAM.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Null until onStart, onNewIntent or the player connection supplies one. When the service holds
   * the same playlist, its instance replaces this one so both see the same current index.
   */
  private Playlist playlist;
  /**
   * Valid only between onServiceConnected and onStop or a disconnect, so every use checks for null
   * first.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection and cleared in onStop, so every caller must handle null.
   */
  private AudioCacheService audioCacheService;

  /**
   * -1 means no track is shown. It is saved under "Track" so that onStart can show the same track
   * after recreation.
   */
  private int trackIndex = -1;
  /**
   * True only after a successful player connection. startAndBindService uses it to choose between
   * binding and just refreshing the seek bar.
   */
  private boolean serviceConnected;
  private boolean cacheServiceBound;
  /**
   * The pending flags are set when bindService is called and cleared in onStop, so onStart does
   * not bind twice before the connection callback arrives.
   */
  private boolean playerBindPending;
  private boolean cacheBindPending;
  /**
   * When true the share item is forced onto the toolbar; when false it is removed from the menu.
   */
  private boolean showShareItem = true;
  /**
   * Runs the delayed status restore that follows a deletion in the cache receiver.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Gates the download items in the context menu and the download, cancel and delete items in
   * onPrepareOptionsMenu.
   */
  private static boolean downloadFeatureEnabled = true;

  /**
   * Each receiver is non-null only while registered. onStop unregisters it and nulls the field, so
   * onStart registers a fresh one.
   */
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private FileDownloaderReceiver downloadReceiver;

  /**
   * updateControlButtons switches which of these two listeners handles clicks on the buttons
   * container.
   */
  private Podcast11062_Episode.PlayClickListener playClickListener = new Podcast11062_Episode.PlayClickListener();
  private Podcast11062_Episode.PauseClickListener pauseClickListener = new Podcast11062_Episode.PauseClickListener();

  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  private int toolbarColor;
  /**
   * Tint for the play and pause icons and the header texts, used until applyToolbarColor replaces
   * it with a theme or swatch colour.
   */
  private int toolbarTint = 0xdfffffff;

  /**
   * These items are captured in onCreateOptionsMenu and stay null until then, so the update
   * methods skip them before the menu exists.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * These views are looked up lazily. onStop clears statusText and seekBar so they are found again
   * after the activity restarts.
   */
  private SeekBar seekBar;
  private TextView statusText;
  private ProgressBar downloadProgress;
  private TextView timeCurrentText;
  private TextView timeTotalText;

  /**
   * Looks the seek bar up on first use. Callers check the result and then use the seekBar field
   * directly.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Prefers the cache service's state for the file over the fallback. For example, if the cache
   * reports DOWNLOADED and the fallback is PLAYING, DOWNLOADED is returned; if the cache reports
   * NONE or is unbound, PLAYING is returned.
   */
  private CacheItem.CacheState getCacheState(String file, CacheItem.CacheState state) {
    CacheItem.CacheState cacheState = audioCacheService != null ?
        audioCacheService.getStatus(file) :
        CacheItem.CacheState.NONE;

    if (cacheState != CacheItem.CacheState.NONE) {
      state = cacheState;
    }

    return state;
  }

  /**
   * A swatch colour of -1 leaves the control and header backgrounds as they are. The text colour
   * is always passed on to tint the icons and texts.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
      if (toolbarColor != -1) {
          this.toolbarColor = toolbarColor;
          LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
          if (musicControls != null) {
              musicControls.setBackgroundColor(toolbarColor);
          }

          LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
          if (episodeHeader != null) {
              episodeHeader.setBackgroundColor(toolbarColor);
          }
      }

      applyToolbarColor(toolbarTextColor);
  }

  /**
   * The parameter shadows the field and only sets toolbarTint, which then goes to the play and
   * pause icons and the five header texts.
   */
  private void applyToolbarColor(int toolbarColor) {
    // -1 means no colour was given, so the text colour of the toolbar theme attribute is used. If
    // that attribute resolves to 0, toolbarTint keeps its previous value.
    if (toolbarColor == -1) {
      int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
        toolbarTint = toolbarColor;
      }
    } else {
      toolbarTint = toolbarColor;
    }
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null) {
      // SRC_IN draws the tint only where the icon has pixels, so the icon keeps its shape in the
      // new colour.
      v.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    TextView t = (TextView) findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(toolbarTint);
    }

    t = (TextView) findViewById(R.id.status_text);
    if (t != null) {
      t.setTextColor(toolbarTint);
    }

    t = (TextView) findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(toolbarTint);
    }

    t = (TextView) findViewById(R.id.track_text);
    if (t != null) {
      t.setTextColor(toolbarTint);
    }

    t = (TextView) findViewById(R.id.date_text);
    if (t != null) {
      t.setTextColor(toolbarTint);
    }
  }

  /**
   * startService delivers the PLAY intent every time. Binding happens only when not yet connected;
   * when already connected the seek bar is refreshed at once, otherwise onServiceConnected does
   * it.
   */
  private void startAndBindService(Intent audioIntent) {
    startService(audioIntent);
    if (!serviceConnected) {
      playerBindPending = true;
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }

  /**
   * Skips an id that is already in the menu, so a repeated build never shows an entry twice.
   */
  private static void addMenuItem(ContextMenu menu, int menuId, int menuString) {
    if (menu.findItem(menuId) == null) {
      menu.add(0, menuId, 0, menuString);
    }
  }

  /**
   * The status view is looked up on first use, because onStop clears the cached reference.
   */
  private void setStatusState(CacheItem.CacheState state) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
        // no need to explicitly inform about this, put away the status text
        statusText.setText("");
      } else {
        statusText.setText(state.getLabel(this));
      }
    }
  }

  /**
   * Hides the bar once the download is complete. For example, progress 500 with max 1000 stays
   * visible, while 1000 of 1000 is GONE.
   */
  private void setDownloadProgress(int progress, int max) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Shows exactly one of play or pause, so a playing track shows pause and anything else shows
   * play.
   */
  private void updateControlButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      // A click anywhere on the buttons container pauses while playing and plays otherwise.
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache is unbound or the file is already queued, downloading, downloaded or
   * playing. Any other state, such as NONE, CANCELLED or ERROR, allows a new download.
   */
  private boolean isDownloadable(String file) {
    if (audioCacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = audioCacheService.getStatus(file);
      return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
          state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }
  }

  /**
   * When the playlist has no item at the index, nothing changes and trackIndex keeps its old
   * value. Otherwise it fills the header, updates the status from the cache, sets the seek bar,
   * refreshes the menus and then syncs with the player.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      // get the audio item for the resource at the current index
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        this.trackIndex = trackIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String mDate = "";
        // A parsed date is shown relative to now with a one-minute resolution (60000 ms), for
        // example an abbreviated "2 hours ago". A date that cannot be parsed is shown as its raw
        // text.
        if (audioItem.date != null && audioItem.date.length() > 0) {
          Date pubDate = DateParser.parse(audioItem.date);
          Date today = new Date();
          if (pubDate != null) {
            mDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                today.getTime(), 60000,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            mDate = audioItem.date;
          }
        }
        String mArtist = "";

        TextView t = (TextView) findViewById(R.id.title_text);
        if (t != null) {
          t.setText(title);
        }

        String currentTrack = "";
        t = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          // The position is 1-based: index 2 in a ten-item playlist passes 3 and 10 to x_of_y.
          currentTrack = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
          if (t != null) {
            t.setText(currentTrack);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        t = (TextView) findViewById(R.id.date_text);
        if (mDate != null && mDate.length() > 0) {
          if (t != null) {
            t.setText(mDate);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        t = (TextView) findViewById(R.id.description_text);
        if (t != null) {
          // A null description falls back to the no_description string; an empty one is shown
          // empty.
          t.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        t = (TextView) findViewById(R.id.artist_text);
        // mArtist stays empty in this method, so this takes the else branch and hides the artist
        // heading, line and text.
        if (mArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (t != null) {
            t.setText("");
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        // The cache status is set first so that syncWithService, called later, can overwrite it
        // with the live playback state.
        updateCacheStatus(audioItem.uri);
        // The progress bar stays up only during a download; a PROGRESS broadcast from the
        // downloader shows it again.
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        // The item's duration is in seconds while the seek bar works in milliseconds, so 90
        // seconds gives a max of 90000. A duration of 0 or less leaves the max from before.
        if (audioItem.duration > 0) {
            // set the maximum value
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
              seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Puts the stored cache position on the seek bar. When this track is playing,
        // setupSeekBar, reached through syncWithService, then replaces it with the live position.
        restoreSeekProgress(audioItem.uri);

        updateGotoTrackItem();
        updateMenuItems();

        // check the status of the track on the service
        syncWithService();

        getActivityTitleForAnalytics();
        // The category label comes from categoryId, which onCreate resolves.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
      }
    }
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whichever track it
   * is on.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = audioCacheService.getStatus(file);
      return state == CacheItem.CacheState.DOWNLOADING;
    }
  }

  /**
   * Compares only the playlist's current index with the shown track, so it does not need the
   * service.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Used for the cancel items, which can stop a download that has not started yet.
   */
  private boolean isQueuedOrDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = audioCacheService.getStatus(file);
      return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }
  }

  /**
   * True when the service has this playlist loaded on the shown track, whether it is playing,
   * paused or stopped.
   */
  private boolean isPlayingCurrentTrack() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.trackIndex == trackIndex;
  }

  /**
   * Null or empty names never match, so the empty string from getCurrentFileUri cannot match an
   * empty broadcast value.
   */
  private boolean isCurrentFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
  }

  /**
   * Unlike getCacheState, this has no fallback and reports NONE when the cache is unbound.
   */
  private CacheItem.CacheState getCacheStatus(String file) {
    return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
  }

  /**
   * Local and asset items go straight to PLAY. A remote, non-live item plays its cached copy if
   * there is one, streams in STREAM mode, and otherwise starts a download. A live stream, or an
   * item that is neither local, asset nor remote, starts nothing here.
   */
  private void playTrack(PlayerType playerType) {
    // An invalid index, or no playlist, leaves playback untouched.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // Hands this playlist to the service before the intent, so the TRACK_INDEX extra refers to
        // it. Player type 2 is the value the state receiver treats as this screen's.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (!item.isLocal() && !item.isAsset()) {
          if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
              // Cached files take priority over the requested mode, so even STREAM plays the local
              // copy.
              if (audioCacheService.isCached(item.uri)) {
                // already cached, play the local copy
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar's position, and the same value is stored in
                // the cache so showTrack and setupSeekBar can restore it later.
                int startPosition = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", startPosition);
                audioCacheService.setProgress(item.uri, startPosition);
                // Shows STREAMING if the service is already streaming this file, otherwise
                // PLAYING.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBindService(intent);
                return;
              }

              // STREAM mode plays the remote URI without downloading it first.
              if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int startPosition = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", startPosition);
                audioCacheService.setProgress(item.uri, startPosition);
                // The mirror image of the cached case: PLAYING if the service is already playing
                // this file locally, otherwise STREAMING.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBindService(intent);
                return;
              }

              // download first, playback starts once the file is in the cache
              if (isDownloadable(item.uri)) {
                // A remote item with an empty URI, or a file that isDownloadable rejects, falls
                // through without any message.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                  if (StorageUtils.isStorageAvailable()) {
                    // The seek position is stored first, so playback that begins after the
                    // download resumes from it.
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // If downloadFile returns false, a toast reports that the download could not
                    // start. The method returns either way, so the storage toast below is never
                    // shown as well.
                    if (!audioCacheService.downloadFile(uri, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download,
                          Toast.LENGTH_LONG).show();
                    }
                    return;
                  }
                  // Reached only when external storage is unavailable.
                  Toast.makeText(this, R.string.error_external_storage_not_available,
                      Toast.LENGTH_LONG).show();
                }
              }
            } else {
              // A remote item cannot be played, streamed or downloaded without the cache service,
              // so only a toast is shown.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          // Local and asset items need no cache. The cache only records the start position, and
          // only when it is bound.
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
          int startPosition = getSeekPosition();
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", startPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, startPosition);
          }
          setStatusState(CacheItem.CacheState.PLAYING);
          startAndBindService(intent);
        }
      }
    }
  }

  /**
   * Does nothing unless the service has this playlist on the shown track, so a pause never stops a
   * different episode.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.trackIndex == trackIndex) {
      if (audioCacheService != null) {
        // The file is marked PAUSED in the cache before the PAUSE intent is sent.
        audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
      }
      startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Returns 0 when there is no seek bar, so playback then starts from the beginning.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. Receivers compare
   * broadcast URIs against this value.
   */
  private String getCurrentFileUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  /**
   * Leaves the status text alone while the cache service is unbound.
   */
  private void updateCacheStatus(String filename) {
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(filename);
      setStatusState(status);
    }
  }

  /**
   * Only positive stored positions are applied; 0 or no entry leaves the seek bar and time text as
   * they are.
   */
  private void restoreSeekProgress(String filename) {
    if (audioCacheService != null) {
      int position = audioCacheService.getProgress(filename);
      if (position > 0 && getSeekBar() != null) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatMillis(position));
      }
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
   * The item shows only when the service is bound, a track is shown, the playlist is active and
   * the playlist's current track differs from the shown one. The menu is invalidated only on a
   * change.
   */
  private void updateGotoTrackItem() {
    if (gotoCurrentItem != null) {
      boolean visible = gotoCurrentItem.isVisible();
      boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
          isPlaylistActive() && !isCurrentTrack();
      if (visible != shouldBeVisible) {
        gotoCurrentItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (timeTotalText == null) {
      timeTotalText = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(text);
    }
  }

  /**
   * Recomputes the visibility of download, cancel and delete, and invalidates the menu once if any
   * of them changed.
   */
  private void updateMenuItems() {
    if (audioCacheService != null && playlist != null) {
      boolean optionsChanged = false;
      String file = getCurrentFileUri();
      AudioItem item = playlist.getItem(trackIndex);
      // A remote item with no cached copy; isDownloadable(file) then also excludes queued,
      // downloading, downloaded and playing states.
      boolean isDownloadable = item != null && item.isRemote() &&
          !audioCacheService.isCached(file);

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldBeVisible = isDownloadable && isDownloadable(file);
        if (visible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          optionsChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel shows here only while the state is DOWNLOADING.
        boolean shouldBeVisible = isDownloadable && isDownloading(file);
        if (visible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          optionsChanged = true;
        }
      }

      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        // Delete is offered only for remote items that have a cached copy.
        boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
        if (visible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          optionsChanged = true;
        }
      }

      if (optionsChanged) {
        supportInvalidateOptionsMenu();
      }
    } else {
      // Without the cache service or a playlist nothing can be downloaded or deleted, so all three
      // items are hidden.
      boolean optionsChanged = false;
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        optionsChanged = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        optionsChanged = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        optionsChanged = true;
      }

      if (optionsChanged) {
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(text);
    }
  }

  /**
   * Maps the service's current playback state onto the controls, time text and status line, in the
   * same way as the STATE_CHANGED broadcast. It does nothing while the player is unbound.
   */
  private void syncWithService() {
    if (audioService != null) {
      updateControlButtons(audioService.isPlaying());

      AudioService.PlaybackState current = audioService.getPlaybackState();
      if (current == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        startTimeBlink();
        // During playback the cache state, such as STREAMING or DOWNLOADED, takes precedence over
        // a plain PLAYING.
        setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
      } else if (current == AudioService.PlaybackState.Paused) {
        stopTimeBlink();
        setStatusState(CacheItem.CacheState.PAUSED);
      } else if (current == AudioService.PlaybackState.Stopped) {
        // A stopped player puts the seek bar and time back at 0:00.
        resetProgress();
        startTimeBlink();
        setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
      } else if (current == AudioService.PlaybackState.Preparing) {
        startTimeBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isRemote() &&
              !(audioCacheService != null && audioCacheService.isCached(item.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Looks the seek bar up directly instead of through getSeekBar, with the same effect.
   */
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
   * Plays with the preferred mode from playerType, then logs a Play event.
   */
  final class PlayClickListener implements View.OnClickListener {
    PlayClickListener() {
    }

    @Override
    public void onClick(View v) {
      playTrack(playerType);
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11062");
    }
  }

  /**
   * Pauses only when the service holds the shown track; see pausePlayback.
   */
  final class PauseClickListener implements View.OnClickListener {
    PauseClickListener() {
    }

    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Reconciles this screen's playlist with the service's once bound, so both work on the same
   * playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // If the binder's reference yields null, the method returns early and serviceConnected stays
      // false.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      if (audioService == null) {
        return;
      }

      serviceConnected = true;

      // setup the seek bar
      setupSeekBar();

      if (playlist != null) {
        // get the service's current playlist, just in case something really weird crops up
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          // Adopting the service's instance keeps the current index shared between the screen and
          // the player.
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
          } else {
            // While the service is preparing, playing or paused on another playlist, that playlist
            // is left in place.
            if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
              // should be the same playlist _really_, but if not,
              // need to be okay with playing the service's playlist
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        } else {
          // An empty or missing service playlist is replaced with this screen's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Invalidating makes onPrepareOptionsMenu work out the go-to-current item again with the
        // service now bound.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // If the shown track is the paused current item, the time text starts blinking
          // (stopTimeBlink starts the blinker).
          if (playlist.getCurrentIndex() == trackIndex &&
              audioService.playbackState == AudioService.PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
              stopTimeBlink();
            }
          }
        }
      } else {
        // With no playlist of its own yet, the screen adopts the service's playlist only when its
        // player type is 2 and its class name matches or contains the playlist's class name
        // fragment.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String name = getClass().getName();
            if (name.equals(currentPlaylist.className) || name.contains(currentPlaylist.classNameFragment)) {
              playlist = currentPlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clearing the reference makes every later method treat the player as unbound until the next
      // bind.
      serviceConnected = false;
      audioService = null;
    }
  };

  // toggles the current time text while the timer runs
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Does nothing until timeCurrentText has been looked up, which happens in
      // setCurrentTimeText.
      if (timeCurrentText != null) {
        if (timeBlinkVisible) {
          timeCurrentText.setVisibility(View.VISIBLE);
        } else {
          timeCurrentText.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Starts the blinker, so the time text flashes while playback is paused.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Stops the blinker and forces the time text visible. If timeCurrentText has not been looked up
   * yet, the blinker is not stopped.
   */
  private void startTimeBlink() {
    if (timeBlinker != null && timeCurrentText != null) {
      timeBlinker.stop();
      // UI reset
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the view up again on every call because onStop clears it. If there is no seek bar or no
   * player, nothing happens.
   */
  private void setupSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      // The live player position is used only when the service is prepared on this playlist and on
      // the shown track.
      boolean isCurrentTrackLoaded = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
          audioService.trackIndex == trackIndex;
      if (audioService.isPrepared() && isCurrentTrackLoaded) {
        // The max comes from the service in milliseconds, the same unit as getPosition and
        // formatMillis.
        seekBar.setMax(audioService.getDuration());
        int startPosition = audioService.getPosition();
        if (startPosition > 0) {
          seekBar.setProgress(startPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(startPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(TimeFormatter.formatMillis(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // still playing/buffering, set the current position
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        // Otherwise the stored cache position is shown. With no cache or no item the bar goes to 0
        // and the time text is left unchanged.
        AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioCacheService != null && currentItem != null) {
          int startPosition = audioCacheService.getProgress(currentItem.uri);
          if (startPosition > 0) {
            seekBar.setProgress(startPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(startPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }

      // A new listener replaces the previous one each time this method runs.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags count; programmatic setProgress calls report fromUser as false and are
          // ignored.
          if (fromUser && audioService != null) {
            // the user moved the seek bar
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
              // The player seeks only if it holds the shown track, so dragging on another episode
              // never moves what is playing.
              audioService.seekTo(progress);
            }

            setCurrentTimeText(TimeFormatter.formatMillis(progress));

            if (audioCacheService != null) {
              // The drag is stored even while stopped, so the next playTrack starts from it
              // through getSeekPosition.
              audioCacheService.setProgress(getCurrentFileUri(), progress);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // Play/pause reflects playing only when the playing track is the shown one.
      updateControlButtons(audioService.isPlaying() && isCurrentTrackLoaded);
    }
  }

  /**
   * Polls the player once a second while playing. When paused it updates once and stops
   * rescheduling, and it stops when the seek bar or the service is gone after onStop. setupSeekBar
   * restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        // Stopped or preparing players leave the seek bar untouched.
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isPlayingCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              audioService.trackIndex == trackIndex;
          if (isPlayingCurrent) {
            int startPosition = audioService.getPosition();
            if (startPosition > 0) {
              seekBar.setProgress(startPosition);
              setCurrentTimeText(TimeFormatter.formatMillis(startPosition));
            } else {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }

          if (audioService.isPlaying()) {
            // still playing/buffering, set the next position
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Binds the cache, loads the shared and per-podcast cache files, and then refreshes the status,
   * seek position and menus for the shown track.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      // Marked bound even if the reference is null, so onStop still unbinds it.
      cacheServiceBound = true;

      if (audioCacheService != null) {
        // The shared cache file is selected first and the podcast's own file is merged into it.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast11062_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            boolean isTrackPlaying = audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
            // The stored position is restored only when this track is not loaded in the player,
            // whose live position takes precedence.
            if (!isTrackPlaying) {
              restoreSeekProgress(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Reacts to player broadcasts, but only STATE_CHANGED broadcasts that concern the shown track
   * drive the play controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
        String mState = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
        int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
            "com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
        // Player type 2 is the value this screen sends with every play request.
        boolean isUs = playerType == 2;
        // The broadcast counts only if the shown track is the playlist's current one and the
        // broadcast item is the same as that current item.
        if (isUs && playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameAs(playlist.getCurrentItem())) {
          String file = getCurrentFileUri();
          // we're going to treat this as the current file
          updateControlButtons(AudioService.PlaybackState.valueOf(mState) ==
              AudioService.PlaybackState.Playing);
          if (AudioService.PlaybackState.valueOf(mState) == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            setStatusState(getCacheState(file, CacheItem.CacheState.PLAYING));
          } else if (AudioService.PlaybackState.valueOf(mState) == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setStatusState(CacheItem.CacheState.PAUSED);
          } else if (AudioService.PlaybackState.valueOf(mState) == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            setStatusState(getCacheState(file, CacheItem.CacheState.STOPPED));
          } else if (AudioService.PlaybackState.valueOf(mState) == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemote() &&
                  !(audioCacheService != null && audioCacheService.isCached(item.uri))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // Once playback starts, the go-to-current item is hidden or shown again.
          if (AudioService.PlaybackState.valueOf(mState) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          // A state change for another player or track shows this screen as stopped at 0:00.
          resetProgress();
          updateControlButtons(false);
          startTimeBlink();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

        // Position updates for other files are ignored. A matching one moves the seek bar and is
        // also stored in the cache.
        if (isCurrentFile(file)) {
          int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, position);
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // the episode screen does not show the now playing text
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
        // -1 is the default when the extra is missing. The screen follows the player to the new
        // track only if its playlist is the active one.
        int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
        if (newTrackIndex != trackIndex && isPlaylistActive()) {
          showTrack(newTrackIndex);
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
        // An error is shown only while the player is bound.
        if (audioService != null) {
          setStatusState(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Handles cache events, acting only on those for the shown file, apart from the LOADED check,
   * which looks at the cache file name.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        // Only the two cache files this screen loads trigger a menu refresh.
        if (filename != null &&
            (filename.equals("audio_cache.dat") || filename.equals("Podcast11062_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          // A finished download, or a file already in the cache, hides the progress bar and makes
          // delete available instead of download.
          hideDownloadProgress();
          updateMenuItems();
          setStatusState(CacheItem.CacheState.DOWNLOADED);

          // The player's position, when it plays this track and is not -1, is stored with DOWNLOADED,
          // so the downloaded copy keeps the listening position. Without a playlist no state is
          // written.
          int position = -1;
          if (audioCacheService != null) {
            if (playlist != null) {
              if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
                if (position != -1) {
                  audioCacheService.setProgressAndStatus(file, position, CacheItem.CacheState.DOWNLOADED);
                } else {
                  audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                }
              } else {
                audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
        // Shows a deleted message, then after 4500 ms, or 4.5 seconds, replaces it with the
        // player's state if the player is playing or paused, or the cache state otherwise.
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                // Checks the player first, because a file can still be playing after its cached
                // copy is gone.
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusState(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusState(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                  }
                } else {
                  if (audioCacheService != null) {
                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                  }
                }
                updateMenuItems();
              }
            }, 4500);
          }
          // The toast appears at once, while the status line is restored only after the delay.
          Toast.makeText(Podcast11062_Episode.this,
              context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          // A cancelled download returns the download item to the menu through updateMenuItems.
          setStatusState(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
          // A non-empty error text from the service is shown in full; otherwise the generic ERROR
          // label is used.
          if (error != null && error.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, error));
          } else {
            setStatusState(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
          String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
          if (stateString != null) {
            // valueOf requires the extra to be the exact name of a CacheState constant.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
            setStatusState(state);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Turns downloader progress, cancel and error events for the shown file into status text and the
   * progress bar.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
          String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
          if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
            long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
            // When totalBytes is 0 or below, the size is unknown: only a byte count is shown and
            // the progress bar is left unchanged. Both byte counts go through toKilobytes
            // because ProgressBar takes ints.
            if (totalBytes > 0) {
              String progressMessage = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                  context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(progressMessage);
              setDownloadProgress(TimeFormatter.toKilobytes(progressBytes),
                  TimeFormatter.toKilobytes(totalBytes));
            } else {
              String progressMessage = TimeFormatter.formatByteProgress(context, progressBytes,
                  context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(progressMessage);
            }
            // Menus are refreshed on every progress event, so the cancel item appears as soon as
            // the state changes.
            updateMenuItems();
          }
        } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
          String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
          if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
            setStatusState(CacheItem.CacheState.CANCELLED);
            // Cancel and error both hide the progress bar, since no further progress events
            // follow.
            hideDownloadProgress();
            updateMenuItems();
          }
        } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
          String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
          if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
            String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, error));
            } else {
              setStatusState(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
  }

  @Override
  protected boolean isParentReachable() {
    // Parent reachability is delegated to the shared static checker, with "material" as its
    // argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names are read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    // Returning true marks this activity as a detail screen.
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Inflates the control bar, wires play and pause with long-press context menus, and resolves
   * categoryId. Playlist and services are connected later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast11062_activity_title);

    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated layout keeps the id from its own root view.
      controlStub.setInflatedId(View.NO_ID);
      View inflated = controlStub.inflate();
      if (inflated == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // A long press on play, pause or the buttons container opens the menu built by
      // onCreateContextMenu.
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

    if (categoryId == -1) {
      categoryId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11062");
    }

    // Restores the shown index so that onStart can show the same track after recreation.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // need to pull the playlist
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        // This local shadows the field; showTrack sets the field when the index is valid.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast11062_PlaylistManager.getCurrentPlaylist();

        showTrack(trackIndex);
      }
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 selects the toolbar theme's text colour as the tint.
    applyToolbarColor(-1);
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
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The index is saved under "Track", the key that onCreate reads back.
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Loads the playlist and shows a track, then binds both services and registers the three
   * receivers. It ends by refreshing the seek bar.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      // A playlist supplied earlier, for example by onNewIntent, is kept.
      playlist = Podcast11062_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // A saved index wins over the intent's TRACK_INDEX extra, which is read only while no track
      // is shown.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    // Read on every start, so a change made on the preferences screen takes effect when the user
    // returns.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // connect to the player service as well
    if (!serviceConnected && !playerBindPending) {
      // The player is only bound here, with a START intent; PLAY intents are sent later through
      // startAndBindService.
      playerBindPending = true;
      Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null,
            getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheBindPending) {
      cacheBindPending = true;

      Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after this screen
      // unbinds in onStop.
      this.startService(intent);
      this.bindService(intent, cacheConnection,
          Context.BIND_AUTO_CREATE |
              Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast11062_cache.dat");
    }

    // register any broadcast receivers
    if (audioReceiver == null) {
      IntentFilter audioFilter = new
          IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
      // An intent filter matches only if it contains every category of the intent, so DEFAULT lets
      // broadcasts tagged with DEFAULT match.
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (downloadReceiver == null) {
      IntentFilter downloadFilter = new
          IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new
          IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }

    // This only takes effect if the player is already bound; otherwise onServiceConnected calls
    // it.
    setupSeekBar();
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the cache, unbinds both services, unregisters the receivers and drops the cached views.
   * onStart reverses each of these steps.
   */
  @Override
  public void onStop() {
    super.onStop();

    // The save request comes before audioCacheService is set to null, so the bound instance is
    // still passed in.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (serviceConnected) {
      unbindService(audioConnection);
      serviceConnected = false;
      // Clearing the pending flags lets the next onStart bind again.
      playerBindPending = false;
      audioService = null;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindPending = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cleared so the next lookups find views from the current layout.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Replaces the stored intent, takes the manager's current playlist if one exists, and shows the
   * requested track when TRACK_INDEX is given.
   */
  @Override
  public void onNewIntent(Intent newIntent) {
    if (newIntent != null) {
      setIntent(newIntent);
      // got a new intent, show the track it asks for
      Playlist newPlaylist = Podcast11062_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1) {
        showTrack(newTrackIndex);
      }
    }
  }

  /**
   * Builds long-press actions for the shown track from its cache and playback state. Without the
   * cache service or a playlist, only the header title is set.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // Remote items without a cached copy get the download and stream options; anything else gets
      // play, pause and stop.
      boolean isDownloadable = item != null && item.isRemote() &&
          !audioCacheService.isCached(getCurrentFileUri());
      if (isDownloadable) {
        // Download options also need the feature flag and a state that isDownloadable allows.
        if (downloadFeatureEnabled && isDownloadable(getCurrentFileUri())) {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
              R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_DOWNLOAD,
              R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUri())) {
          addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
              R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheState state = getCacheStatus(getCurrentFileUri());
        // Streaming is offered only when the file is not already streaming, downloading,
        // downloaded, playing or paused.
        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING &&
            state != CacheItem.CacheState.PAUSED) {
          addMenuItem(menu, MENU_START_STREAM,
              R.string.audio_context_menu_stream);
        }

        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_PAUSE,
              R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_STOP,
              R.string.audio_context_menu_stop);
        }
      } else {
        // isPlayingCurrentTrack is false with no service, so the check short-circuits and Play is
        // always added here.
        if (audioService == null) {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_START_PLAY,
                R.string.audio_context_menu_play);
          }
        } else {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_START_PLAY,
                R.string.audio_context_menu_play);
          }

          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE,
                R.string.audio_context_menu_pause);
          }

          if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
              audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP,
                R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind needs a seek bar that is past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_REWIND,
            R.string.audio_context_menu_rewind);
      }

      // Delete is offered whenever the shown file is cached, whatever kind of item it is.
      if (audioCacheService.isCached(getCurrentFileUri())) {
        addMenuItem(menu, MENU_DELETE,
            R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * These ids identify the context menu entries that onContextItemSelected handles.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_START_STREAM = 14;
  private static final int MENU_START_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Each handled id returns true; unknown ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem mItem = playlist.getItem(trackIndex);
          if (mItem != null) {
            // A fresh request code from RequestCodes.next() is used for the pending intent that
            // plays the track after its download.
            int requestCode = RequestCodes.next();
            PendingIntent PlayIntent = Podcast11062.createPlayPendingIntent(
                Podcast11062_Episode.this, playlist, trackIndex, mItem.title, requestCode);
            if (audioCacheService != null) {
              // When unbound, the same request goes to the cache service as a DOWNLOAD intent with
              // the autoplay extras.
              audioCacheService.downloadFile(getCurrentFileUri(), false,
                  true, PlayIntent);
            } else {
              Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
              intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", PlayIntent);

              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11062");
          }
        }
        return true;
      }

      case MENU_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFileUri(), false);
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

          startService(intent);
        }
        return true;
      }

      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          // While the cache is unbound, cancel does nothing.
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      }

      case MENU_START_STREAM:
        // Forces streaming whatever the preferred mode is.
        playTrack(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11062");
        return true;

      case MENU_START_PLAY:
        playTrack(playerType);
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11062");
        return true;

      case MENU_PAUSE:
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        return true;

      case MENU_STOP: {
        // STOP is sent only while the service holds this playlist.
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }

      case MENU_DELETE: {
        if (audioCacheService != null) {
          // Deletion is confirmed later by the DELETED broadcast, which updates the status text
          // and menus.
          audioCacheService.deleteFile(getCurrentFileUri());
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;
      }

      case MENU_REWIND: {
        // Rewinds the service and stores 0 for the playlist's current item. The seek bar moves
        // only if that item is the shown track.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Captures the download, cancel, delete and go-to items so the update methods can toggle them,
   * and puts share on the toolbar or removes it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);

    cancelDownloadItem = menu.findItem(R.id.cancel_download);

    deleteItem = menu.findItem(R.id.delete);

    if (showShareItem) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The superclass variant receives the inflater and the extra true flag.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Go-to-current shows only when the service holds this playlist and its current index is set
    // and differs from the shown track.
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        gotoCurrentItem.setVisible(active && currentTrackIndex != -1 &&
            currentTrackIndex != trackIndex);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }

    // Here cancel shows for queued as well as downloading files, and the feature flag gates all
    // three items.
    if (downloadFeatureEnabled && audioCacheService != null && playlist != null) {
      String file = getCurrentFileUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = item != null && item.isRemote() &&
          !audioCacheService.isCached(file);
      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadable && isDownloadable(file));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track: {
        // Shows the playlist's current track, or a toast when there is no current track or no
        // playlist.
        String errorMessage;
        if (playlist != null) {
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            showTrack(currentTrackIndex);
            return true;
          } else {
            errorMessage = getString(R.string.no_current_track);
          }
        } else {
          errorMessage = getString(R.string.error_no_playlist);
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        return true;
      }

      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFileUri(), false);
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }

      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      }

      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentFileUri());
        } else {
          Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;
      }

      case R.id.preferences: {
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        return true;
      }

      // Builds the shared text from the title, optional artist, album and date, and the URI. For
      // example, title "Ep 5" with artist "A", no album and a date that parses gives "Ep 5 (A,
      // date) uri". A date that cannot be parsed is left out.
      case R.id.share: {
        String shareText = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String pubDate = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasPubDate = pubDate != null && pubDate.length() > 0;
            if (hasArtist || hasAlbum || hasPubDate) {
              itemTitle += " (";
              if (hasArtist) {
                itemTitle += artist;
                if (hasAlbum) {
                  itemTitle += ", " + album;
                }

                if (hasPubDate) {
                  Date d = DateParser.parse(pubDate);
                  if (d != null) {
                    itemTitle += ", " + DateUtils.formatDateTime(this,
                        d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasAlbum) {
                itemTitle += album;
                if (hasPubDate) {
                  Date d = DateParser.parse(pubDate);
                  if (d != null) {
                    itemTitle += ", " + DateUtils.formatDateTime(this,
                        d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasPubDate) {
                Date d = DateParser.parse(pubDate);
                if (d != null) {
                  itemTitle += DateUtils.formatDateTime(this,
                      d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              itemTitle += ")";
            }
            shareText = itemTitle + " " + item.uri;
          }
          // Inside a playlist the share text replaces the activity title, even when no item was
          // found.
          title = shareText;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The assembled text is placed into the listening_to string before it is sent.
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
            getString(R.string.listening_to, title));
        startActivity(intent);
        return true;
      }

      case R.id.stop: {
        // Like the context menu Stop, this acts only while the service holds this playlist.
        if (isPlaylistActive()) {
          Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      }

      case R.id.rewind: {
        // Same steps as the context menu Rewind.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        return true;
      }
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onBackPressed() {
    // The activity is finished before the superclass handles the back press.
    finish();
    super.onBackPressed();
  }
}
