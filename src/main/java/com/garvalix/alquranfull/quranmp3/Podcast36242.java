/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and track-info
 * lookups through two bound services: AudioService plays audio and AudioCacheService keeps per-URI
 * download and progress state. The playlist is built either from fixed resource arrays or, when
 * expandable, by Podcast36242_PlaylistManager, which loads, expands and saves it in the background
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them.
 * Because of this, the service fields are null before the connection callbacks and after onStop,
 * and most calls check for that. Context-menu entries carry the track position as item id and the
 * action as group id. CacheStatusTask reconciles cache records with files on disk and with the
 * player's state, then redraws the rows.
 */
package com.garvalix.alquranfull.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's click and context-menu callbacks itself, so refreshList constructs
 * PlaylistAdapter with this activity passed for its listener parameters.
 */
public class Podcast36242 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Managed-dialog ids. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog starts the
   * metadata lookup. showTrackInfo removes that spinner and shows DIALOG_TRACK_INFO with the
   * result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. Each menu item's group selects the action in onContextItemSelected,
   * while its item id carries the track position. The first three are also used as
   * runtime-permission request codes, so onRequestPermissionsResult can map a result back to a
   * sound type.
   */
  private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_STREAM = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_REWIND = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;

  /**
   * Request code for the system write-settings screen. onActivityResult checks it before resuming
   * a pending set-as-sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Player type passed to the audio service for podcast playback
  private static final int PLAYER_TYPE_PODCAST = 2;

  /**
   * The JSON file that Podcast36242_PlaylistManager loads from and saves to. The same name goes
   * into the load PendingIntent nested in buildPlayIntent.
   */
  private static final String PLAYLIST_JSON_FILENAME = "Podcast36242_playlist.json";
  /**
   * Shared cache index, selected first in the cache service. The playlist-specific index below is
   * then merged into it (see cacheConnection and onStart). A LOADED broadcast naming either file
   * triggers a new cache check.
   */
  private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
  private static final String PLAYLIST_CACHE_INDEX_FILENAME = "Podcast36242_cache.dat";

  /**
   * -1 means not resolved yet. onCreate fills it from AppUtils.getThemeColor, and it is later
   * passed to AppUtils.getAppName for the fallback share text.
   */
  int themeColor = -1;
  /**
   * Remember a set-as-sound request across the permission and write-settings round trips.
   * pendingPermissionGroup holds the menu group (1 to 3) and pendingRequestCode holds the track
   * position. -1 in either means nothing is pending.
   */
  private int pendingPermissionGroup = -1;
  private int pendingRequestCode = -1;

  /**
   * Static, so it is shared by every instance. When false, the context menu leaves out Download
   * and Download and play.
   */
  private static boolean showDownloadOptions = true;

  /**
   * Obtained in onCreate and used to register and unregister the four receivers in onStart and
   * onStop.
   */
  private LocalBroadcastManager localBroadcastManager;

  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

  private int toolbarSwatch;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set in onCreateOptionsMenu only when the refresh item is kept. While it is null,
   * showRefreshProgress defers the spinner through startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
   * starts it then. It is saved in the instance state, so a refresh in progress still shows its
   * spinner after recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable marks a
   * playlist handled by Podcast36242_PlaylistManager rather than built from fixed arrays, and it
   * gates loading, saving and the reload in onRestart.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Overwritten in each onStart with PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by the shuffle and repeat toggles, so quick repeated taps replace its text
   * instead of queuing more toasts.
   */
  private Toast toast = null;
  private int pendingSeekPosition = -536870913;
  private int pendingSeekDuration = -536870913;
  /**
   * serviceBound is set by the connection callback. serviceBindRequested stops onStart from
   * calling bindService a second time while the first request is still pending. onStop resets both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Gate the three set-as-sound context actions. onContextItemSelected checks each flag before any
   * permission request starts.
   */
  private boolean showPermissionRequestStorage = false;
  private boolean showPermissionRequestSettings = false;
  private boolean showPermissionRequestOther = false;

  /**
   * showShareAction controls the Share context entry and its handler. showShareMenu controls the
   * toolbar share item.
   */
  private boolean showShareAction = true;
  private boolean showShareMenu = true;

  /**
   * Looked up lazily with findViewById and kept. playTrack and onStop set trackTitleView back to
   * null, so the next use looks it up again.
   */
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Inflated root of the info dialog. onPrepareDialog fills it, and onSaveInstanceState reads the
   * scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Content of the info dialog, saved in the instance state so the dialog shows the same text
   * after recreation. onPrepareDialog hides any section whose value is null or empty.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The track whose info is being fetched. It is non-null while a lookup is pending and is
   * parcelled in onSaveInstanceState. If it is present when onCreate runs, the playlist is loaded
   * with a maximum age of zero.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata lookup, which is a Downloader, an AssetInfoTask or a StreamInfoTask. The
   * progress dialog's cancel handler and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI before fetching, and an equal URI skips the download. It is
   * saved under the key "LastBad7Html", and onCreate reads it back with the same spelling.
   */
  volatile String lastBadHtml;
  /**
   * The last text passed to setTrackTitle. onCreate saves and reapplies it, so an error message
   * stays visible after rotation.
   */
  private String statusText;

  /**
   * Phase of the blinking time label, flipped on each trackTimeTicker run.
   */
  private boolean timeVisible = false;
  boolean showingTrackInfo;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  private SeekBar timeSeekBar;
  /**
   * Created during field initialization on the UI thread, so posted runnables run there. Task
   * callbacks use it for dialog work.
   */
  private final Handler mainHandler = new Handler();
  /**
   * The display rotation recorded at the end of onCreate. It stays -1 if no display was available.
   */
  private int displayRotation = -1;
  /**
   * Track position to start once both the playlist and the audio service are ready, read from the
   * "AutoPlayTrack" intent extra; -1 means none. onServiceConnected or refreshList clears it after
   * use.
   */
  private int autoPlayTrack = -1;

  private Playlist playlist;

  private CacheSource cacheStatusTarget;
  
  /**
   * The latest cache reconciliation task. A new one is created on each service connection and on
   * each matching LOADED broadcast, and onStop cancels the current one.
   */
  private CacheStatusTask cacheStatusTask;
  
  private AudioService audioService;
  /**
   * Connection to AudioService. Its callbacks run on the main thread, so they touch the adapter
   * and views directly.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service object through serviceRef, which lets the activity call it
      // directly as well as sending it intents.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      // There are three cases. If the service holds no tracks yet, it takes this playlist. If it
      // already holds the same playlist, the activity adopts the service's instance so both share
      // one current index and playback state. If it plays another playlist, that playlist is left
      // untouched.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist == null || newPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_PODCAST;
          audioService.setCacheEnabled(true);
        } else if (playlist.isSamePlaylist(newPlaylist)) {
          playlist = newPlaylist;
          audioService.playerType = PLAYER_TYPE_PODCAST;
          audioService.setCacheEnabled(true);
          // The adapter is pointed at the adopted instance too, so the rows reflect the current
          // index kept in the service's copy.
          PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapt != null) {
        	adapt.setPlaylist(newPlaylist);
          }
        }
      	
        // Rechecks the cache states now that the player is known. CacheStatusTask marks the
        // current track as playing, streaming or paused only when audioService is set.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
        	cacheStatusTask.execute();
        }

        // An explicit track from the launch intent wins over autoPlayPending, which starts track
        // 0. Both are cleared here, so refreshList does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the options menu, so onPrepareOptionsMenu can show the go-to-current-track item
      // now that the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // This is called when the audioService has unexpectedly disconnected
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Connection to AudioCacheService, which keeps download state and saved playback position per
   * track URI.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();

      cacheServiceBound = true;
      // Selects the shared index file and then merges this playlist's index into it. onStart
      // repeats the same pair when the binding already exists.
      audioCacheService.selectFile(CACHE_INDEX_FILENAME);
      audioCacheService.loadAndMerge(PLAYLIST_CACHE_INDEX_FILENAME);

      // Caching is enabled in the player only when it plays this same playlist, so playback of
      // another list is left as it is.
      if (audioService != null && playlist != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(newPlaylist)) {
        	audioService.setCacheEnabled(true);
        }
      }

      // Gives the adapter the cache service so rows can show download state. The disconnect
      // callback and onStop take it away again.
      PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapt != null) {
    	adapt.setCacheSnapshot(audioCacheService);
      }
      cacheStatusTask = new CacheStatusTask();
      if (cacheStatusTask != null) {
      	cacheStatusTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // This is called when the cacheService has unexpectedly disconnected
      cacheServiceBound = false;
      cacheStatusTarget = null;
      PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapt != null) {
    	adapt.setCacheSnapshot(null);
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
   * value because the system treats PendingIntents that differ only in extras as the same one.
   * With flags 0, a matching earlier PendingIntent would come back carrying its old track index.
   */
  static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex,
                                          String trackName, int requestCode) {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, trackName);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
   * when a playlist is given, the manager's action prefix and, for a non-empty name, the title. It
   * also nests a PendingIntent that runs the playlist manager's load action on
   * PLAYLIST_JSON_FILENAME, so the service receives a way to have this playlist loaded together
   * with the play request.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
    if (playlist != null) {
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                    Podcast36242_PlaylistManager.getActionPrefix());

    if (trackName != null && !trackName.isEmpty()) {
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackName);
    }

    Intent loadPlaylistIntent = Podcast36242_PlaylistManager.createLoadIntent(context, PLAYLIST_JSON_FILENAME);
    // A distinct request code keeps this nested PendingIntent from matching one created for an
    // earlier track.
    int loadPlaylistRequestCode = RequestCodes.next();
    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, loadPlaylistRequestCode, loadPlaylistIntent, 0);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
    return intent;
  }

  @Override
  public final void onItemClick(int pos) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (pos < 0) {
      return;
    }
    // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack instead of
    // stacking another one. The launch waits until AdLoader has finished any interstitial.
    Intent intent = new Intent(this, Podcast36242_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", pos);
    
    // The intent carries only the index. The playlist itself is published through the manager's
    // setLoadedPlaylist before the launch.
    Podcast36242_PlaylistManager.setLoadedPlaylist(playlist);
    AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
    // Builds the menu for one track. For example, a remote episode that is neither cached nor
    // playing and has no cache status gets Download and play, Download and Stream, then Track info
    // and Share. An invalid position gets no entries at all.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
        // playingOur means the player holds this playlist. playingSelected additionally requires
        // the long-pressed row to be its current index. Pause, stop and a rewind of the live
        // player are offered only when playingSelected is true.
        boolean playingOur = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean playingSelected = playingOur && playlist.isCurrentIndex(pos);
        // A remote item that is neither local nor cached gets the download and stream actions.
        // Local, asset and cached items take the plain playback branch below.
        if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
          if (showDownloadOptions) {
            //
            // Don't show if already queued, downloading, downloaded or playing.
            //
            CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
            boolean showDownload = downloadState != CacheItem.CacheState.QUEUED
                && downloadState != CacheItem.CacheState.DOWNLOADING
                && downloadState != CacheItem.CacheState.DOWNLOADED
                && downloadState != CacheItem.CacheState.PLAYING;
            if (showDownload) {
              //
              // Always show download and play option unless item is currently streaming;
              // we don't want to double up on streams.
              //
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, pos, 0,
                         R.string.audio_context_menu_download_and_play);
              }
              menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
            }
          }

          // Only an active download can be cancelled, so a queued item gets no cancel entry here.
          boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
          if (isDownloading) {
            menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
          }

          // Stream is hidden while the track streams, downloads, is downloaded or plays. For
          // example, during DOWNLOADING the menu shows Cancel download but neither Download nor
          // Stream.
          CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
          boolean showStream = streamState != CacheItem.CacheState.STREAMING
              && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED
              && streamState != CacheItem.CacheState.PLAYING;
          if (showStream) {
            menu.add(CONTEXT_MENU_GROUP_STREAM, pos, 0, R.string.audio_context_menu_stream);
          }

          if (playingSelected && audioService.isPlaying()) {
            menu.add(CONTEXT_MENU_GROUP_PAUSE, pos, 0, R.string.audio_context_menu_pause);
          }

          // Stop needs a player that is playing or paused on this row, and rewind then also needs
          // a position above 0. Otherwise rewind is offered only when the cache service saved a
          // position above 0 for the URI.
          if (playingSelected && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(CONTEXT_MENU_GROUP_STOP, pos, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            int savedPos = audioCacheService.getProgress(item.uri);
            if (savedPos > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
            }
          }
        } else {
          // Here the play controls follow playlist.playbackState, while the remote branch asks the player
          // directly.
          AudioService.PlaybackState status = playlist.playbackState;
          // Play is offered unless this row is the current one and already Playing, so a paused or
          // preparing current row still gets Play.
          if (!playingSelected || status != AudioService.PlaybackState.Playing) {
            menu.add(CONTEXT_MENU_GROUP_PLAY, pos, 0, R.string.audio_context_menu_play);
          }
  
          if (playingSelected) {
            if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing) {
              menu.add(CONTEXT_MENU_GROUP_PAUSE, pos, 0, R.string.audio_context_menu_pause);
            }

            if (status != AudioService.PlaybackState.Stopped) {
              menu.add(CONTEXT_MENU_GROUP_STOP, pos, 0, R.string.audio_context_menu_stop);
            }
            
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            int savedPos = audioCacheService.getProgress(item.uri);
            if (savedPos > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
            }
          }

          // Delete appears only for items that have a cached copy.
          if (item != null && audioCacheService.isCached(item.uri)) {
            menu.add(CONTEXT_MENU_GROUP_DELETE, pos, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Track info is added for every valid row, even when the cache service is not bound.
      menu.add(CONTEXT_MENU_GROUP_INFO, pos, 0, R.string.track_info);
      if (showShareAction) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast36242_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // This handles the return from the write-settings screen. If writing is now allowed, the
    // stored group and position continue to the storage-permission step. Otherwise the pending
    // request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionGroup != -1 && pendingRequestCode != -1) {
          requestStoragePermission(pendingPermissionGroup, pendingRequestCode);
        }
      } else {
        pendingPermissionGroup = -1;
        pendingRequestCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();

    // Hands this playlist to the service and plays from the playlist's current index, or from 0
    // without a playlist. The tap does nothing while the service is unbound.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_PODCAST;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast36242");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the player owns this playlist, prev and next go through the service so playback
      // moves. Otherwise only the activity's current index moves, and the rows are redrawn to show
      // it.
      if (isPlayingOurPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingOurPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL counts as on.
      // The new mode goes to this playlist and, when the player holds the same playlist, to the
      // service's copy as well.
      Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
      String msg;
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        mode = Playlist.ShuffleMode.SHUFFLE;
        msg = getString(R.string.audio_shuffle_is_on);
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        msg = getString(R.string.audio_shuffle_is_off);
      }
      if (playlist != null) {
        playlist.shuffleMode = mode;
      }
      if (isPlayingOurPlaylist()) {
        audioService.getPlaylist().shuffleMode = mode;
      }
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(msg);
      toast.show();
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or a null
      // mode counts as OFF, so the first tap gives ONE_TRACK.
      Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
        case OFF:
          mode = Playlist.RepeatMode.ONE_TRACK;
          String msg = getString(R.string.repeating_current_song);
          setRepeatMode(mode, msg);
          break;
        case ONE_TRACK:
          mode = Playlist.RepeatMode.ALL_TRACKS;
          msg = getString(R.string.repeating_all_songs);
          setRepeatMode(mode, msg);
          break;
        case ALL_TRACKS:
          mode = Playlist.RepeatMode.OFF;
          msg = getString(R.string.repeat_is_off);
          setRepeatMode(mode, msg);
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position and the group id picks the action.
    int pos = item.getItemId();
    // NOTE: pos == -1 for header clicks
    if (pos != -1) {
      boolean handled = true;
      int group = item.getGroupId();
      switch (group) {
        case CONTEXT_MENU_GROUP_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            // Live streams and non-remote items are not downloaded. With the cache service bound
            // the call goes to it directly. Otherwise a DOWNLOAD intent starts the service with
            // the URI and autoplay set to false.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri, false);
              } else {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // The PendingIntent that plays this position is handed to the cache service, either
              // directly or as the AUTOPLAY_INTENT extra, together with the autoplay flag.
              int requestCode = RequestCodes.next();
              PendingIntent pendingIntent = buildPendingIntent(this, playlist, pos, audioItem.title, requestCode);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                             getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                  intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36242");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_PLAY:
        // Play and Stream share one path. playTrack resumes from any position the cache service
        // saved.
        case CONTEXT_MENU_GROUP_STREAM: {
          playTrack(pos);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast36242");
          break;
        }
        case CONTEXT_MENU_GROUP_PAUSE: {
          // Pause acts only on the row that is the player's current track in this same playlist,
          // so a menu opened on another row or list changes nothing.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case CONTEXT_MENU_GROUP_STOP: {
          // Stop uses the same guard as pause.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case CONTEXT_MENU_GROUP_REWIND: {
          // When this row is playing, the live player seeks to 0. When the cache service is bound,
          // the saved progress is also set to 0, so the next play starts at the beginning. The
          // rows are redrawn whenever something was reset.
          if (audioService != null && playlist != null) {
            boolean rewound = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
              audioService.playerType = PLAYER_TYPE_PODCAST;
              audioService.setCacheEnabled(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(pos), 0);
              }
              rewound = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(pos), 0);
              rewound = true;
            }
            if (rewound) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              if (audioCacheService != null) {
                // Deletes the cached file. The DELETED broadcast then shows a toast if the URI
                // belongs to this playlist.
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              // Stores the item and shows the progress dialog. The lookup itself starts in
              // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SHARE: {
          if (showShareAction) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(pos);
              if (audioItem != null) {
                String shareText = buildShareText(audioItem);
                // An empty share text falls back to the listening_to string with the app name.
                if (shareText.length() == 0) {
                  String appName = AppUtils.getAppName(this, themeColor);
                  shareText = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SET_AS_RINGTONE: {
          // Each set-as-sound action first needs write-settings access. If that is already
          // granted, the storage-permission step runs next. Otherwise the settings screen is
          // offered first. The track position travels as pendingRequestCode.
          if (showPermissionRequestStorage) {
            if (canWriteSettings()) {
              requestStoragePermission(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, pos);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, pos);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
          if (showPermissionRequestSettings) {
            if (canWriteSettings()) {
              requestStoragePermission(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, pos);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, pos);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND: {
          if (showPermissionRequestOther) {
            if (canWriteSettings()) {
              requestStoragePermission(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, pos);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, pos);
            }
          }
          break;
        }
        default: {
          // Unknown groups, and header clicks with item id -1, go to the base class.
          handled = false;
          break;
        }
      }
      if (handled) {
        return true;
      }
    }

    return super.onContextItemSelected(item);
  }
  
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast36242_activity_title);

    // The list has a fixed size and a vertical LinearLayoutManager, which saveListPosition and
    // restoreListPosition also use.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager =  new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppUtils.getThemeColor(this);
    }
    
    boolean loadNewList = false;

    Intent intent;
    
    // Restores the info-dialog state and the refresh flags. A pending info item means the activity
    // was recreated in the middle of a lookup, which sets loadNewList.
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        loadNewList = true;
      }
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      // Reapplies the last status text, for example an error message, to the title view.
      if (statusText != null) {
          setTrackTitle(statusText);
      }
      startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    } else {
      loadNewList = false;
    }
    
    intent = getIntent();
    if (intent != null) {
      // Stays -1 when the launch intent has no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;

    // When the manager is already loading or expanding, for example across a configuration change,
    // no new load is started and the result still arrives as a broadcast. On a fresh launch
    // expandability is computed here, so the refresh action is offered.
    if (Podcast36242_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36242_track_types, R.array.Podcast36242_track_files);
      }
      // Only an expansion shows the spinner; a plain load does not.
      if (Podcast36242_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else {  
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36242_track_types, R.array.Podcast36242_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value onRestart passes. It drops
        // to 0 when the info dialog was showing or an info lookup was pending at recreation.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || loadNewList) {
          maxAge = 0;
        }
        // Loading is asynchronous. PlaylistManagerReceiver installs the list on PLAYLIST_LOADED,
        // or starts an expansion on PLAYLIST_NOT_LOADED.
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays. It uses
        // the same id, "Podcast36242/podcast_playlist_11", that expandPlaylist uses, and it is
        // shown at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast36242/podcast_playlist_11";
        playlistExpander = playlistExpander.addTracks(this, R.array.Podcast36242_track_files, R.array.Podcast36242_track_titles, R.array.Podcast36242_track_descriptions, R.array.Podcast36242_track_types);
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36242_Episode";
        
        playlist = playlistExpander.build();
        refreshList();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // The info dialog is built once per managed-dialog lifetime and filled in onPrepareDialog.
      // Its OK and cancel handlers clear showingTrackInfo, so a closed dialog is not reopened
      // after recreation.
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        return dialog;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // An indeterminate spinner. Cancelling it stops the running lookup and removes the dialog,
        // so the next showDialog builds it again. If no task is set, cancelling leaves
        // pendingTrackItem in place.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is shown as an action button when showShareMenu is true and removed
    // otherwise.
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item exists only when needRefreshAction is true. A refresh that started before
    // this menu was built gets its spinner now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy() {
    // Cancels any running info lookup and drops references. Bindings and receivers were already
    // released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        boolean started = false;
        // Opens the episode screen at the player's current track, but only when the player holds
        // this playlist and it has a current index. Otherwise a toast reports that there is no
        // current track.
        if (playlist != null && audioService != null) {
          boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (ourPlaylist && currentIndex != -1) {
            started = true;
            Intent intent = new Intent(this, Podcast36242_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            
            Podcast36242_PlaylistManager.setLoadedPlaylist(playlist);
            startActivity(intent);
          }
        }
        if (!started) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      case R.id.refresh: {
        // Saves the scroll position first, so refreshList can restore it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast36242");
        break;
      }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          // The repeat entries in the menu change the mode without a toast, because the message is
          // null.
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          itemHandled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          itemHandled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          itemHandled = false;
        }
        break;
      case R.id.share: {
        String shareText = "";
        // While the player is active, the share text is listening_to with the now-playing text
        // (unless it equals no_track), followed by the current item's URI. Otherwise the
        // playlist's current item goes through buildShareText. An empty result falls back to the
        // app name.
        if (audioService != null && audioService.isActive()) {
          String name = audioService.getNowPlayingText();
          if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, name);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          String appName = AppUtils.getAppName(this, themeColor);
          shareText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      }
      case R.id.shuffle_mode_off: {
        // The shuffle entries set the mode on both copies but report the item as unhandled, so the
        // base class also receives the selection.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        if (isPlayingOurPlaylist()) {
          audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        itemHandled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        if (isPlayingOurPlaylist()) {
          audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        itemHandled = false;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        itemHandled = false;
    }
    return itemHandled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position and current track each time the screen leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Fills the info dialog each time it is shown. Each of the five sections has a heading, a
        // divider and a text view, all visible only when the value is non-empty. Views missing
        // from the layout are skipped.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or null title shows track_has_no_title instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // Scrolling is posted, so it runs after the description has been laid out.
              // trackInfoScrollY is the offset saved in onSaveInstanceState, and 0 for a fresh
              // dialog.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Starts the metadata lookup chosen by source. Live streams use Downloader, bundled assets
        // use AssetInfoTask on an asset file descriptor, and other URIs use StreamInfoTask.
        AudioItem track = pendingTrackItem;
        if (track != null) {
          final AudioItem trackItem = track;
          if (track.type.isLiveStream()) {
            // A live stream whose URI equals lastBadHtml is not downloaded again. The dialog opens
            // with DownloadResult.empty(), which shows only the title and description.
            if (isDifferentFromLastHtml(track.uri)) {
              pendingTrackItem = track;
              Podcast36242TrackDownloadListener callback = new Podcast36242TrackDownloadListener(this, trackItem);
              Downloader infoTask = new Downloader(callback);
              trackInfoTask = infoTask;
              infoTask.execute(track.uri);
            } else {
              showTrackInfo(track, DownloadResult.empty());
            }
          } else {
            pendingTrackItem = track;
            Podcast36242TrackInfoListener callback = new Podcast36242TrackInfoListener(this, trackItem);

            if (track.isAsset()) {
              AssetInfoTask infoTask = new AssetInfoTask(callback);
              trackInfoTask = infoTask;
              try {
                String filename = track.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist folder when one is set. For example,
                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                infoTask.execute(afd);
              } catch(IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Podcast36242ShowTrackInfoTask(this, trackItem));
                }
              }
            } else {
              StreamInfoTask infoTask = new StreamInfoTask(callback);
              trackInfoTask = infoTask;
              infoTask.execute(track.uri);
            }
          }
        } else {
          // Without a pending item, Podcast36242ErrorRunnable is posted instead of a lookup.
          if (mainHandler != null) {
            mainHandler.post(new Podcast36242ErrorRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // go_to_current_track is visible only under the same test that onOptionsItemSelected applies.
    // supportInvalidateOptionsMenu calls after a service connection or a playlist load rerun this
    // check.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (ourPlaylist && currentIndex != -1) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // requestStoragePermission passes the menu group as the request code, so the case picks the
    // sound type and pendingRequestCode supplies the track position. A denial starts nothing. Both
    // pending values are reset afterwards in every case.
    switch (requestCode) {
      case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionGroup = -1;
    pendingRequestCode = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    
    // For expandable playlists, returning from the background refreshes the list. If the manager
    // reports EXPANDED, the playlist is expanded again. If it reports SAVED, the playlist is
    // loaded with a one-day maximum age (86,400,000 ms). Any other status keeps the current list.
    if (playlistExpandable) {
    	AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast36242_PlaylistManager.getStatus(this);
      boolean expandedRecently = (status == PlaylistStatus.EXPANDED);
      if (expandedRecently) {
        expandPlaylist();        
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the instance is retained across a configuration change, and cleared again in
    // onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes what onCreate reads back, and the key strings must match on both sides.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing. Otherwise the key is
    // absent, and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Binds once per start. serviceBindRequested stays true until onStop unbinds, so a second
    // onStart before the callback does not bind twice.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBindRequested) {
      cacheServiceBindRequested = true;

      final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds.
      // BIND_IMPORTANT raises its priority while it is bound.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      // When the binding already exists, the index files are selected and merged again, as on
      // connection.
      audioCacheService.selectFile(CACHE_INDEX_FILENAME);
      audioCacheService.loadAndMerge(PLAYLIST_CACHE_INDEX_FILENAME);
    }

    // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
    // app's process reach them. onStop unregisters each one and nulls its field, so the next
    // onStart registers it again.
    if (cacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
        filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
        filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
        filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }
    if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves an expandable playlist unless the manager reports that it is already saving or
    // expanding.
    if (playlistExpandable && !Podcast36242_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // The adapter's cache snapshot is cleared, and requestSaveCache receives the service, before
    // the cache service field is set to null below.
    PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapt != null) {
    	adapt.setCacheSnapshot(null);
    }

    AudioCacheService.requestSaveCache(this, audioCacheService);
    
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
      audioCacheService = null;
    }

    if (cacheServiceReceiver != null) {
        localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
        cacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Drops the cached views and hides the spinner. The spinner comes back only if
    // startProgressWhenReady is set later.
    trackTitleView = null;
    timeSeekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
    // Keeps the muted toolbar color unless it is -1.
    if (mutedColor != -1) {
      toolbarSwatch = mutedColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives a finished lookup result, or DownloadResult.empty(), and posts the dialog work to the
   * main thread. For example, a live item titled "Live" with song title "Song" gets the title
   * "Live", a blank line, then "Song". It also gets a status block with online or offline, current
   * and unique listeners, peak, maximum and bitrate.
   */
  void showTrackInfo(AudioItem track, DownloadResult metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      final AudioItem trackItem = track;
      final DownloadResult result = metadata;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String info;
          // Any result other than null or empty fills the stream-status section. A result.status
          // other than 0 selects metadata_status_online.
          if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            String trackInfo = result.getSongTitle();
            trackInfoTitle = trackInfo.length() > 0 ? trackItem.title + newLine + newLine + trackInfo : trackItem.title;
            int resource = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            int numListeners = result.currentListeners;
            int uniqueListeners = result.uniqueListeners;
            int peakListeners = result.peakListeners;
            int maxListeners = result.maxListeners;
            int bitrate = result.bitrate;
            info = getString(resource) + newLine +
                   getString(R.string.metadata_current_listeners, numListeners, uniqueListeners) + newLine +
                   getString(R.string.metadata_peak_listeners, peakListeners) + newLine +
                   getString(R.string.metadata_max_listeners, maxListeners) + newLine +
                   getString(R.string.metadata_bitrate, bitrate);
          } else {
            trackInfoTitle = trackItem.title;
            info = "";
          }
          trackInfoShoutcast = info;
          // Artist, album and year are cleared, so values from an earlier track are not shown. The
          // dialog opens scrolled to the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastHtml(trackItem.uri);
        }
      });
    }
  }

  /** Drops the finished lookup, so the progress dialog's cancel handler sees no task. */
  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  /** The info dialog opens scrolled to the top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** Forgets the looked-up item, so onSaveInstanceState no longer saves it as pending. */
  void clearPendingTrackItem() {
    pendingTrackItem = null;
  }

  /**
   * Applies the mode to the player and to this playlist. It also writes the mode name under
   * REPEAT_MODE in the SoundBoardActivity preferences file, and commit() writes synchronously. A
   * non-empty message is shown in the shared toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences(
        "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // OK and Cancel both report to the same listener, which tells them apart by button id,
    // BUTTON_POSITIVE or BUTTON_NEGATIVE.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  private void setTrackTitle(String title) {
    // The text is stored as statusText, so it survives recreation even when the title view is not
    // in the layout.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  // Hands the loaded playlist to the audio service, keeping its current track when it plays the same list
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        // When the service's list is not identical to this one but is the same playlist, the
        // player's current track is located in the new list. The service's index is kept if it
        // still points at the player's current item. Otherwise the item is looked up by identity,
        // then by URI. For example, if a refresh inserted one episode at the top, the player's
        // track moves from index 4 to 5.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // The player holds a different playlist, so the new list is not handed over at all.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the player's state, so the rows and context menu show matching play and pause
        // controls.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE_PODCAST;
    }
  }

  /**
   * Sets the current index, then sends a PLAY intent. SEEK_TO carries the cache service's saved
   * position for the URI when that position is 0 or more. Nothing is sent when the adapter has no
   * item at the position or the service is not bound.
   */
  private void playTrack(final int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(pos);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_PODCAST;
      audioService.setCacheEnabled(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", pos);
      if (audioCacheService != null) {
        int pausePos = audioCacheService.getProgress(item.uri);
        if (pausePos >= 0) {
          intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", pausePos);
        }
      }

      startService(intent);

      trackTitleView = null;

      // If the service is not bound yet, binding with the same intent makes the connection
      // callback run.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Creates the adapter on first use; otherwise it swaps in the new playlist and cache snapshot.
   * Then it restores the saved scroll position. Pending autoplay starts only when the player is
   * stopped, or paused on another playlist, so playback of this list is not restarted.
   * autoPlayTrack is cleared either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
        this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36242));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheSnapshot(audioCacheService);
        }
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
          playTrack(0);
        }
      } else {
        // No autoplay was requested, so autoPlayPending is left as it is.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Requests a background expansion. A shell playlist with the fixed id, modes and episode class
   * is published through the manager. The EXPAND intent names the four resource arrays and the
   * JSON file and asks for a save afterwards. PLAYLIST_EXPANDED or ERROR later hides the spinner
   * started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Podcast36242_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Podcast36242/podcast_playlist_11";
    playlistExpander.type = Playlist.PlaylistType.MANUAL;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36242_Episode";

    Playlist pl = playlistExpander.build();
    Podcast36242_PlaylistManager.setLoadedPlaylist(pl);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36242_track_files);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36242_track_titles);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36242_track_descriptions);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36242_track_types);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  private boolean isPlayingOurPlaylist() {
    // False when the service, this playlist or the service's playlist does not match.
    boolean ourPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    return ourPlaylist;
  }
  
  /**
   * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
   * the item is a live stream, or a ringtone is requested on a device without telephony. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String contextText = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, contextText),
                           Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    } else {
      String contextText = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, contextText),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to a display name for the toasts. TYPE_NOTIFICATION keeps the
   * initial notification_sound text, and any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int text = R.string.notification_sound;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        text = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        text = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(text);
  }

  /**
   * Yields SEQUENTIAL, which onCreate, expandPlaylist and the playlist receivers apply to each
   * playlist they build or load.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private static String analyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Builds "title (album, artist, date) uri", leaving out absent parts, and wraps it in
   * listening_to. For example, title "Ep 1" with artist "Host" and no album or date gives "Ep 1
   * (Host) " followed by the URI. Without a title only the URI is used, and with neither the name
   * is empty.
   */
  private String buildShareText(AudioItem item) {
    String name = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          trackName += " (";
          if (hasAlbum) {
            trackName += album;
            if (hasArtist) {
              trackName += ", " + artist;
            }
            if (hasYear) {
              // The date string is parsed by DateParser and shown as an abbreviated-month date.
              Date date = DateParser.parse(year);
              trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasArtist) {
            trackName += artist;
            if (hasYear) {
              Date date = DateParser.parse(year);
              trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
          } else {
            if (hasYear) {
              Date date = DateParser.parse(year);
              trackName += DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          trackName += ")";
        }
        if (trackName.length() > 0) {
          trackName += " ";
        }
        trackName += item.uri;
        name = trackName;
      } else {
        String filename = item.uri;
        if (filename != null && filename.length() > 0) {
          name = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, name);
  }

  private void showRefreshProgress() {
    // Shows the spinner in the refresh item. If the menu is not built yet, startProgressWhenReady
    // defers the spinner to onCreateOptionsMenu.
    startProgressWhenReady = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  private void restoreListPosition() {
    // Scrolls to the saved first row, or row 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    // Stores the first fully visible row, or 0 when no row is fully visible. It also stores the
    // playlist's playback state name and current index in this activity's own preferences.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    // Publishes the current playlist through the manager and asks it to write
    // PLAYLIST_JSON_FILENAME. Completion arrives as PLAYLIST_SAVED, which the receiver ignores.
    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.action.SAVE", null,
                               this, Podcast36242_PlaylistManager.class);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
    Podcast36242_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  
  private void loadPlaylist(long maxAge) {
    // Asks the manager to load the JSON file with the given maximum age in milliseconds. The
    // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.action.LOAD", null, this,
                               Podcast36242_PlaylistManager.class);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
    intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Stores the request first. Without WRITE_EXTERNAL_STORAGE it asks for the permission, after a
   * rationale dialog when the platform says one is needed, and returns. With the permission
   * already granted it runs setAsRingtone at once and clears the pending values.
   */
  private void requestStoragePermission(int group, int requestCode) {
    pendingPermissionGroup = group;
    pendingRequestCode = requestCode;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored group as the request code, matching the direct request
                    // below.
                    ActivityCompat.requestPermissions(Podcast36242.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingPermissionGroup);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionGroup = -1;
                    pendingRequestCode = -1;
                    break;
              }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionGroup = -1;
            pendingRequestCode = -1;
          }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
      }
      // Return. We'll proceed when permission setting is complete.
      return;
    }

    switch (group) {
      case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
          setAsRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
          break;
      case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
          setAsRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
          break;
      case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
          setAsRingtone(requestCode, RingtoneManager.TYPE_ALARM);
          break;
    }
    pendingPermissionGroup = -1;
    pendingRequestCode = -1;
  }

  /**
   * Stores the request and asks the user to open the system write-settings screen for this
   * package. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS. Declining or
   * cancelling drops the pending request.
   */
  private void requestWriteSettingsPermission(int group, int requestCode) {
    pendingPermissionGroup = group;
    pendingRequestCode = requestCode;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionGroup = -1;
            pendingRequestCode = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionGroup = -1;
        pendingRequestCode = -1;
      }
    };
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  private boolean canWriteSettings() {
    // Before API 23 this check is not made, so the method reports true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // API 23
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
    // device without it, and that blocks setting a ringtone.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean isDifferentFromLastHtml(String trackUrl) {
    // A null URI gives false, so null is never treated as a new stream.
    return (trackUrl != null && !trackUrl.equals(lastBadHtml));
  }

  private boolean isCacheFileOnDisk(String cacheFilename) {
    // Reads the field once, so this method uses a single instance even if the main thread clears
    // the field meanwhile. The check runs from CacheStatusTask's background thread. Null or empty
    // names give false.
    AudioCacheService audioCacheService = this.audioCacheService;
    return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
        && new File(audioCacheService.getFilePath(cacheFilename)).exists();
  }
  
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Any cache status change redraws all rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
        return;
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if (path != null && path.length() > 0 && playlist != null) {
          playlist.indexOfUri(path);
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
        String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        // A deletion is announced only when the URI belongs to this playlist.
        if (path != null && path.length() > 0 && playlist != null) {
          int track = playlist.indexOfUri(path);
          if (track != -1) {
            Toast toast = Toast.makeText(Podcast36242.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
            toast.show();
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        // Only the two index files this screen uses trigger a new cache check and a redraw.
        if (filename != null && (filename.equals(CACHE_INDEX_FILENAME)
                                 || filename.equals(PLAYLIST_CACHE_INDEX_FILENAME))) {
          cacheStatusTask = new CacheStatusTask();
          if (cacheStatusTask != null) {
        	cacheStatusTask.execute();
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
        	  adapter.notifyDataSetChanged();
          }
        }
        return;
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
        // No action taken.
      } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast toast = Toast.makeText(Podcast36242.this, errorMessage, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Player broadcasts are ignored unless the player holds this playlist.
      if (!isPlayingOurPlaylist()) {
        return;
      }

      if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
        intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the seek bar and time label to SEEK_POSITION, which defaults to 0. Nothing happens
        // while timeSeekBar is null.
        if (timeSeekBar != null) {
          final int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
          timeSeekBar.setProgress(seekPosition);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
          }
        }
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // No action taken.
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
        // No action taken.
      } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title and is kept in statusText.
        final String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
        if (status != null) {
          setTrackTitle(status);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No action taken.
      } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
        // No action taken.
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

      	// Decided before the playlist is replaced. It is true when the service exists and either
      	// holds no playlist or holds the same one as this screen. For example, a service with no
      	// playlist gives true, a service playing another podcast gives false, and no service gives
      	// false.
      	boolean wasPlayingFromCurrentPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          wasPlayingFromCurrentPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Each newly loaded list gets repeat OFF and shuffle SEQUENTIAL before it is synced with
        // the player.
        Playlist loaded = Podcast36242_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          // The freshly loaded list is saved back through the manager.
          savePlaylist();

          if (wasPlayingFromCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list was found, so an expansion from the resource arrays starts and
        // later reports PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlayingFromCurrentPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          wasPlayingFromCurrentPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Podcast36242_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Unlike the load case, no save follows, because expandPlaylist already set
          // SAVE_AFTER_EXPANDING.
          refreshList();

          if (wasPlayingFromCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
      } else if ("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      } else if ("com.garvalix.alquranfull.quranmp3.Podcast36242.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws IllegalArgumentException for a name not in PlaylistStatus. Only
          // ERROR_EXPANDING is handled, and it stops the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

	/**
	 * Reconciles the cache records of each track in this playlist in the background. It returns
	 * true when it changed anything, and onPostExecute then redraws the list unless the task was
	 * cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			AudioCacheService audioCacheService = Podcast36242.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
			  // Both flags come from the same storage check. Queued downloads restart, and files
			  // on disk count as present, only while storage is available.
			  boolean externalStorageMounted = StorageUtils.isStorageAvailable();
			  boolean enableQueue = StorageUtils.isStorageAvailable();

			  if (audioService != null) {
			    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    // When the player holds another playlist, isSameAs compares against
			    // AudioItem.empty() instead of the player's item.
			    AudioItem currentAudioItem = isPlayingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

			    int numTracks = playlist.size();
			    for (int j = 0; j < numTracks && !isCancelled(); j++) {
			      AudioItem item = playlist.getItem(j);
			      if (item != null) {
			        String audioFilename = item.uri;
			        boolean isCurrent = item.isSameAs(currentAudioItem);

			        if (audioCacheService.containsItem(audioFilename)) {
			          CacheItem cacheItem = audioCacheService.getItem(audioFilename);
			          // A pinned record whose file is missing, or whose storage is unavailable, is
			          // unpinned. A downloaded but unpinned record is pinned when its file exists
			          // and reset to NONE otherwise.
			          if (cacheItem.pinned) {
			            boolean found = externalStorageMounted && isCacheFileOnDisk(cacheItem.fileName);
			            if (!found) {
			              audioCacheService.setPinned(audioFilename, false);
			              modified = true;
			            }
			          } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			            boolean found = externalStorageMounted && isCacheFileOnDisk(cacheItem.fileName);
			            if (found) {
			              audioCacheService.setPinned(audioFilename, true);
			            } else {
			              audioCacheService.setStatus(audioFilename, CacheItem.CacheState.NONE);
			            }
			            modified = true;
			          }

			          CacheItem.CacheState state = cacheItem.state;
			          // QUEUED downloads restart when storage is available, except for non-remote
			          // items and live streams.
			          if (enableQueue && state == CacheItem.CacheState.QUEUED) {
			            if (item.isRemote() && !item.type.isLiveStream()) {
			              audioCacheService.downloadFile(item.uri, false);
			            }
			          } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
			              && (!isPlayingOurPlaylist || !isCurrent)) {
			            // A track still marked PLAYING or STREAMING becomes STOPPED unless it is
			            // the player's current track in this playlist.
			            audioCacheService.setStatus(audioFilename, CacheItem.CacheState.STOPPED);
			            modified = true;
			          }
			        }

			        // The player's current track gets STREAMING, PLAYING or PAUSED to match the
			        // service. Any other player state leaves it untouched.
			        if (isPlayingOurPlaylist && isCurrent) {
			          AudioCacheService service;
			          CacheItem.CacheState newState;
			          if (audioService.isPlaying()) {
			            if (audioService.isStreaming()) {
			              service = audioCacheService;
			              newState = CacheItem.CacheState.STREAMING;
			            } else {
			              service = audioCacheService;
			              newState = CacheItem.CacheState.PLAYING;
			            }
			          } else if (audioService.isPaused()) {
			            service = audioCacheService;
			            newState = CacheItem.CacheState.PAUSED;
			          } else {
			            continue;
			          }
			          service.setStatus(audioFilename, newState);
			          modified = true;
			        }
			      }
			    }
			  } else {
			    // Without a player only the pinned and downloaded checks run. The continue
			    // statements skip records that need no change, so modified is set only for the
			    // rest.
			    int numTracks = playlist.size();
			    for (int j = 0; j < numTracks && !isCancelled(); j++) {
			      AudioItem item = playlist.getItem(j);
			      if (item != null) {
			        String audioFilename = item.uri;
			        if (audioCacheService.containsItem(audioFilename)) {
			          CacheItem cacheItem = audioCacheService.getItem(audioFilename);
			          if (cacheItem.pinned) {
			            if (externalStorageMounted && isCacheFileOnDisk(cacheItem.fileName)) {
			              continue;
			            }
			            audioCacheService.setPinned(audioFilename, false);
			          } else {
			            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			              continue;
			            }
			            if (externalStorageMounted && isCacheFileOnDisk(cacheItem.fileName)) {
			              audioCacheService.setPinned(audioFilename, true);
			            } else {
			              audioCacheService.setStatus(audioFilename, CacheItem.CacheState.NONE);
			            }
			          }
			          modified = true;
			        }
			      }
			    }
			  }
			} else if (playlist != null) {
			  AudioCacheService service = audioCacheService;
			}
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on doInBackground returning a boxed boolean.
			if (!isCancelled() && (Boolean) result && recyclerView != null) {
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  if (adapter != null) {
			    adapter.notifyDataSetChanged();
			  }
			}
		}
	}

  /**
   * Copies the player's position to the seek bar and time label, and reschedules itself every 1000
   * ms while playing. A position of -1 means the player is not prepared, and the label then shows
   * 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (timeSeekBar != null) {
        boolean prepared = false;
        final int pos = audioService.getPosition();
        if (pos != -1) {
          prepared = true;
        }
        if (prepared) {
          timeSeekBar.setProgress(pos);

          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            String text = TimeFormatter.formatMillis(pos);
            timeCurrentView.setText(text);
          }
        } else {
          timeSeekBar.setProgress(pos);

          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            String text = "0:00";
            timeCurrentView.setText(text);
          }
        }

        if (audioService.isPlaying()) {
          timeSeekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Each run flips the time label between visible and invisible, which makes it blink. It does
   * nothing before the label has been found.
   */
  private BlinkTimer trackTimeTicker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
}
