/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, delete and share
 * it, keeping the on-screen controls in step with two bound services: AudioService, which plays
 * the audio, and AudioCacheService, which keeps downloaded files along with a status and a saved
 * position for each file. The shared state is trackIndex, the shown item's index in playlist;
 * getCurrentFile turns it into the uri that every receiver, menu and helper compares against.
 * onCreate builds the views and the LocalBroadcastManager. onStart finds the playlist, loads the
 * track, binds both services and registers three local receivers (audio, cache and file
 * downloader), and onStop saves the cache, unbinds and unregisters, so each start sets them up
 * again. User actions go through playWithMode or pausePlayback into intents for AudioService, and
 * the broadcasts that come back update the status text, seek bar, blinking time and menu items.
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

public class Podcast11049_Episode extends AndromoActivity
{
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable is its only
    * user here.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Starts as STREAM and is replaced in onStart by the preference default. It is what the play
    * button and the context "play" entry pass to playWithMode; the context "stream" entry passes
    * STREAM explicitly.
    */
   private PlayerType        playerMode    = PlayerType.STREAM;
   /**
    * Stays -1 until onCreate looks up the activity index. loadTrack then uses it to build the
    * analytics key for each shown track.
    */
   int   podcastId  = -1;

   /**
    * Static and true here; it gates the download, cancel and delete options items in
    * onPrepareOptionsMenu and the two download entries of the context menu.
    */
   private static boolean downloadsEnabled = true;

   /**
    * Audio cache service and related variables
    */
   private AudioCacheService cacheService;
   /**
    * Created and registered in onStart, unregistered and set back to null in onStop, so a null
    * value means "not registered".
    */
   private AudioCacheServiceReceiver cacheServiceReceiver;
   /**
    * cacheBound is set in the connection callback, while cacheBindPending is set as soon as
    * bindService is called. Together they stop onStart from binding a second time while a
    * connection is still on its way. onStop clears both.
    */
   private boolean           cacheBound;
   /**
    * Set before bindService and cleared only in onStop, so a bind that never connects is not
    * retried until the next stop and start.
    */
   private boolean           cacheBindPending;
   /**
    * Used only to post the delayed status refresh after a cached file is deleted.
    */
   private final Handler     handler       = new Handler();

   /**
    * File downloader service and related variables
    */
   private FileDownloaderReceiver fileDownloaderReceiver;

   /**
    * Audio service and related variables
    */
   private AudioService       audioService;
   /**
    * Registered for the audio service's state, position, track and error broadcasts in onStart.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Obtained in onCreate; onStart and onStop use it to register and unregister all three
    * receivers, so it must exist before the first onStart.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * True only after onServiceConnected receives a non-null service; it decides whether
    * startAndBindAudio binds again or just refreshes the seek bar.
    */
   private boolean audioConnected;

   /**
    * Audio-related variables
    */
   private Playlist playlist;
   /**
    * -1 means no track is shown yet; in that state getCurrentFile returns "" and no broadcast's
    * file can match it.
    */
   private int      trackIndex    = -1;
   /**
    * Flipped on each tick of blinkController, so the elapsed-time text alternates between visible
    * and invisible.
    */
   private boolean  blinkOn;
   /**
    * Set from the toolbar swatch and used as the background of the controls and header.
    */
   private int      toolbarColor;
   private int      tintColor     = -536870913;
   /**
    * True here, so onCreateOptionsMenu keeps the share action and pins it to the toolbar.
    */
   private boolean  showShareItem = true;

   /**
    * User interface views and related variables
    */
   private MenuItem gotoTrackItem;
   /**
    * The menu item fields are null until onCreateOptionsMenu runs, which is why every user checks
    * them for null first.
    */
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View       controlsView;
   private SeekBar    seekBar;
   private TextView   currentTimeView;
   private TextView   totalTimeView;
   private TextView   statusView;
   /**
    * Looked up lazily on the first progress broadcast or hide request, then reused.
    */
   private ProgressBar       downloadProgress;

   /**
    * Set before each audio bindService and cleared in onStop, so onStart and startAndBindAudio do
    * not start a second bind while one is pending.
    */
   private boolean audioBindPending;

   /**
    * Looks the view up lazily and caches it in the field. onStop clears the field, so the first
    * call after a restart looks it up again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * Asks the cache for the file's state and uses it unless it is NONE, which also stands in when
    * no cache service is bound. Example: a file the cache reports as DOWNLOADED shows DOWNLOADED
    * even while it plays, whereas a file it does not know shows the given default, such as
    * PLAYING.
    */
   private CacheItem.CacheState resolveCacheState(String path,
                                          CacheItem.CacheState serviceDefault) {
      CacheItem.CacheState state =
            cacheService != null ? cacheService.getStatus(path) : CacheItem.CacheState.NONE;
      return state != CacheItem.CacheState.NONE ? state : serviceDefault;
   }

   /**
    * -1 means "take the color from the theme". It reads the toolbar theme attribute and uses that
    * theme's text color. If the attribute is missing (id 0), tintColor keeps its earlier value.
    * The chosen color is then applied to the play and pause icons and to all five text views, each
    * skipped if absent.
    */
   private void applyTint(int color) {
      if (color == -1) {
         int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (colorAttr != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorAttr));
            tintColor = color;
         }
      } else {
         tintColor = color;
      }
      ImageView imageView;
      imageView = (ImageView) findViewById(R.id.play); if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause); if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      TextView tv;
      tv = (TextView) findViewById(R.id.time_current); if (tv != null) tv.setTextColor(tintColor);
      tv = (TextView) findViewById(R.id.status_text); if (tv != null) tv.setTextColor(tintColor);
      tv = (TextView) findViewById(R.id.time_total); if (tv != null) tv.setTextColor(tintColor);
      tv = (TextView) findViewById(R.id.track_text); if (tv != null) tv.setTextColor(tintColor);
      tv = (TextView) findViewById(R.id.date_text); if (tv != null) tv.setTextColor(tintColor);
   }

   /**
    * The service is always started so it keeps running past any unbind. Binding happens only when
    * no connection exists yet. If one does exist, onServiceConnected will not fire again, so the
    * seek bar is refreshed here instead.
    */
   private void startAndBindAudio(Intent startIntent) {
      startService(startIntent);
      if (!audioConnected) {
         audioBindPending = true;
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         updateSeekBar();
      }
   }

   /**
    * Adds the entry only if the id is not already in the menu, so building the menu more than once
    * never produces duplicates.
    */
   private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
      if (menu.findItem(itemId) == null) {
         menu.add(Menu.NONE, itemId, 0, titleRes);
      }
   }

   /**
    * STOPPED and READY clear the text rather than showing a label; every other state shows the
    * label that CacheItem.CacheState supplies for this context.
    */
   private void showCacheStatus(CacheItem.CacheState state) {
      if (statusView == null) {
         statusView = (TextView) findViewById(R.id.status_text);
      }
      if (statusView != null) {
         if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
            statusView.setText("");
         } else {
            statusView.setText(state.getLabel(this));
         }
      }
   }

   /**
    * Handles cache service broadcasts. Each branch first compares the broadcast's file uri with
    * getCurrentFile, so events about other episodes are ignored. On a match, the branch updates
    * the status text, the download bar and the menu items.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
            if (fileName != null) {
               if (fileName.equals("audio_cache.dat") || fileName
                     .equals("Podcast11049_cache.dat")) {
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            // A missing or empty uri is dropped before comparing, so "" from an unloaded screen
            // never matches.
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download and a file that was already cached are handled the same way: the
            // progress bar goes, the menu refreshes and the status becomes DOWNLOADED.
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  hideDownloadProgress();
                  updateMenuItems();
                  showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                  // isCurrentTrackPlaying returns true only when audioService is non-null, so the
                  // getPosition call inside it never runs without a service.
                  if (cacheService != null && playlist != null) {
                     // Unless the service is on this track, the position is -1 and only the status
                     // changes, keeping the stored progress.
                     int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                     if (progress != -1) {
                        cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                     } else {
                        cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED); // don't change progress
                     }
                  }
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  // Shows a "deleted" message first; the real state replaces it after the delay
                  // below.
                  setStatusMessage(context
                          .getString(R.string.status_deleted));
                  // clear status after a delay
                  if (handler != null) {
                     // After 4500 ms the status is rebuilt from live playback: PLAYING or PAUSED
                     // if the service is in that state, otherwise whatever the cache now reports
                     // for the file. The menu refresh runs in every case. The check reads
                     // getCurrentFile at that moment, so if another track was loaded in the
                     // meantime, that track's status is shown.
                     handler.postDelayed(new Runnable()
                     {
                        @Override
                        public void run() {
                           if (audioService != null) {
                              if (audioService.isPlaying()) {
                                 showCacheStatus(CacheItem.CacheState.PLAYING);
                              } else if (audioService.isPaused()) {
                                 showCacheStatus(CacheItem.CacheState.PAUSED);
                              } else {
                                 if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                 }
                              }
                           } else {
                              if (cacheService != null) {
                                 showCacheStatus(cacheService.getStatus(getCurrentFile()));
                              }
                           }
                           updateMenuItems();
                        }
                     }, 4500);
                  }
                  // The toast appears at once, independent of the delayed status refresh.
                  Toast.makeText(Podcast11049_Episode.this,
                          context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  showCacheStatus(CacheItem.CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  // A non-empty error text is shown inside the error_message format; otherwise the
                  // generic ERROR label is used.
                  String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                  if (message != null && message.length() > 0) {
                     setStatusMessage(context.getString(R.string.error_message, message));
                  } else {
                     showCacheStatus(CacheItem.CacheState.ERROR);
                  }
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries its uri in the FILE extra, not FROM_URI. The STATUS extra must
            // be the exact name of a CacheState constant, because Enum.valueOf throws
            // IllegalArgumentException for any other text.
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentFile())) {
                  String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                  if (statusString != null) {
                     CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                     showCacheStatus(status);
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * Handles broadcasts from the playback service. State changes are applied to the controls only
    * when they concern this screen's track; position updates are also written into the cache as
    * the saved progress; a track change makes the screen follow the service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
            // PLAYER_TYPE defaults to 0 when absent. A state change counts as this screen's only
            // when the type is 2, the playlist's current index equals trackIndex, and the
            // broadcast's item is the playlist's current item. Any other state change resets the
            // controls to the play button with zero progress and a blinking time.
            int podcastNum = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
            if (podcastNum == 2 && playlist != null && audioItem != null && playlist
                  .getCurrentIndex() == trackIndex && audioItem.isSameAs(
                  playlist.getCurrentItem())) {
               // The STATE extra must name an AudioService.PlaybackState constant for valueOf to
               // succeed.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);
               // While preparing, "buffering" is shown only for downloadable items that are not
               // cached yet; for any other item the previous status text stays.
               if (playbackState == AudioService.PlaybackState.Preparing) {
                  startBlink();

                  if (playlist != null) {
                     AudioItem item = playlist.getItem(trackIndex);
                     if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.isCached(item.uri)) {
                           setStatusMessage(getString(R.string.buffering));
                        }
                     }
                  }
               } else if (playbackState == AudioService.PlaybackState.Playing) {
                  updateSeekBar();
                  startBlink();
                  // When the cache has its own state for the file, such as DOWNLOADED, that state
                  // wins over the PLAYING default.
                  showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
               } else if (playbackState == AudioService.PlaybackState.Paused) {
                  stopBlink();
                  showCacheStatus(CacheItem.CacheState.PAUSED);
               } else if (playbackState == AudioService.PlaybackState.Stopped) {
                  // A stop clears the bar and time to 0:00 and starts blinking, the same look as a
                  // track that has not started.
                  resetProgress();
                  startBlink();
                  showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
               }

               // Only entering Playing refreshes the go-to-track menu item.
               if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                  updateGotoItem();
               }
            } else {
               resetProgress();
               setPlayPauseVisibility(false);
               startBlink();
            }
         } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED"
               .equals(action)) {
            // Positions are in milliseconds: they are formatted with formatMillis, and the seek
            // bar max is a duration in milliseconds. Each update is also saved in the cache, so
            // restoreProgress can return to it later.
            String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
            if (isCurrentFile(file)) {
               int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatMillis(position));
               }
               if (cacheService != null) {
                  cacheService.setProgress(file, position);
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            // Defaults to -1 when absent. The screen follows the service to the new index only
            // while the service plays this screen's playlist; a broadcast for the already shown
            // index changes nothing.
            int index = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
            if (index != trackIndex && isPlaylistActive()) {
               loadTrack(index);
            }
         } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
            // Shows the ERROR label only while a service is bound; the status is not otherwise
            // filtered by track.
            if (audioService != null) {
               showCacheStatus(CacheItem.CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Handles download progress, cancel and error broadcasts from the downloader for the shown
    * file; it drives the download progress bar and the status text.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (url != null && url.length() > 0) {
               if (url.equals(getCurrentFile())) {
                  // Both counts are bytes and default to 0. A total of 0 or less means the size is
                  // unknown, and only the downloaded amount is shown.
                  long so_far = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                  long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                  if (total > 0) {
                     setStatusMessage(TimeFormatter.formatByteProgress(context, so_far, total,
                             context.getString(R.string.downloading_x_of_y_bytesize)));

                     // Both values pass through the same toKilobytes conversion, so the bar's max
                     // and progress share one unit and their ratio matches the byte ratio. The bar
                     // hides itself once the converted amount reaches the converted total.
                     int dl_mb = TimeFormatter.toKilobytes(so_far);
                     int total_mb = TimeFormatter.toKilobytes(total);

                     if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }

                     if (downloadProgress != null) {
                        downloadProgress.setMax(total_mb);
                        downloadProgress.setProgress(dl_mb);
                        downloadProgress.setVisibility(dl_mb < total_mb ? View.VISIBLE : View.GONE);
                     }
                  } else {
                     setStatusMessage(TimeFormatter.formatByteProgress(context, so_far, context.getString(R.string.downloading_x_bytesize)));
                  }

                  // Refreshed on every progress tick, so the cancel and download items follow the
                  // cache's status while the download runs.
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (url != null && url.length() > 0) {
               if (url.equals(getCurrentFile())) {
                  showCacheStatus(CacheItem.CacheState.CANCELLED);
                  // Cancelling or failing hides the download bar, so a stale partial bar is not
                  // left on screen.
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (url != null && url.length() > 0) {
               if (url.equals(getCurrentFile())) {
                  String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                  if (message != null && message.length() > 0) {
                     setStatusMessage(context.getString(R.string.error_message, message));
                  } else {
                     showCacheStatus(CacheItem.CacheState.ERROR);
                  }
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Rejects null and empty names first, so the "" returned by getCurrentFile with no track loaded
    * is never treated as a match.
    */
   private boolean isCurrentFile(String file) {
      return file != null && file.length() > 0 && file.equals(getCurrentFile());
   }

   /**
    * Does nothing unless playlist is set and holds an item at index; in that case trackIndex stays
    * unchanged as well. trackIndex is assigned before anything else because every helper called
    * below, such as getCurrentFile, reads it to find the file.
    */
   private void loadTrack(int index) {
      if (playlist != null) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            trackIndex = index;

            String title = item.title;
            String description = item.description;

            // A date that DateParser understands becomes a relative span measured against the
            // current time, in minute steps with abbreviated words and month. A date it cannot
            // parse is shown as the raw text. A missing or empty date hides the date view.
            String sDate = "";
            if (item.date != null && item.date.length() > 0) {
               Date date = DateParser.parse(item.date);
               Date now = new Date();
               if (date != null) {
                  sDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  sDate = item.date;
               }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText(title);
            }

            TextView trackView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
               // Passes a 1-based position and the list size to the x_of_y string. Example: index
               // 2 in a 10-item list passes 3 and 10.
               String sTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (trackView != null) {
                  trackView.setText(sTrack);
                  trackView.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackView != null) {
                  trackView.setVisibility(View.GONE);
               }
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (sDate != null && sDate.length() > 0) {
               if (dateView != null) {
                  dateView.setText(sDate);
                  dateView.setVisibility(View.VISIBLE);
               }
            } else {
               if (dateView != null) {
                  dateView.setVisibility(View.GONE);
               }
            }

            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
               // An item with a null description shows the no_description text instead.
               descriptionView.setText(description != null ? description : getString(R.string.no_description));
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            TextView artistView = (TextView) findViewById(R.id.artist_text);
            String sArtist = "";
            if (sArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (artistView != null) {
                  artistView.setText(sArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }

            // Status comes first, then the progress bar is hidden unless this file is downloading,
            // then the saved position is restored after the duration is set.
            updateStatusFor(item.uri);

            // Any state but DOWNLOADING hides the bar; during a download it stays so that progress
            // broadcasts can keep updating it.
            if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
               hideDownloadProgress();
            }
            // item.duration is in seconds and becomes the seek bar's millisecond range. Example:
            // 245 seconds gives a max of 245000 and a total time formatted from 245. With duration
            // 0 or less, the max and total text keep their earlier values.
            if (item.duration > 0) {
               setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
               if (getSeekBar() != null) {
                  seekBar.setMax(item.duration * 1000);
               }
            }

            // SeekBar clamps progress to its max, which is why the duration's max must already be
            // set when the saved position is applied.
            restoreProgress(item.uri);

            updateGotoItem();
            updateMenuItems();
            // After the cache-based status, the live playback state from the service, if one is
            // bound, overrides it.
            syncWithService();

            getActivityTitleForAnalytics();
            // The analytics event name is "Podcast (" plus the activity name for podcastId plus
            // ")", with the track title as its value.
            String parameterKey = AppUtils.getActivityName(this, podcastId);
            String parameterValue = title;

            Analytics.logEvent("Podcast (" + parameterKey + ")", "Show Track", parameterValue);
         }
      }
   }

   /**
    * Does nothing until currentTimeView has been looked up, which happens on the first
    * setCurrentTimeText call. It also makes the time visible before the blinking takes over.
    */
   private void startBlink() {
      if (blinkController != null && currentTimeView != null) {
         blinkController.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   /**
    * Each tick applies blinkOn to the time view and then flips it; the first tick hides the view
    * because blinkOn starts false.
    */
   private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
      @Override public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = ! blinkOn;
         }
      }
   });
   private void stopBlink() {
      if (blinkController != null) {
         blinkController.stop();
      }
   }

   /**
    * Always re-reads the seek bar from the layout and does nothing without a bound audio service.
    * If the service is prepared and holds this playlist at this track, the bar and both times come
    * from the service, and a repeating refresh starts while it plays. Otherwise the bar shows the
    * cache's saved position for the shown item. Either way the drag listener is installed again
    * and the play/pause buttons are set.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         boolean isCurrentTrack =
               playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.trackIndex == trackIndex;
         if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            String currentTime;
            // A position of 0 or less shows an empty bar and "0:00" instead of formatting a
            // non-positive value.
            if (progress > 0) {
               seekBar.setProgress(progress);
               currentTime = TimeFormatter.formatMillis(progress);
            } else {
               seekBar.setProgress(0);
               currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int duration = audioService.getDuration();
            String totalTime;
            if (duration > 0) {
               totalTime = TimeFormatter.formatMillis(duration);
            } else {
               totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
            if (audioService.isPlaying()) {
               // Starts the one-second refresh loop in progressUpdater, and only while playing; a
               // paused track shows one snapshot.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // The service is on another track or not prepared, so the position saved in the cache
            // is shown. The total time text is left unchanged.
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && audioItem != null) {
               int progress = cacheService.getProgress(audioItem.uri);
               String currentTime;
               if (progress > 0) {
                  seekBar.setProgress(progress);
                  currentTime = TimeFormatter.formatMillis(progress);
               } else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTimeText(currentTime);
            } else {
               seekBar.setProgress(0);
            }
         }
         // Reacts only to drags by the user. The service seeks only when it holds this track; the
         // time text and saved cache progress are updated in any case, so a later play starts
         // where the bar was left, since getSeekPosition reads the bar.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
               if (fromUser && audioService != null) {
                  boolean isCurrentTrack =
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                              && audioService.trackIndex == trackIndex;
                  if (isCurrentTrack) {
                     audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.formatMillis(progress));
                  if (cacheService != null) {
                     cacheService.setProgress(getCurrentFile(), progress);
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
         // The pause button shows only when the service is playing this very track.
         setPlayPauseVisibility(
               audioService.isPlaying() && isCurrentTrack);
      }
   }

   /**
    * Reads the service position about once a second and posts itself again only while the service
    * is playing. A pause or stop ends the loop, and updateSeekBar starts it again. Ticks while the
    * service is on another track leave the bar alone.
    */
   private Runnable progressUpdater = new Runnable() {

      @Override public void run() {
         if (seekBar != null && audioService != null) {
            if (audioService.isPlaying() || audioService
                  .isPaused()) {
               boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.trackIndex == trackIndex;
               if (isCurrentTrack) {
                  int progress = audioService.getPosition();
                  if (progress > 0) {
                     seekBar.setProgress(progress);
                     setCurrentTimeText(TimeFormatter.formatMillis(progress));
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
    * Sets both the bar and the time text back to zero, looking the bar up first if needed.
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
    * Caches the view on first use; startBlink and the blink timer depend on this field being set.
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

   /**
    * Shows exactly one of the two buttons. The container's click listener is switched to match, so
    * a tap anywhere on the controls pauses while playing and plays otherwise.
    */
   private void setPlayPauseVisibility(boolean playing) {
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
         controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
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
    * Pulls the service's current state and applies the same mapping as the state-change broadcast:
    * Playing refreshes the bar and blinks, Paused stops blinking, Stopped resets and blinks,
    * Preparing may show buffering. Without a bound service it does nothing.
    */
   private void syncWithService() {
      if (audioService != null) {
         setPlayPauseVisibility(audioService.isPlaying());

         AudioService.PlaybackState playbackState = audioService.getPlaybackState();
         if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
         } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
         } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
         } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null && item.isDownloadable()) {
                  if (cacheService == null || !cacheService.isCached(item.uri)) {
                     setStatusMessage(getString(R.string.buffering));
                  }
               }
            }
         }
      }
   }

   /**
    * The go-to item is visible when the service plays this playlist, a track is shown, and the
    * playlist's current index is not the shown track. The menu is invalidated only when the
    * visibility actually changes.
    */
   private void updateGotoItem() {
      if (gotoTrackItem != null) {
         boolean show = gotoTrackItem.isVisible();
         boolean needShow = audioService != null && trackIndex != -1 &&
               isPlaylistActive() && !isCurrentTrack() ;
         if (show != needShow) {
            gotoTrackItem.setVisible(needShow);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * "Downloadable" means the item can be downloaded and is not cached yet. Download needs
    * canDownload; cancel needs the DOWNLOADING state; delete needs a cached downloadable item. The
    * changed flag invalidates the menu only when some visibility changed, which prevents redrawing
    * it on every progress tick.
    */
   private void updateMenuItems() {
      boolean changed = false;
      if (cacheService != null && playlist != null) {
         String currentFile = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = item != null && item.isDownloadable() && !cacheService
               .isCached(currentFile);
         if (downloadItem != null) {
            boolean show = downloadItem.isVisible();
            boolean needShow = isDownloadable && canDownload(currentFile);
            if (show != needShow) {
               downloadItem.setVisible(needShow);
               changed = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean show = cancelDownloadItem.isVisible();
            boolean needShow = isDownloadable && isDownloading(currentFile);
            if (show != needShow) {
               cancelDownloadItem.setVisible(needShow);
               changed = true;
            }
         }

         if (deleteItem != null) {
            boolean show = deleteItem.isVisible();
            boolean needShow = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile());
            if (show != needShow) {
               deleteItem.setVisible(needShow);
               changed = true;
            }
         }
      } else {
         // cacheService or playlist is null
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            changed = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            changed = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            changed = true;
         }
      }
      if (changed) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * False without a cache service. Otherwise it is false while the file is queued, downloading,
    * downloaded or playing, and true for any other state, for example NONE, CANCELLED or ERROR.
    */
   private boolean canDownload(String currentFile) {
      if (cacheService == null) {
         return false;
      }
      CacheItem.CacheState status = cacheService.getStatus(currentFile);
      return status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED &&
            status != CacheItem.CacheState.PLAYING;
   }

   private boolean isDownloading(String currentFile) {
      if (cacheService == null) return false;
      return cacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Compares with the playlist's own current index, not with the service's trackIndex.
    */
   private boolean isCurrentTrack() {
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * True only when a service is bound and plays the same playlist as this screen; which track it
    * is on does not matter.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist());
   }

   private boolean isQueuedOrDownloading(String currentFile) {
      if (cacheService == null) return false;
      CacheItem.CacheState status = cacheService.getStatus(currentFile);
      return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Despite its name, this checks position only: the service holds this playlist and its
    * trackIndex is the shown track. It is true while paused or stopped as well.
    */
   private boolean isCurrentTrackPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == trackIndex;
   }

   /**
    * Returns "" when there is no playlist or no item at trackIndex, including trackIndex -1.
    */
   private String getCurrentFile() {
      if (playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            return item.uri;
         }
      }
      return "";
   }

   private void setStatusMessage(String message) {
      if (statusView == null) {
         statusView = (TextView) findViewById(R.id.status_text);
      }
      if (statusView != null) {
         statusView.setText(message);
      }
   }

   private void updateStatusFor(String path) {
      if (cacheService != null) {
         showCacheStatus(cacheService.getStatus(path));
      }
   }

   /**
    * Returns NONE when the cache service is not bound, so callers need no null check.
    */
   private CacheItem.CacheState getCacheStatus(String path) {
      return cacheService != null ? cacheService.getStatus(path) : CacheItem.CacheState.NONE;
   }

   /**
    * Only a positive saved position is applied; 0 or an unbound cache leaves the bar as it is.
    */
   private void restoreProgress(String path) {
      if (cacheService != null) {
         int progress = cacheService.getProgress(path);
         if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.formatMillis(progress));
         }
      }
   }

   /**
    * Plays the shown track in one of four ways, chosen by the item and the cache. Local files and
    * assets play directly. Live streams and non-downloadable items do nothing. Cached files play
    * from the cache. Remote files stream when the mode is STREAM, and are downloaded otherwise if
    * canDownload allows it. Before any of this, the service is given this playlist, type 2 and
    * caching, so the TRACK_INDEX in the intent points into the right list.
    */
   private void playWithMode(PlayerType playerType) {
      if (playlist == null) return;
      if (! playlist.isValidIndex(trackIndex)) return;
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setCacheEnabled(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item == null) return;
      if (item.isLocal() || item.isAsset()) {
         Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
               getApplicationContext(), AudioService.class);
         startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
         startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

         // Starts from the seek bar's current value and saves it as the file's progress, so a
         // position dragged before playing is kept.
         int position = getSeekPosition();
         startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
         if (cacheService != null) {
            cacheService.setProgress(item.uri, position);
         }

         // Shows PLAYING right away, without waiting for the service's state broadcast.
         showCacheStatus(CacheItem.CacheState.PLAYING);
         startAndBindAudio(startIntent);
      } else if (item.isLiveStream() || !item.isDownloadable()) {
         // nothing to do
      } else if (cacheService != null) {
         if (cacheService.isCached(item.uri)) {
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            int position = getSeekPosition();
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
            cacheService.setProgress(item.uri, position);

            CacheItem.CacheState status;
            // PLAYING unless the service already holds this file and reports that it is streaming,
            // in which case STREAMING is shown.
            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)) {
               status = CacheItem.CacheState.PLAYING;
            } else {
               status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                     : CacheItem.CacheState.PLAYING;
            }
            showCacheStatus(status);
            startAndBindAudio(startIntent);
         } else if (playerType == PlayerType.STREAM) {
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            int position = getSeekPosition();
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
            cacheService.setProgress(item.uri, position);

            // The local variable named statusView holds a CacheState and hides the statusView
            // field inside this block. It is STREAMING unless the service already holds this file
            // and plays it locally, in which case it is PLAYING.
            CacheItem.CacheState statusView;
            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)) {
               statusView = CacheItem.CacheState.STREAMING;
            } else {
               statusView = audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING
                     : CacheItem.CacheState.STREAMING;
            }
            showCacheStatus(statusView);
            startAndBindAudio(startIntent);
         } else if (canDownload(item.uri)) {
            String from = item.uri;
            if (from != null && from.length() > 0) {
               // The download starts only if storage is available; otherwise, or when downloadFile
               // returns false, a toast explains why and nothing plays.
               if (StorageUtils.isStorageAvailable()) {
                  int position = getSeekPosition();
                  cacheService.setProgress(item.uri, position);
                  if (!cacheService.downloadFile(from, true)) {
                     Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
               }
            }
         }
      } else {
         // Reached for a remote, downloadable item while no cache service is bound.
         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Returns 0 when the bar cannot be found, so playback starts at the beginning.
    */
   private int getSeekPosition() {
      return getSeekBar() != null ? seekBar.getProgress() : 0;
   }

   /**
    * Created with the activity. setPlayPauseVisibility swaps these two onto the controls
    * container, and onCreate attaches them to the buttons.
    */
   private PlayClickListener playClickListener = new PlayClickListener();

   final class PlayClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         // Plays using the preferred mode and then logs a Play event for every tap, including taps
         // on which playWithMode does nothing.
         playWithMode(playerMode);

         getActivityTitleForAnalytics();
         Analytics.logEvent("Podcast Episode", "Play", "Podcast11049");
      }
   }
   private PauseClickListener pauseClickListener = new PauseClickListener();

   final class PauseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         pausePlayback();
      }
   }

   /**
    * Acts only when the service holds this playlist at the shown track. The cache status becomes
    * PAUSED before the PAUSE intent is sent, so the stored state is already correct before the
    * service's broadcast arrives.
    */
   private void pausePlayback() {
      if (audioService != null && playlist != null) {
         boolean isCurrentTrack =
               playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.trackIndex == trackIndex;
         if (isCurrentTrack) {
            if (cacheService != null) {
               cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
                  getApplicationContext(), AudioService.class);
            startService(pauseIntent);
         }
      }
   }

   //
   // Lifecycle Methods
   //

   @Override public void onDestroy() {
      super.onDestroy();
   }

   @Override public void onResume() {
      super.onResume();
   }

   @Override public void onPause() {
      super.onPause();
   }

   /**
    * Runs in this order: find the playlist, show a track, read the play mode, bind the audio
    * service, start and bind (or reload) the cache service, register the receivers, refresh the
    * bar. The track is loaded before either service is connected, so its cache status and position
    * are filled in later by the connection callbacks.
    */
   @Override public void onStart() {
      super.onStart();
      if (playlist == null) {
         playlist = Podcast11049_PlaylistManager.getCurrentPlaylist();
      }
      if (playlist != null) {
            int index = -1;
            // A trackIndex kept from an earlier start wins. Only a screen without a track reads
            // TRACK_INDEX from the intent, and -1 there leaves it empty.
            if (trackIndex != -1) {
               index = trackIndex;
               loadTrack(index);
            } else {
               Intent intent = getIntent();
               if (intent != null) {
                  index = intent.getIntExtra("TRACK_INDEX", -1);
                  if (index != -1) {
                     loadTrack(index);
                  }
               }
            }
      }
      playerMode = PodcastPreferences.getDefaultPlayMode(this);
      // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if needed.
      // Starting it is left to the first play through startAndBindAudio.
      if (audioConnected == false && !audioBindPending) {
         audioBindPending = true;
         Intent service = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
         service.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
         bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is started as well as bound, so it lives on after onStop unbinds it.
      // When it is already bound, the shared cache file is selected again and this podcast's file
      // merged into it, in that order.
      if (cacheBound == false && !cacheBindPending) {
         cacheBindPending = true;
         Intent service = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(service);
         bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else {
         if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11049_cache.dat");
         }
      }
      // Each receiver is registered only while its field is null; onStop unregisters it and sets
      // the field back to null, so each start registers it exactly once.
      if (audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
         }
      }
      if (fileDownloaderReceiver == null) {
         IntentFilter downloadFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
         downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
         downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
         downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
         downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null) {
            broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
         }
      }
      if (cacheServiceReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
         cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
         cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
         cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheServiceReceiver = new AudioCacheServiceReceiver();
         if (cacheServiceReceiver != null) {
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
         }
      }
      // Without a connected audio service this does nothing; onServiceConnected repeats it once
      // the connection arrives.
      updateSeekBar();
   }

   @Override public void onStop() {
      // The cache save is requested before the unbind below sets cacheService to null, so the
      // request still has the service reference.
      super.onStop();
      AudioCacheService.requestSaveCache(this, cacheService);

      // Unbinding clears both flags along with the reference, so the next onStart binds again from
      // scratch.
      if (audioConnected) {
         unbindService(audioConnection);
         audioConnected = false;
         audioBindPending = false;
         audioService = null;
      }

      if (cacheBound) {
        unbindService(cacheConnection);
         cacheBound = false;
         cacheBindPending = false;
         cacheService = null;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (fileDownloaderReceiver != null) {
         broadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }

      if (cacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(cacheServiceReceiver);
         cacheServiceReceiver = null;
      }

      // Both cached views are dropped and looked up again after a restart.
      statusView = null;
      seekBar = null;
   }

   /**
    * On connection, the service reference is taken from the binder and the screen and service
    * agree on one playlist. If the service has none or an empty one, it receives this screen's. If
    * both hold the same playlist, the screen adopts the service's instance, so current index and
    * state are shared. If they differ, the service's list is replaced only when it is not
    * preparing, playing or paused, so active playback elsewhere is not interrupted.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
            IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         if (audioService != null) {
            audioConnected = true;
            // Refreshes the bar as soon as the service is available, because the call in onStart
            // ran before the connection.
            updateSeekBar();
            if (playlist != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null || currentPlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               } else {
                  if (playlist.isSamePlaylist(currentPlaylist)) {
                     playlist = currentPlaylist;
                  } else {
                     if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                           && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                           && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                     }
                  }
               }
               // The go-to and download items depend on the service, so the menu is rebuilt once
               // it is available.
               supportInvalidateOptionsMenu();
               // If the service is paused on this same item, blinking is stopped to match the
               // paused look that syncWithService and the receiver use.
               if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                  if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                     AudioItem item = playlist.getCurrentItem();
                     if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                     }
                  }
               }
            } else {
               // With no playlist of its own, the screen takes the service's list only if it is a
               // type 2 list whose className equals this class or whose classNameFragment occurs in its
               // name. It then shows the service's current track.
               Playlist serviceList = audioService.getPlaylist();
               if (serviceList != null && serviceList.size() > 0) {
                  if (audioService.getPlayerType() == 2) {
                     String screenClassName = getClass().getName();
                     if (screenClassName.equals(serviceList.className) || screenClassName.contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                     }
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the connection and the reference are cleared; audioBindPending stays set until
         // onStop.
         audioConnected = false;
         audioService = null;
      }
   };

   /**
    * After connecting, it selects the shared cache file and merges this podcast's file into it,
    * then shows the shown item's cache status and refreshes the menu. The saved position is
    * restored only when the audio service is not on this track, because in that case the live
    * position comes from the service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
            IBinder service) {
         // cacheBound becomes true even if the reference is null, so the null checks on
         // cacheService elsewhere still matter.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         if (cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11049_cache.dat");
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  updateStatusFor(item.uri);

                  boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && audioService.trackIndex == trackIndex;
                  if (!isCurrentItem) {
                     restoreProgress(item.uri);
                  }
               }
               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Clears the binding so menus and receivers fall back to their no-cache branches.
         cacheBound = false;
         cacheService = null;
      }
   };


   @Override public void onBackPressed() {
      // finish is called before the default back handling.
      finish();
      super.onBackPressed();
   }

   //
   // Options Menu Methods
   //

   /**
    * Create options menu
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      // The four items are kept in fields so that updateMenuItems and updateGotoItem can toggle
      // them later. The share action is pinned to the toolbar with its icon when showShareItem is
      // set and removed from the menu otherwise.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);

      deleteItem = menu.findItem(R.id.delete);
      if (showShareItem) {
         MenuItem item = menu.findItem(R.id.share);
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
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Recomputes all visibility every time the menu is prepared. The go-to item shows when the
    * service plays this playlist and its current index is set and differs from the shown track.
    * The download items use the same rules as updateMenuItems, except that cancel also shows while
    * the file is only queued, and all three hide when downloads are off or a service is missing.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      if (gotoTrackItem != null) {
         if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(
                  audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            boolean enabled = samePlaylist && currentIndex != -1
                                    && currentIndex != trackIndex;
            gotoTrackItem.setVisible(enabled);
         } else {
            gotoTrackItem.setVisible(false);
         }
      }
      if (downloadsEnabled && cacheService != null && playlist != null) {
         String currentFile = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = item != null && item.isDownloadable() && !cacheService
               .isCached(currentFile);

         if (downloadItem != null) {
            downloadItem.setVisible(isDownloadable && canDownload(currentFile));
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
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

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;

      switch (item.getItemId()) {
         case R.id.share:
            // Falls back to the activity title when there is no playlist. With a playlist, the
            // text is the title, an optional parenthesis, a space and the uri. Example: artist A,
            // album B and a parsable date give "Title (A, B, date) uri"; with only a date, the
            // date goes inside the parentheses without a leading comma. An unparsable date is
            // dropped, but the parentheses remain.
            String nowPlaying = this.getTitle().toString();
            if (playlist != null) {
               nowPlaying = "";
               AudioItem currentItem = playlist.getItem(trackIndex);
               if (currentItem != null) {
                  nowPlaying = currentItem.title;
                  String author = currentItem.artist;
                  String album = currentItem.album;
                  String date = currentItem.date;

                  boolean hasAuthor = author != null && author.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasDate = date != null && date.length() > 0;

                  if (hasAuthor || hasAlbum || hasDate) {
                     nowPlaying += " (";
                     if (hasAuthor) {
                        nowPlaying += author;
                        if (hasAlbum) {
                           nowPlaying += ", " + album;
                        }
                        if (hasDate) {
                           Date d = DateParser.parse(date);
                           if (d != null) {
                              nowPlaying += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasDate) {
                           Date d = DateParser.parse(date);
                           if (d != null) {
                              nowPlaying += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else {
                        // hasDate must be true
                        Date d = DateParser.parse(date);
                        if (d != null) {
                           nowPlaying += DateUtils.formatDateTime(this, d.getTime(),
                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     nowPlaying += ")";
                  }
                  nowPlaying += " ";
                  nowPlaying += currentItem.uri;
               }
            }
            // Shared as plain text through the system chooser, wrapped in the listening_to string.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                  getString(R.string.listening_to, nowPlaying));

            startActivity(intent);
            return true;
         // Jumps to the playlist's current index. A toast explains when the playlist has no
         // current track or there is no playlist.
         case R.id.goto_current_track:
            int track = -1;
            if (playlist != null) {
               track = playlist.getCurrentIndex();
               if (track != -1) {
                  loadTrack(track);
               } else {
                  Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
            return true;
         case R.id.download:
            // Goes through the bound service when it exists; otherwise it starts the cache service
            // with a DOWNLOAD action, the file uri and autoplay off.
            if (cacheService != null) {
               cacheService.downloadFile(getCurrentFile(), false);
            } else {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               intent.putExtra(
                     "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                     getCurrentFile());
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         case R.id.cancel_download:
            if (cacheService != null) {
               cacheService.cancelDownload(getCurrentFile());
            }
            return true;
         case R.id.rewind:
            // Acts only while the service plays this playlist. The saved progress is cleared for
            // the playlist's current item, which may differ from the shown one; the bar resets
            // only if the service is on the shown track.
            if (isPlaylistActive()) {
               audioService.seekTo(0);
               if (cacheService != null && playlist != null) {
                  AudioItem current =
                        playlist.getCurrentItem();
                  if (current != null) {
                     cacheService.setProgress(current.uri, 0);
                  }
               }
               if (getSeekBar() != null) {
                  if (isCurrentTrackPlaying()) {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }
            return true;
         case R.id.stop:
            if (isPlaylistActive()) {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                     getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case R.id.delete:
            // Deletes through the bound service or, without one, by starting the cache service
            // with a DELETE action. The result arrives as a DELETED broadcast.
            if (cacheService != null) {
               cacheService.deleteCachedFile(getCurrentFile());
            } else {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
               intent.putExtra(
                     "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                     getCurrentFile());
               startService(intent);
            }
            return true;

         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   //
   // Context Menu Methods
   //

   @Override public void onCreateContextMenu(ContextMenu menu, View v,
           ContextMenu.ContextMenuInfo menuInfo) {
      // Entries are added only when both the cache service and playlist exist; the numeric ids 11
      // to 19 are the ones onContextItemSelected switches on. An uncached downloadable item offers
      // download, cancel, stream, pause and stop; any other item offers play, pause and stop.
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu == null) return;
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (cacheService != null && playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
               addMenuItem(menu, 11, // download and play
                     R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, // download
                     R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
               addMenuItem(menu, 13, // cancel download
                     R.string.audio_context_menu_cancel_download);
            }
            String path = getCurrentFile();
            CacheItem.CacheState status =
                  cacheService == null ? CacheItem.CacheState.NONE : cacheService.getStatus(path);
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean showStream = status != CacheItem.CacheState.STREAMING &&
                                       status != CacheItem.CacheState.DOWNLOADING &&
                                       status != CacheItem.CacheState.DOWNLOADED &&
                                       status != CacheItem.CacheState.PLAYING &&
                                       status != CacheItem.CacheState.PAUSED;
            if (showStream) {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         } else {
            // With no service, isCurrentTrackPlaying is false, so the condition short-circuits and
            // "play" is added without touching audioService.
            if (audioService == null) {
               if (! isCurrentTrackPlaying() || !audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               if (! isCurrentTrackPlaying() || !audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
               if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }
         // Rewind is offered only when the bar is past 0; it relies on the seekBar field as it
         // stands and does not look the view up again.
         if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
         }
         if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Entries that return early log nothing. Stream, play, and download-and-play with an existing
    * item break out of the switch instead, which logs a Play analytics event.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         case 16: // pause
            if (isCurrentTrackPlaying()) {
               pausePlayback();
            }
            return true;
         case 17: // stop
            if (isPlaylistActive()) {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                     getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case 18: // rewind
            if (isPlaylistActive()) {
               audioService.seekTo(0);
               if (cacheService != null && playlist != null) {
                  AudioItem current = playlist.getCurrentItem();
                  if (current != null) {
                     cacheService.setProgress(current.uri, 0);
                  }
               }
               if (getSeekBar() != null) {
                  if (isCurrentTrackPlaying()) {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }
            return true;
         case 19: // delete
            if (cacheService != null) {
               cacheService.deleteCachedFile(getCurrentFile());
            } else {
               intent =
                     new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
               intent.putExtra(
                     "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                     getCurrentFile());
               startService(intent);
            }
            return true;
         case 13: // cancel download
            if (cacheService != null) {
               cacheService.cancelDownload(getCurrentFile());
            }
            return true;
         case 11: // download and play
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(trackIndex);
               if (currentItem != null) {
                  // Each download-and-play request takes a new request code, so its PendingIntent
                  // does not overwrite one created earlier. That intent plays this track of this
                  // playlist once the download finishes, and it goes either to the bound service
                  // or in an AUTOPLAY start intent.
                  int requestCode = RequestCodes.next();
                  PendingIntent onDownloadedIntent =
                        Podcast11049.createPlayPendingIntent(this, playlist, trackIndex,
                              currentItem.title, requestCode);
                  if (cacheService != null) {
                     cacheService
                           .downloadFile(getCurrentFile(), false, true, onDownloadedIntent);
                  } else {
                     intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(
                           "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                           getCurrentFile());
                     intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                     intent.putExtra(
                           "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                           onDownloadedIntent);
                     startService(intent);
                  }
                  break;
               }
            }
            return true;
         case 12: // download
            if (cacheService != null) {
               cacheService.downloadFile(getCurrentFile(), false);
            } else {
               intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                     getCurrentFile());
               intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         case 14: // stream
            playWithMode(PlayerType.STREAM);
            break;
         case 15: // play
            playWithMode(playerMode);
            break;
         default:
            return super.onContextItemSelected(item);
      }
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11049");
      return true;
   }

    /**
     * Called when a new intent is delivered.
     */
	@Override
    public void onNewIntent(Intent intent)
    {
        // Replaces the stored intent first, so later getIntent calls see the new one. The
        // manager's current playlist is adopted before loadTrack, so the new TRACK_INDEX is
        // resolved against the new list; a null playlist keeps the old one.
        if (intent != null) {
            setIntent(intent);
            {
                // check if we need to load a new playlist
                Playlist newList = Podcast11049_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                	playlist = newList;
                }
            }
            {
                // check if we need to update track
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                if (index != -1) {
                	loadTrack(index);
                }
            }
        }
    }

    @Override
   protected void setContentView() {
      // Uses the shared episode layout; onCreate expects the music_controls stub and the button
      // ids from it.
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11049_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
   public void onCreate(Bundle savedInstanceState) {
      // Must set broadcastManager before onStart runs, since onStart registers the receivers with
      // it.
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast11049_activity_title);
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         // With the inflated id set to NO_ID, the inflated controls keep the id given in their own
         // layout instead of taking the stub's id.
         controlsStub.setLayoutResource(R.layout.episode_controls);
         controlsStub.setInflatedId(View.NO_ID);
         // This local variable hides the controlsView field, which is looked up separately below
         // by the buttons id.
         View controlsView = controlsStub.inflate();
         if (controlsView == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // Both buttons and the container open the same context menu on a long press.
         registerForContextMenu(playButton);
      }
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

      if (podcastId == -1) {
         // Looked up only once per instance, while the id is still -1.
         podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11049");
      }

      // Restores the saved track index; loadTrack needs a playlist, so with none yet, onStart
      // loads the track instead.
      if (savedInstanceState != null) {
         // restore data from instance state
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            loadTrack(trackIndex);
         }
      }
      // Only a screen that already has a playlist but no track takes the intent's index, swapping
      // in the manager's current playlist first.
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            Playlist newList = Podcast11049_PlaylistManager.getCurrentPlaylist();
            playlist = newList;
            loadTrack(index);
         }
      }

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      applyTint(-1); // apply the tint color resolved from the theme
   }

   @Override public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Stored under "Track" and read back in onCreate.
      savedInstanceState.putInt("Track", trackIndex);
   }

   @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int tint) {
      // A background of -1 keeps the existing backgrounds; the tint is always applied, and -1
      // there makes applyTint read the color from the theme.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
         LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
         if (header != null) {
            header.setBackgroundColor(toolbarColor);
         }
      }
      applyTint(tint);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the banner again into the same layout when the base class signals a delayed ad load.
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
}
