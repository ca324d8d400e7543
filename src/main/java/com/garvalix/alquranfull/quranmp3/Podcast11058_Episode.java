/*
 * Shows one podcast episode from the shared current playlist and drives its playback and downloads
 * through two bound services. onStart loads the playlist, shows the track, binds the audio and
 * cache services and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them, so live service state exists only between those calls. User actions go out
 * as service intents or direct calls, and service broadcasts come back to update the seek bar,
 * buttons, status text and menus. The cache service also keeps each file's last position and
 * status, restored when the audio service holds another episode.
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

public class Podcast11058_Episode extends AndromoActivity
{
  // Context menu item ids
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  /**
   * These ids exist only inside the context menu: addContextMenuItem adds them and
   * onContextItemSelected switches on them, so each must differ from the others, and a new entry
   * needs a case there.
   */
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  // Variables
  int podcastIndex = -1;
  /**
   * -1 means no episode is shown. Only showTrack changes it, and only after the playlist returns
   * an item for the new index, so a non-negative value always named a real item when it was set.
   * It survives recreation through the "Track" bundle key.
   */
  private int trackIndex = -1;

  // Configurable values
  private static boolean downloadsEnabled = true;
  /**
   * Read once in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
   * removes the item from the menu.
   */
  private boolean showShareButton = true;
  /**
   * Used by the play button and MENU_PLAY. onStart overwrites this default with the stored
   * preference, so a preference change applies the next time the screen starts.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Services
  private AudioService audioService;
  private AudioCacheService cacheService;

  // Flags
  private boolean audioBound = false;
  /**
   * Set before bindService and cleared only in onStop, so repeated onStart calls or a play press
   * while the connection is still on its way do not issue a second bind with the same connection
   * object.
   */
  private boolean audioBindPending = false;
  private boolean cacheBound = false;
  private boolean cacheBindPending = false;
  /**
   * Flipped by the blink runnable on each tick, giving whether the elapsed time is shown or hidden
   * on the next tick.
   */
  private boolean blinkVisible = false;

  // Handler
  private final Handler handler = new Handler();

  // Receivers
  private AudioServiceReceiver audioReceiver;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it only when null, onStop unregisters it and sets it back to null.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Data
  private Playlist playlist;

  // UI
  private SeekBar seekBar;
  /**
   * The view fields below are looked up lazily by whichever helper needs them first, so each
   * helper tolerates a layout that lacks the view.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView statusText;
  private TextView timeCurrentText;
  private TextView totalTimeText;
  private ProgressBar downloadProgress;
  private View buttonsView;

  // Menu items
  private MenuItem gotoCurrentItem;
  /**
   * Null until onCreateOptionsMenu runs; updateMenuItems and updateGotoCurrentItem skip any item
   * that is still null.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  // Toolbar icon color
  private int toolbarIconColor = 0xdfffffff;

  // Toolbar state
  private int toolbarColor;

  // Parent checker
  private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Builds the controls, finds this podcast's activity index for analytics and reads back the
   * saved track index. The playlist is usually attached later in onStart, which then shows that
   * track.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Initialize local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set activity title
    setToolbarTitle(R.string.Podcast11058_activity_title);

    // Setup controls
    setupControls();

    //get the podcast index
    if (podcastIndex == -1)
    {
      // podcastIndex names the podcast in the "Show Track" analytics category built by showTrack.
      podcastIndex = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11058");
    }

    // Restore previous state
    if (savedInstanceState != null)
    {
      // getInt returns 0 when the key is missing, but onSaveInstanceState always writes the key,
      // so a restored bundle carries either a real index or -1.
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (trackIndex != -1))
      {
        showTrack(trackIndex);
      }
    }

    // Check if we have a playlist
    if ((playlist != null) && (trackIndex == -1))
    {
      // Reached only with a playlist and no restored track; the intent's TRACK_INDEX picks the
      // episode, and showTrack ignores -1 or any index the playlist has no item for.
      Intent intent = getIntent();
      if (intent != null)
      {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast11058_PlaylistManager.getCurrentPlaylist();
        showTrack(newTrackIndex);
      }
    }

    // The same banner load runs again from onDelayedAdLoad, both into the contentAdLayout
    // container.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Hardware volume keys on this screen then change the music stream volume used for playback,
    // not the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 means no swatch color, so icons and texts take the text color of the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  /**
   * Retrieves current activity title for analytics.
   */
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast11058_activity_title);
  }

  /**
   * Retrieves current activity type for analytics.
   */
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  /**
   * Returns whether activity handles custom window color.
   */
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Returns parent class names.
   */
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a string array resource, not from the manifest.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Marks this activity as a detail activity.
   */
  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Checks if parent activity is reachable.
   */
  protected boolean isParentReachable()
  {
    // parentChecker is static, so every instance of this screen shares the one checker.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Returns true if toolbar is enabled for activity.
   */
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Called when activity save its state
   */
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Saving -1 lets onCreate tell that no track was shown from a bundle that has a track.
    savedInstanceState.putInt("Track", trackIndex);
  }

  /**
   * Called when activity is about to restore its state.
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Called when activity is started.
   */
  public void onStart()
  {
    // Order matters: the playlist and track are set before binding, so the connection callbacks
    // find the playlist and trackIndex they compare with the service; receivers are registered
    // afterwards; the final syncSeekBar covers a service that was already bound.
    super.onStart();

    // Check playlist
    if (playlist == null)
    {
      // The playlist comes from a static manager, so a playlist kept from before a stop is reused
      // and not replaced here; onNewIntent is where a newer one is picked up.
      playlist = Podcast11058_PlaylistManager.getCurrentPlaylist();
    }

    // Check if we have a playlist
    if (playlist != null)
    {
      // Check for track index in activity state
      if (trackIndex != -1)
      {
        // A restored or previously shown index wins over the intent's TRACK_INDEX, so rotating the
        // screen keeps the episode the user moved to rather than the one first opened.
        showTrack(trackIndex);
      }
      else
      {
        // Check for track index in intent
        Intent intent = getIntent();
        if (intent != null)
        {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
          {
            showTrack(newTrackIndex);
          }
        }
      }
    }

    // Check player type
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to audio service
    if (!audioBound && !audioBindPending)
    {
      // The START intent carries the player type value 2, the same value later written to
      // audioService.playerType and put in every play intent.
      audioBindPending = true;
      Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      // BIND_AUTO_CREATE creates the service if needed; the flags are set in
      // audioConnection.onServiceConnected, not here, because binding finishes asynchronously.
      bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Start service (if needed) and bind to cache service
    if (!cacheBound && !cacheBindPending)
    {
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises the priority of the bound service.
      cacheBindPending = true;
      Intent cacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheServiceIntent);
      bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound)
    {
      // When the binding is still live, onServiceConnected will not run again, so the cache files
      // are reselected here with the same two calls the connection callback makes.
      if (cacheService != null)
      {
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast11058_cache.dat");
      }
    }

    // Register audio service receiver
    if (audioReceiver == null)
    {
      // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside this
      // app process reach them.
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        // The null check cannot fail after new; registration simply happens once per start.
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Register downloader service receiver
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // Register cache service receiver
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    // Sync seek bar
    syncSeekBar();
  }

  /**
   * Called when activity is being stopped.
   */
  public void onStop()
  {
    // The cache is saved before cacheService is set to null below, so the save request still
    // receives the bound service.
    super.onStop();

    // Save cache to file
    AudioCacheService.requestSaveCache(this, cacheService);

    // Unbind from audio service
    if (audioBound)
    {
      // Unbinding leaves the services running if they were started: the cache service was started
      // in onStart and the audio service by play intents, so playback continues after this screen
      // stops.
      unbindService(audioConnection);
      audioBound = false;
      audioBindPending = false;
      audioService = null;
    }

    // Unbind from cache service
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
      cacheService = null;
    }

    // Unregister receivers
    if (audioReceiver != null)
    {
      // Receivers are unregistered while stopped, so broadcasts sent in the meantime are missed;
      // onStart makes up for it by re-showing the track and syncing the seek bar.
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Reset UI references
    statusText = null;
    // Clearing seekBar also ends the progressUpdater loop, whose run returns without reposting
    // when seekBar is null; syncSeekBar finds the view again on the next start.
    seekBar = null;
  }

  /**
   * Called when activity is about to be destroyed.
   */
  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Called when activity is paused.
   */
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Called when activity is resumed.
   */
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Called when activity needs to be re-delivered to an already running top activity.
   */
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      // Replacing the stored intent makes the TRACK_INDEX check in onStart read this new intent
      // and not the one the activity was created with.
      setIntent(intent);

      // Check for playlist
      Playlist newPlaylist = Podcast11058_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        // The old playlist is kept when the manager has none, so a bare intent does not leave the
        // screen with nothing to show.
        playlist = newPlaylist;
      }

      // Check for track index
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
      {
        // Without a TRACK_INDEX extra the screen keeps showing the current episode, now read from
        // the possibly replaced playlist.
        showTrack(newTrackIndex);
      }
    }
  }

  /**
   * Service connection to interact with audio service.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    /**
     * Handles audio service connection.
     */
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Connect to the service
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The binder holds the service through a reference whose get() can return null; in that case
      // the connection is left unbound and audioBindPending stays set.
      audioService = (AudioService) serviceBinder.serviceRef.get();
      if (audioService == null)
      {
        return;
      }
      // Marked bound before the playlist handoff so that startAudioService resyncs rather than
      // binding again.
      audioBound = true;

      // Set seek bar
      syncSeekBar();

      // Check for existing playlist
      if (playlist != null)
      {
        // Check if same playlist is in audio service
        Playlist servicePlaylist = audioService.getPlaylist();
        // Playlist handoff: a non-empty service playlist that is the same list replaces the local
        // copy so both share one object; a different one is replaced by ours only if nothing is
        // preparing, playing or paused; an empty service playlist is always replaced.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Use playlist from service
            playlist = servicePlaylist;
          }
          else
          {
            // A different playlist that is busy is left alone, so opening an episode of another
            // podcast never interrupts what is playing.
            if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
            {
              // Set playlist to service
              audioService.setPlaylist(playlist);
              // Every handoff of the playlist writes the player type 2 along with it, matching the
              // value put in the play intents.
              audioService.playerType = 2;
            }
          }
        }
        else
        {
          // Set playlist to service
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Invalidate menu
        supportInvalidateOptionsMenu();

        // Validate state
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
        {
          // When the service is paused on this episode, the blinking started elsewhere for idle
          // states is stopped so the elapsed time stays visible.
          if (audioService.playbackState == AudioService.PlaybackState.Paused)
          {
            AudioItem item = playlist.getCurrentItem();
            if (item != null)
            {
              if (item.isSameAs(audioService.getCurrentItem()))
              {
                stopBlinking();
              }
            }
          }
        }
      }
      else
      {
        // Check if a playlist is available
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no playlist of its own, the screen adopts the service playlist only when the player
        // type is 2 and the playlist's className equals this class's name or contains its
        // classNameFragment, then shows the track the service is on.
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
        {
          String activityName = Podcast11058_Episode.this.getClass().getName();
          if ((activityName.equals(servicePlaylist.className)) || (activityName.contains(servicePlaylist.classNameFragment)))
          {
            playlist = servicePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    /**
     * Handles audio service disconnect.
     */
    public void onServiceDisconnected(ComponentName componentName)
    {
      // Only called when the service process dies; the flags are cleared but audioBindPending is
      // left set, so onStart does not rebind until onStop resets it.
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Service connection to interact with cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    /**
     * Handles cache service connection.
     */
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Connect to the service
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // Marked bound even if get() returns null; every later use of cacheService checks for null
      // on its own.
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheBound = true;

      // Load cache files
      if (cacheService != null)
      {
        // The same two calls as onStart's already-bound branch, so both paths leave the service on
        // the same cache files.
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast11058_cache.dat");

        // With a playlist, the status text and saved position are refreshed here because showTrack
        // may have run before the cache service was available and left both unset.
        if (playlist != null)
        {
          // Get current item
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            // Update status
            updateCacheStatus(item.uri);

            // Restore saved position unless this episode is loaded in the audio service
            boolean usedStartPosition = false;
            // If the audio service holds this episode, its live position shown by syncSeekBar is
            // kept; otherwise the position saved in the cache is shown.
            if (audioService != null)
            {
              if (playlist.isSamePlaylist(audioService.getPlaylist()))
              {
                if (audioService.trackIndex == trackIndex)
                {
                  usedStartPosition = true;
                }
              }
            }
            if (!usedStartPosition)
            {
              restoreSeekProgress(item.uri);
            }
          }

          // Update menu items
          updateMenuItems();
        }
      }
    }

    /**
     * Handles cache service disconnect.
     */
    public void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Handles audio service messages.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Called when audio service sends message to activity.
     */
    public void onReceive(Context context, Intent intent)
    {
      // STATE_CHANGED updates the controls only when the player type is 2, the playlist's current
      // index equals the shown track and the broadcast item is that same item; every other case
      // resets the seek bar to 0, shows the play button and starts blinking.
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
      {
        // Get state
        String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");

        // Get player type
        int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

        // Get current audio item
        AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

        // Validate playback state
        if ((playerType == 2) && (playlist != null))
        {
          if (audioItem != null)
          {
            if (playlist.getCurrentIndex() == trackIndex)
            {
              AudioItem item = playlist.getCurrentItem();
              if (audioItem.isSameAs(item))
              {
                // Update UI according to service state
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // The pause button is shown only while Playing; Preparing, Paused and Stopped all
                // show the play button.
                updateControlButtons(playbackState == AudioService.PlaybackState.Playing);

                if (playbackState == AudioService.PlaybackState.Playing)
                {
                  // Sync UI with service position
                  syncSeekBar();

                  // Blinking marks playing; the status shows the cached state if one is known,
                  // else PLAYING, so a DOWNLOADED file keeps showing that label.
                  startBlinking();

                  // Show "Playing" text
                  setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
                }
                else if (playbackState == AudioService.PlaybackState.Paused)
                {
                  // Paused is the only state that stops blinking, leaving the elapsed time steady.
                  stopBlinking();

                  // Show "Paused" text
                  setStatusText(CacheItem.CacheState.PAUSED);
                }
                else if (playbackState == AudioService.PlaybackState.Stopped)
                {
                  // Reset seek bar
                  resetSeekBar();

                  startBlinking();

                  // Show "Stopped" text
                  setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
                }
                else if (playbackState == AudioService.PlaybackState.Preparing)
                {
                  // Preparing shows "buffering" only for a downloadable item that is not cached,
                  // or when the cache service is unavailable; local, asset and cached items keep
                  // their current status text.
                  startBlinking();

                  // Check cache status
                  if (playlist != null)
                  {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                      if ((item.isDownloadable()) && ((cacheService == null) || (!cacheService.isCached(item.uri))))
                        setStatusMessage(getString(R.string.buffering));
                    }
                  }
                }

                // Has playback started or was it already started?
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                {
                  // Only after playback has started, so the goto item is reconsidered once the
                  // service's current track is settled.
                  updateGotoCurrentItem();
                }
              }
              else
              {
                resetSeekBar();
                updateControlButtons(false);
                startBlinking();
              }

            }
            else
            {
              resetSeekBar();
              updateControlButtons(false);
              startBlinking();
            }
          }
          else
          {
            resetSeekBar();
            updateControlButtons(false);
            startBlinking();
          }
        }
        else
        {
          resetSeekBar();
          updateControlButtons(false);
          startBlinking();
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates for any other file are ignored; isCurrentFile also rejects a missing or
        // empty extra.
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
        if (isCurrentFile(file))
        {
          // Update seek bar
          int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
          // SEEK_POSITION is in milliseconds, the same unit as the seek bar's max and
          // formatMillis.
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          }

          // Save latest position
          if (cacheService != null)
          {
            // Writing each position into the cache is what lets restoreSeekProgress and
            // syncSeekBar show the last spot after the service moves on or the screen is
            // recreated.
            cacheService.setProgress(file, position);
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Now-playing text is not shown here
      }
      else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
      {
        // The local trackIndex hides the field, so the field is reached through the outer
        // instance. The screen follows the service to a new track only while the service plays
        // this playlist.
        int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast11058_Episode.this.trackIndex && isPlaylistPlaying())
        {
          showTrack(trackIndex);
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
      {
        // Audio errors are shown only while bound; the broadcast carries no file, so it is not
        // matched to this episode.
        if (audioService != null)
        {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Handles messages from cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * Called when cache service sends message to activity.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
        if (filename != null)
        {
          // Only the two cache files this screen loads refresh the menus; other podcasts' cache
          // files are ignored.
          if ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast11058_cache.dat")))
          {
            updateMenuItems();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            updateMenuItems();
          }
        }
      }
      else if (("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          // Every cache receiver branch compares against getCurrentFile, which returns an empty
          // string with no shown item; the length checks above keep an empty extra from matching
          // that.
          if (file.equals(getCurrentFile()))
          {
            hideDownloadProgress();
            updateMenuItems();
            setStatusText(CacheItem.CacheState.DOWNLOADED);

            // When the episode is loaded in the audio service its live position is saved together
            // with DOWNLOADED; otherwise only the status changes and the saved position is kept.
            if (cacheService != null && playlist != null)
            {
              // isEpisodePlaying is true whenever the service holds this playlist at this track,
              // paused or playing, so -1 remains only when another episode or no service is
              // active.
              int position = -1;
              if (isEpisodePlaying())
              {
                position = audioService.getPosition();
              }
              if (position != -1)
              {
                cacheService.setProgressAndStatus(file, position, CacheItem.CacheState.DOWNLOADED);
              }
              else
              {
                cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null)
            {
              // The "deleted" message stays for 4500 ms, then the status returns to PLAYING or
              // PAUSED from the service, or to the file's cache status, and the menus drop the
              // delete item.
              handler.postDelayed(new Runnable()
              {
                public void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatusText(CacheItem.CacheState.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (cacheService != null)
                    {
                      setStatusText(cacheService.getStatus(getCurrentFile()));
                    }
                  }
                  else if (cacheService != null)
                  {
                    setStatusText(cacheService.getStatus(getCurrentFile()));
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            // The toast shows at once, while the status line holds its message until the delayed
            // runnable above replaces it.
            Toast.makeText(Podcast11058_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            setStatusText(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
            if ((message != null) && (message.length() > 0))
            {
              setStatusMessage(context.getString(R.string.error_message, message));
            }
            else
            {
              setStatusText(CacheItem.CacheState.ERROR);
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // This action carries the file under FILE, not FROM_URI like the other cache broadcasts.
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
            if (statusString != null)
            {
              // valueOf needs the exact name of a CacheState constant, so the STATUS extra must be
              // sent as that name.
              CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
              setStatusText(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Handles messages from file downloader service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    /**
     * Called when downloader service sends message to activity.
     */
    public void onReceive(Context context, Intent intent)
    {
      // Download progress for the shown file drives both the status text and a progress bar
      // counted in kilobytes.
      String action = intent.getAction();
      if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            long position = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
            // A total of 0 means the size is unknown, so only the downloaded amount is shown and
            // the progress bar is left unchanged.
            if (totalBytes > 0)
            {
              setStatusMessage(TimeFormatter.formatByteProgress(context, position, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

              // Kilobytes keep the ProgressBar within int range; the bar hides once the position
              // reaches the total in those units.
              int maxKbytes = TimeFormatter.toKilobytes(totalBytes);
              int posKBytes = TimeFormatter.toKilobytes(position);

              if (downloadProgress == null)
              {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null)
              {
                downloadProgress.setMax(maxKbytes);
                downloadProgress.setProgress(posKBytes);
                downloadProgress.setVisibility((posKBytes < maxKbytes) ? View.VISIBLE : View.GONE);
              }
            }
            else
            {
              // Uses the one-value format string, as there is no total to show.
              setStatusMessage(TimeFormatter.formatByteProgress(context, position, context.getString(R.string.downloading_x_bytesize)));
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            setStatusText(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
      else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
      {
        String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
        if ((file != null) && (file.length() > 0))
        {
          if (file.equals(getCurrentFile()))
          {
            String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
            if ((message != null) && (message.length() > 0))
            {
              setStatusMessage(context.getString(R.string.error_message, message));
            }
            else
            {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Handles audio controls "Play" button click.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    /**
     * Plays with the mode read from preferences in onStart, while the context menu can force
     * streaming; the analytics event is fixed and not tied to the episode.
     */
    public void onClick(View v)
    {
      startPlayback(playerType);

      // Log analytics
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11058");
    }
  }

  /**
   * Handles audio controls "Pause" button click.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      // Does nothing unless the service holds this episode.
      pausePlayback();
    }
  }

  /**
   * Started when seek bar needs update.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Repeats every 1000 ms while the service plays, moving the seek bar only when the service
    // holds the shown episode. The loop ends when playback pauses or stops, or when onStop clears
    // seekBar or audioService.
    public void run()
    {
      if ((seekBar != null) && (audioService != null))
      {
        if (audioService.isPlaying() || audioService.isPaused())
        {
          boolean isCurrentPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
          // The same two checks as isEpisodePlaying, repeated inline here and in syncSeekBar.
          boolean isCurrentEpisode = ((isCurrentPlaylist) && (audioService.trackIndex == trackIndex));
          if (isCurrentEpisode)
          {
            int position = audioService.getPosition();
            // A position of 0 or below shows 0:00 rather than a formatted value.
            if (position > 0)
            {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
            else
            {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }

          if (audioService.isPlaying())
          {
            // Posted on the seek bar view, so the callback runs on the main thread with the other
            // UI updates.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Sets up controls.
   */
  private void setupControls()
  {
    // The stub is inflated into the episode controls layout once; setInflatedId(View.NO_ID) keeps
    // the inflated view from taking a new id, and the controls are then found by their own ids.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Play and pause both open the context menu on long press; their click listeners are fixed
    // here, while the click on buttonsView switches between them in updateControlButtons.
    if (playButton != null)
    {
      // Setup listener
      playButton.setOnClickListener(playClickListener);

      // Register play button for context menu
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      // Setup listener
      pauseButton.setOnClickListener(pauseClickListener);

      // Register pause button for context menu
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      // Register buttons for context menu
      registerForContextMenu(buttonsView);
    }
  }

  /**
   * Handles play button click.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  /**
   * Handles pause button click.
   */
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Displays meta-data for track.
   */
  private void showTrack(int newTrackIndex)
  {
    // Without a playlist or an item at the index the call does nothing and trackIndex keeps its
    // old value, so callers can pass -1 or a stale index without harm.
    if (playlist == null)
    {
      return;
    }

    // Get audio item.
    AudioItem item = playlist.getItem(newTrackIndex);
    if (item == null)
    {
      return;
    }

    // Update track index
    trackIndex = newTrackIndex;

    // Get meta-data
    String title = item.title;
    String descriptionText = item.description;
    String dateText = "";

    // Display date as relative time
    if ((item.date != null) && (item.date.length() > 0))
    {
      // A date is shown relative to now, such as an abbreviated "2 days ago"; if DateParser cannot
      // parse it, the raw string is shown instead.
      Date date = DateParser.parse(item.date);
      Date now = new Date();
      if (date != null)
      {
        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else
      {
        dateText = item.date;
      }
    }

    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null)
    {
      titleView.setText(title);
    }

    // Populate the playlist position
    TextView trackView = (TextView) findViewById(R.id.track_text);
    if ((trackIndex != -1) && (playlist != null))
    {
      // The x_of_y string gets a 1-based position: trackIndex 0 in a playlist of 12 gives the
      // values 1 and 12.
      String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
      if (trackView != null)
      {
        trackView.setText(trackString);
        trackView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (trackView != null)
        trackView.setVisibility(View.GONE);
    }

    // Populate the date of the podcast (e.g. "7 hours ago")
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if ((dateText != null) && (dateText.length() > 0))
    {
      if (dateView != null)
      {
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateView != null)
      {
        dateView.setVisibility(View.GONE);
      }
    }

    // Populate the description (a summary of the podcast)
    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if (descriptionView != null)
    {
      if (descriptionText == null)
      {
        // A null description shows the no_description placeholder; an empty one is shown as empty.
        descriptionText = getString(R.string.no_description);
      }
      descriptionView.setText(descriptionText);
    }

    // Populate the artist/album information
    TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
    View artistLineView = findViewById(R.id.artist_line);
    TextView artistView = (TextView) findViewById(R.id.artist_text);

    String artistAlbumString = "";

    if (artistAlbumString.length() > 0)
    {
      if (artistHeadingView != null)
      {
        artistHeadingView.setVisibility(View.VISIBLE);
      }
      if (artistLineView != null)
      {
        artistLineView.setVisibility(View.VISIBLE);
      }
      if (artistView != null)
      {
        artistView.setText(artistAlbumString);
        artistView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeadingView != null)
      {
        artistHeadingView.setVisibility(View.GONE);
      }
      if (artistLineView != null)
      {
        artistLineView.setVisibility(View.GONE);
      }
      if (artistView != null)
      {
        artistView.setVisibility(View.GONE);
      }
    }

    // Reset status text to current status of episode
    updateCacheStatus(item.uri);

    // Hide download progress
    CacheItem.CacheState status = getCacheStatus(item.uri);
    // The progress bar is left visible only while this file is DOWNLOADING, so progress broadcasts
    // can keep moving it.
    if (status != CacheItem.CacheState.DOWNLOADING)
    {
      hideDownloadProgress();
    }

    // Show total time if known
    if (item.duration > 0)
    {
      // item.duration is in seconds while the seek bar counts milliseconds: 90 seconds gives a max
      // of 90000. With no duration the max is left as it was until the service reports one.
      setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
      if (getSeekBar() != null)
      {
        seekBar.setMax(item.duration * 1000);
      }
    }

    // Restore saved position
    restoreSeekProgress(item.uri);

    // Refreshed on every track change because moving away from or back to the playlist's current
    // track changes whether the goto item applies.
    updateGotoCurrentItem();

    updateMenuItems();

    // Sync UI with service state
    refreshFromService();

    // Log analytics
    getActivityTitleForAnalytics();
    // The category includes this podcast's activity name and the label is the episode title.
    String category = "Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")";
    String action = "Show Track";
    String label = title;
    Analytics.logEvent(category, action, label);
  }

  /**
   * Indicates whether episode is currently playing.
   */
  private boolean isEpisodePlaying()
  {
    // True when the service holds this playlist positioned at the shown track, whether playing,
    // paused or stopped; it does not check that audio is actually playing.
    if (audioService != null)
    {
      if (playlist != null)
      {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          if (audioService.trackIndex == trackIndex)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Indicates whether audio service is playing same playlist.
   */
  private boolean isPlaylistPlaying()
  {
    // True when the service holds this playlist, whichever track it is on.
    if (audioService != null)
    {
      if (playlist != null)
      {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Indicates whether displayed episode is the playlist's current track.
   */
  private boolean isCurrentTrack()
  {
    // Compares with the playlist's own current index, not with the service, so it can be true
    // without any service.
    if (playlist != null)
    {
      if (playlist.getCurrentIndex() == trackIndex)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Shows "Goto current track" when another track of this playlist is current in the service.
   */
  private void updateGotoCurrentItem()
  {
    if (gotoCurrentItem != null)
    {
      boolean isVisible = gotoCurrentItem.isVisible();
      // Visible only when bound, a track is shown, the service holds this playlist and the shown
      // episode is not the playlist's current one; the menu is invalidated only when visibility
      // changes.
      boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack());
      if (isVisible != shouldBeVisible)
      {
        gotoCurrentItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Updates visibility of download related menu items.
   */
  private void updateMenuItems()
  {
    // Menu items are toggled directly and the menu is invalidated once at the end, and only if
    // anything changed.
    boolean menuChanged = false;

    if ((cacheService != null) && (playlist != null))
    {
      String mediaUri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      // Only downloadable items that are not cached can show download or cancel; cached
      // downloadable items show delete instead.
      boolean isNotCached = ((item != null) && (item.isDownloadable()) && (!cacheService.isCached(mediaUri)));

      if (downloadItem != null)
      {
        boolean isVisible = downloadItem.isVisible();
        // Download is offered only when nothing is queued, downloading, downloaded or playing for
        // the file.
        boolean shouldBeVisible = ((isNotCached) && (canStartDownload(mediaUri)));
        if (isVisible != shouldBeVisible)
        {
          downloadItem.setVisible(shouldBeVisible);
          menuChanged = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean isVisible = cancelDownloadItem.isVisible();
        // Here cancel is shown only while DOWNLOADING, while onPrepareOptionsMenu also shows it
        // for QUEUED files.
        boolean shouldBeVisible = ((isNotCached) && (isDownloading(mediaUri)));
        if (isVisible != shouldBeVisible)
        {
          cancelDownloadItem.setVisible(shouldBeVisible);
          menuChanged = true;
        }
      }
      if (deleteItem != null)
      {
        boolean isVisible = deleteItem.isVisible();
        boolean shouldBeVisible = ((item != null) && (item.isDownloadable()) && (cacheService.isCached(getCurrentFile())));
        if (isVisible != shouldBeVisible)
        {
          deleteItem.setVisible(shouldBeVisible);
          menuChanged = true;
        }
      }
    }
    else
    {
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        menuChanged = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        menuChanged = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        menuChanged = true;
      }
    }

    // Invalidating leads to onPrepareOptionsMenu, which sets these items again from current state.
    if (menuChanged)
    {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Starts playback via background audio service.
   */
  private void startPlayback(PlayerType playerType)
  {
    // Check playlist
    if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
    {
      // Nothing happens without a playlist or with an index the playlist rejects.
      return;
    }

    // Update playlist in service
    if (audioService != null)
    {
      // The service receives this screen's playlist before any play intent, so the TRACK_INDEX
      // sent below indexes the same list.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
    }

    // Exactly one path is chosen: local or asset items play directly; a downloadable, non-live
    // item plays from cache if cached, streams in STREAM mode, or is downloaded and played when a
    // download can start. An item that fits none sets no flag, and nothing starts.
    boolean autoDownloadAndPlay = false;
    boolean startStreaming = false;
    boolean startLocalPlayback = false;
    boolean startCurrentPlayMode = false;

    // Get audio item
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null)
    {
      if (item.isLocal())
      {
        startLocalPlayback = true;
      }
      else if (item.isAsset())
      {
        startLocalPlayback = true;
      }
      else if ((!item.isLiveStream()) && (item.isDownloadable()))
      {
        // Without the cache service a remote item cannot be checked or downloaded, so the user
        // sees an error instead.
        if (cacheService != null)
        {
          if (cacheService.isCached(item.uri))
          {
            startCurrentPlayMode = true;
          }
          else
          {
            if (playerType == PlayerType.STREAM)
            {
              startStreaming = true;
            }
            else
            {
              // When a download is already queued, running or finished, canStartDownload is false
              // and a second press starts nothing.
              if (canStartDownload(item.uri))
              {
                autoDownloadAndPlay = true;
              }
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }

    // Play local or cached item
    if (startLocalPlayback)
    {
      // Start playback via intent
      Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      // Playback resumes from the seek bar position in milliseconds, which holds the restored or
      // dragged position; that same position is saved to the cache before the service starts.
      int seekTo = getSeekPosition();
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
      if (cacheService != null)
      {
        cacheService.setProgress(item.uri, seekTo);
      }

      // Update status text
      setStatusText(CacheItem.CacheState.PLAYING);

      // Start audio service
      startAudioService(playIntent);
    }

    // Play downloaded file
    else if (startCurrentPlayMode)
    {
      // Start playback via intent
      Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      int seekTo = getSeekPosition();
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
      cacheService.setProgress(item.uri, seekTo);

      // Update status text
      CacheItem.CacheState status;
      // For a cached file the label is STREAMING only while the service is already streaming this
      // same file; otherwise PLAYING.
      if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
      {
        status = CacheItem.CacheState.STREAMING;
      }
      else
      {
        status = CacheItem.CacheState.PLAYING;
      }
      setStatusText(status);

      // Start audio service
      startAudioService(playIntent);
    }

    else if (startStreaming)
    {
      // Start playback via intent
      Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
      int seekTo = getSeekPosition();
      playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
      cacheService.setProgress(item.uri, seekTo);

      // Update status text
      CacheItem.CacheState status;
      // For streaming the label is PLAYING only while the service already plays this same file
      // locally; otherwise STREAMING.
      if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
      {
        status = CacheItem.CacheState.PLAYING;
      }
      else
      {
        status = CacheItem.CacheState.STREAMING;
      }
      setStatusText(status);

      // Start audio service
      startAudioService(playIntent);
    }

    // Download file, then play it
    else if (autoDownloadAndPlay)
    {
      // No play intent is sent here; downloadFile is called with true, and the returned flag
      // decides whether to show the could-not-start toast.
      String uri = item.uri;
      if (uri != null)
      {
        if (uri.length() > 0)
        {
          // Downloads need storage; without it only a toast is shown and no position is saved.
          if (StorageUtils.isStorageAvailable())
          {
            int seekTo = getSeekPosition();
            cacheService.setProgress(item.uri, seekTo);

            // Download file
            boolean isLocal = cacheService.downloadFile(uri, true);
            if (!isLocal)
            {
              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Pauses playback via background audio service.
   */
  private void pausePlayback()
  {
    // Check if episode is playing
    if (isEpisodePlaying())
    {
      // The cache records PAUSED before the service is asked to pause, so the saved status is
      // already set when the state broadcast arrives.
      if (cacheService != null)
      {
        cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }

      // Pause via service
      Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      // Sent as a service intent, not a direct call, so it also works while the binding is not yet
      // complete.
      startService(pauseIntent);
    }
  }

  /**
   * Requests audio service to start with given action.
   */
  private void startAudioService(Intent intent)
  {
    // startService keeps the audio service running after this screen unbinds; binding is added
    // only when not already bound.
    startService(intent);

    if (!audioBound)
    {
      audioBindPending = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      // When already bound, onServiceConnected will not run again, so the seek bar and buttons are
      // synced here instead.
      syncSeekBar();
    }
  }

  /**
   * Sets the buttons, blinking and status text from the service's current playback state, the same
   * handling as the STATE_CHANGED broadcast; does nothing while unbound.
   */
  private void refreshFromService()
  {
    if (audioService != null)
    {
      // Update UI according to service state
      updateControlButtons(audioService.isPlaying());
      AudioService.PlaybackState playbackState = audioService.getPlaybackState();
      if (playbackState == AudioService.PlaybackState.Playing)
      {
        // Sync UI with service position
        syncSeekBar();

        startBlinking();

        // Show "Playing" text
        setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
      }
      else if (playbackState == AudioService.PlaybackState.Paused)
      {
        stopBlinking();

        // Show "Paused" text
        setStatusText(CacheItem.CacheState.PAUSED);
      }
      else if (playbackState == AudioService.PlaybackState.Stopped)
      {
        // Reset seek bar
        resetSeekBar();

        startBlinking();

        // Show "Stopped" text
        setStatusText(getCacheStatusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
      }
      else if (playbackState == AudioService.PlaybackState.Preparing)
      {
        startBlinking();

        // Check cache status
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            if ((item.isDownloadable()) && ((cacheService == null) || (!cacheService.isCached(item.uri))))
              setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Needs both the timer and the time view; the view is forced visible so a blink starts from the
   * shown state.
   */
  private void startBlinking()
  {
    if ((blinkTimer != null) && (timeCurrentText != null))
    {
      blinkTimer.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stopping leaves the time view in whatever visibility the last tick set.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.stop();
    }
  }

  /**
   * Looks up the seek bar if needed and shows 0:00 even when the bar is missing.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Always looks the seek bar up again, because onStop clears the field. The live service is the
   * source only when it is prepared and holds the shown episode; otherwise the cache's saved
   * progress is used. Does nothing while unbound.
   */
  private void syncSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if ((seekBar != null) && (audioService != null))
    {
      boolean isCurrentPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
      boolean isCurrentEpisode = ((isCurrentPlaylist) && (audioService.trackIndex == trackIndex));

      // The max comes from the service's duration in milliseconds, replacing the estimate
      // showTrack set from the item's duration.
      if ((audioService.isPrepared()) && (isCurrentEpisode))
      {
        seekBar.setMax(audioService.getDuration());

        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        String totalTimeString = "0:00";
        int duration = audioService.getDuration();
        if (duration > 0)
        {
          totalTimeString = TimeFormatter.formatMillis(duration);
        }
        setTotalTimeText(totalTimeString);

        if (audioService.isPlaying())
        {
          // Starts progressUpdater only while playing; it reposts itself afterwards.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        AudioItem item = null;
        if (playlist != null)
        {
          item = playlist.getItem(trackIndex);
        }

        if ((cacheService != null) && (item != null))
        {
          // Saved progress of 0 or less resets the bar to 0:00; with no cache service or item the
          // bar goes to 0 and the time text is left unchanged.
          int position = cacheService.getProgress(item.uri);
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }

      // The listener is set again on every sync; it only reacts to user drags and only while
      // bound.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // A drag seeks the service only when it holds the shown episode; in all cases while
          // bound the time text and the saved progress follow, so a drag on an unloaded episode
          // sets where the next play starts.
          if (fromUser)
          {
            if (audioService != null)
            {
              boolean isCurrentPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
              boolean isCurrentEpisode = ((isCurrentPlaylist) && (audioService.trackIndex == trackIndex));
              if (isCurrentEpisode)
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatMillis(progress));

              if (cacheService != null)
              {
                cacheService.setProgress(getCurrentFile(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });

      // The pause button shows only when the service is playing the shown episode.
      updateControlButtons(audioService.isPlaying() && isCurrentEpisode);
    }
  }

  /**
   * Play and pause visibility are exclusive, and the click on the surrounding buttons view does
   * whichever action the visible button would.
   */
  private void updateControlButtons(boolean isPlaying)
  {
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
    {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Lazily finds the seek bar; callers must check for null because the layout may lack it.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  private void setCurrentTimeText(String text)
  {
    if (timeCurrentText == null)
    {
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentText != null)
    {
      timeCurrentText.setText(text);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeText != null)
    {
      totalTimeText.setText(text);
    }
  }

  /**
   * The timer calls this runnable on each tick, flipping the elapsed-time view between visible and
   * invisible; INVISIBLE keeps the layout from shifting.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (timeCurrentText != null)
      {
        timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Returns the seek bar progress in milliseconds, or 0 when the bar is missing, so playback then
   * starts from the beginning.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null)
    {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * The current file is the shown episode's URI, used as the key for all cache calls and broadcast
   * matching.
   */
  private String getCurrentFile()
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        return item.uri;
      }
    }
    // An empty string here never matches a broadcast, because every matcher first requires a
    // non-empty file.
    return "";
  }

  private boolean isCurrentFile(String file)
  {
    return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
  }

  private boolean isDownloading(String file)
  {
    if (cacheService == null)
    {
      return false;
    }

    // Without the cache service the file counts as not downloading.
    return (cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
  }

  private boolean isQueuedOrDownloading(String file)
  {
    if (cacheService == null)
    {
      return false;
    }

    CacheItem.CacheState status = cacheService.getStatus(file);
    // Unlike isDownloading, a file waiting in the queue also counts.
    return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
  }

  private boolean canStartDownload(String file)
  {
    if (cacheService == null)
    {
      return false;
    }

    CacheItem.CacheState status = cacheService.getStatus(file);
    // With no cache service downloads are never offered; otherwise any status other than these
    // four, including a cancelled or failed one, allows a new download.
    return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED)
        && (status != CacheItem.CacheState.PLAYING);
  }

  private void updateCacheStatus(String file)
  {
    if (cacheService != null)
    {
      setStatusText(cacheService.getStatus(file));
    }
  }

  /**
   * NONE stands in when the cache service is unavailable.
   */
  private CacheItem.CacheState getCacheStatus(String file)
  {
    if (cacheService != null)
    {
      return cacheService.getStatus(file);
    }

    return CacheItem.CacheState.NONE;
  }

  /**
   * Example: with status DOWNLOADED and default PLAYING, DOWNLOADED is returned; with NONE or no
   * cache service, PLAYING is returned.
   */
  private CacheItem.CacheState getCacheStatusOrDefault(String file, CacheItem.CacheState defaultValue)
  {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (cacheService != null)
    {
      status = cacheService.getStatus(file);
    }

    if (status != CacheItem.CacheState.NONE)
    {
      return status;
    }

    return defaultValue;
  }

  private void restoreSeekProgress(String file)
  {
    // Show saved position of file
    if (cacheService != null)
    {
      int progress = cacheService.getProgress(file);
      // A saved 0 leaves the bar where it is, so this never moves an existing position back to the
      // start.
      if (progress > 0)
      {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
    {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null)
    {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * STOPPED and READY clear the line; every other state shows its label.
   */
  private void setStatusText(CacheItem.CacheState status)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      // No text for these statuses
      if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
      {
        statusText.setText("");
      }
      else
      {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Free text, used for progress, buffering, deleted and error messages that have no CacheState.
   */
  private void setStatusMessage(String message)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      statusText.setText(message);
    }
  }

  /**
   * Keeps references to the four items whose visibility changes at runtime; updateMenuItems and
   * onPrepareOptionsMenu toggle them.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Get menu items
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // Setup icons
    if (showShareButton)
    {
      MenuItem actionShare = menu.findItem(R.id.share);
      if (actionShare != null)
      {
        actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (actionShare != null)
      {
        actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionShare.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The base class is given the inflater and menu to finish setting up the toolbar menu.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Runs on each menu refresh and sets all four dynamic items from current state, so it overrides
   * whatever updateMenuItems set.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Adjust visibility of "Goto current item"
    if (gotoCurrentItem != null)
    {
      if ((playlist != null) && (audioService != null))
      {
        boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // The goto item is shown when the service holds this playlist and the playlist's current
        // index is set and differs from the shown track.
        gotoCurrentItem.setVisible((isPlaylistInService) && (currentIndex != -1) && (currentIndex != trackIndex));
      }
      else
      {
        gotoCurrentItem.setVisible(false);
      }
    }

    // Adjust visibility of "Download" menu item
    if ((downloadsEnabled) && (cacheService != null) && (playlist != null))
    {
      // The download items are shown only when downloads are enabled and the cache service and
      // playlist are both available; otherwise all three are hidden.
      String mediaUri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = ((item != null) && (item.isDownloadable()));
      boolean isCached = ((isDownloadable) && (cacheService.isCached(mediaUri)));
      // Here isLocalFile is true for a downloadable item that is not yet cached, which is when
      // download or cancel can apply.
      boolean isLocalFile = ((isDownloadable) && (!isCached));

      // Show "Download" or "Cancel" menu item
      if (downloadItem != null)
      {
        downloadItem.setVisible((isLocalFile) && (canStartDownload(mediaUri)));
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible((isLocalFile) && (isQueuedOrDownloading(mediaUri)));
      }
      // Show/hide "Delete" button
      if (deleteItem != null)
      {
        deleteItem.setVisible(isCached);
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Actions needing the cache service call it directly while bound and fall back to a service
   * intent with FROM_URI otherwise; cancel has no fallback and does nothing while unbound.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handledItem = true;
    Intent intent = null;
    switch (item.getItemId())
    {
    case R.id.cancel_download:

      // Check if cache service available
      if (cacheService != null)
      {
        // Cancel download
        cacheService.cancelDownload(getCurrentFile());
      }

      break;

    case R.id.delete:

      // Check if cache service available
      if (cacheService != null)
      {
        // Delete selected file from cache
        cacheService.deleteFile(getCurrentFile());
      }
      else
      {
        // Delete selected file from cache
        intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
        startService(intent);
      }

      break;

    // Download the current track
    case R.id.download:

      // Check if cache service available
      if (cacheService != null)
      {
        // Start download
        cacheService.downloadFile(getCurrentFile(), false);
      }
      else
      {
        // Download file
        intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
        startService(intent);
      }

      break;

    // Move to the current track
    case R.id.goto_current_track:

      // Jumps to the playlist's current track, or shows a toast naming why not; the item counts as
      // handled either way.
      int errorString = 0;

      if (playlist != null)
      {
        int index = playlist.getCurrentIndex();
        if (index != -1)
        {
          showTrack(index);
          return true;
        }
        else
        {
          errorString = R.string.no_current_track;
        }
      }
      else
      {
        errorString = R.string.error_no_playlist;
      }

      Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
      return true;

    // Show preferences activity
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      break;

    // Share the current track
    case R.id.share:
      // Without a playlist the activity title is shared. Otherwise the text is the title, then
      // artist, album and date in parentheses, separated by commas, when present, then the URI.
      // Example: "Ep 1", artist "A", no album, parseable date gives "Ep 1 (A, <short date>)
      // <uri>".
      String trackName = "";
      String messageText = getTitle().toString();
      if (playlist != null)
      {
        AudioItem audioTrack = playlist.getItem(trackIndex);
        if (audioTrack != null)
        {
          trackName = audioTrack.title;

          String artist = audioTrack.artist;
          String album = audioTrack.album;
          String date = audioTrack.date;

          boolean hasArtist = ((artist != null) && (artist.length() > 0));
          boolean hasAlbum = ((album != null) && (album.length() > 0));
          boolean hasDate = ((date != null) && (date.length() > 0));

          if (hasArtist || hasAlbum || hasDate)
          {
            trackName += " (";

            if (hasArtist)
            {
              trackName += artist;
              if (hasAlbum)
              {
                trackName += ", " + album;
              }
              if (hasDate)
              {
                Date dateDate = DateParser.parse(date);
                if (dateDate != null)
                {
                  trackName += ", " + DateUtils.formatDateTime(this, dateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            }
            else if (hasAlbum)
            {
              trackName += album;
              if (hasDate)
              {
                Date dateDate = DateParser.parse(date);
                if (dateDate != null)
                {
                  trackName += ", " + DateUtils.formatDateTime(this, dateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            }
            else if (hasDate)
            {
              Date dateDate = DateParser.parse(date);
              if (dateDate != null)
              {
                trackName += DateUtils.formatDateTime(this, dateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }

            trackName += ")";
          }

          trackName += " ";
          trackName += audioTrack.uri;
        }

        messageText = trackName;
      }

      // Sent as plain text through the system share chooser, wrapped in the listening_to string.
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
      startActivity(intent);
      break;

    case R.id.stop:

      // Stop goes to the service only while it holds this playlist, whichever track is playing.
      if (isPlaylistPlaying())
      {
        intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }

      break;

    case R.id.rewind:

      if (isPlaylistPlaying())
      {
        // Rewinds whatever the service is playing from this playlist and clears the saved position
        // of the playlist's current item, which may not be the shown one; the seek bar resets only
        // when the shown episode is the loaded one.
        audioService.seekTo(0);

        if (cacheService != null)
        {
          if (playlist != null)
          {
            AudioItem audioTrack = playlist.getCurrentItem();
            if (audioTrack != null)
            {
              cacheService.setProgress(audioTrack.uri, 0);
            }
          }
        }

        if (getSeekBar() != null)
        {
          if (isEpisodePlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }

      break;

    default:

      // Pass click event to super class
      handledItem = super.onOptionsItemSelected(item);
      break;
    }

    return handledItem;
  }

  /**
   * Same actions as the options menu plus play, stream, pause and download-and-play. Play and
   * stream share startPlayback, differing only in the player type passed.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handledItem = true;
    Intent intent;
    switch (item.getItemId())
    {

    case MENU_PLAY:

      startPlayback(playerType);

      // Log analytics
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11058");

      break;

    case MENU_DOWNLOAD_AND_PLAY:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Download-and-play attaches a pending intent that would start this track's playback,
        // built with a fresh request code so it does not reuse an earlier pending intent.
        if (audioItem != null)
        {
          // Get unique request code
          int requestCode = RequestCodes.next();

          // Create play intent
          PendingIntent playIntent = Podcast11058.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

          // Check if cache service available
          if (cacheService != null)
          {
            // Download file
            cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
          }
          else
          {
            // Download file
            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
            startService(intent);
          }

          // Log analytics
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast Episode", "Play", "Podcast11058");
        }
      }

      break;

    case MENU_DOWNLOAD:

      // Check if cache service available
      if (cacheService != null)
      {
        // Start download
        cacheService.downloadFile(getCurrentFile(), false);
      }
      else
      {
        // Download file
        intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
        startService(intent);
      }

      break;

    case MENU_STREAM:

      // Forces streaming whatever the preferred mode, though cached, local and asset items still
      // play from their own source.
      startPlayback(PlayerType.STREAM);

      // Log analytics
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast11058");

      break;

    case MENU_CANCEL_DOWNLOAD:

      // Check if cache service available
      if (cacheService != null)
      {
        // Cancel download
        cacheService.cancelDownload(getCurrentFile());
      }

      break;

    // pausePlayback repeats the same episode check.
    case MENU_PAUSE:

      if (isEpisodePlaying())
      {
        pausePlayback();
      }

      break;

    case MENU_STOP:

      if (isPlaylistPlaying())
      {
        intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }

      break;

    // Same rewind as the options menu: service to 0, the current item's saved position cleared,
    // the seek bar reset only for the loaded episode.
    case MENU_REWIND:

      if (isPlaylistPlaying())
      {
        audioService.seekTo(0);

        if (cacheService != null)
        {
          if (playlist != null)
          {
            AudioItem audioTrack = playlist.getCurrentItem();
            if (audioTrack != null)
            {
              cacheService.setProgress(audioTrack.uri, 0);
            }
          }
        }

        if (getSeekBar() != null)
        {
          if (isEpisodePlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
      }

      break;

    case MENU_DELETE:

      // Check if cache service available
      if (cacheService != null)
      {
        // Delete selected file from cache
        cacheService.deleteFile(getCurrentFile());
      }
      else
      {
        // Delete selected file from cache
        intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
        startService(intent);
      }

      break;

    default:
      handledItem = super.onContextItemSelected(item);
    }

    return handledItem;
  }

  /**
   * The activity is finished before the default back handling runs.
   */
  public void onBackPressed()
  {
    // Leave activity
    finish();

    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Reloads the banner into the same container as onCreate when a delayed load is triggered.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Builds the long-press menu from cache and playback state; with no cache service or playlist
   * only the header title is set.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null)
    {
      return;
    }

    // Set title
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Check if cache service and playlist available
    if ((cacheService != null) && (playlist != null))
    {
      // Add menu items if needed
      AudioItem item = playlist.getItem(trackIndex);
      // A downloadable item that is not cached gets download, cancel and stream options; any other
      // item, cached or local, gets play instead.
      if ((item != null) && (item.isDownloadable()) && (!cacheService.isCached(getCurrentFile())))
      {
        // Download and download-and-play appear only while downloads are enabled and nothing
        // blocks a new download.
        if ((downloadsEnabled) && (canStartDownload(getCurrentFile())))
        {
          addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFile()))
        {
          addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        // Determine if episode can be streamed
        boolean isNotLoadableFromCache = false;
        String file = getCurrentFile();

        // Check that file is not already streaming, downloading, downloaded, playing or paused
        boolean hasStatus = false;
        if (cacheService != null)
        {
          CacheItem.CacheState status = cacheService.getStatus(file);
          // Stream is offered only when the file is not streaming, downloading, downloaded,
          // playing or paused; other states such as NONE or QUEUED allow it.
          if ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED)
              && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED))
          {
            hasStatus = true;
          }
        }

        // Show "Stream" menu if file can be streamed
        if (hasStatus)
        {
          isNotLoadableFromCache = true;
        }

        if (isNotLoadableFromCache)
        {
          addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        // Show/hide "Pause" button
        if ((isEpisodePlaying()) && (audioService.isPlaying()))
        {
          // Pause and stop appear only for the loaded episode: pause while playing, stop while
          // playing or paused.
          addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        // Show "Stop" menu
        if ((isEpisodePlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
        {
          addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      }
      else
      {
        // Show/hide "Play" button

        if (audioService == null)
        {
          if ((!isEpisodePlaying()) || (!audioService.isPlaying()))
          {
            addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
        }
        else
        {
          // Play appears unless the shown episode is already playing, so a paused or other episode
          // can be started from here.
          if ((!isEpisodePlaying()) || (!audioService.isPlaying()))
          {
            addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }

          if ((isEpisodePlaying()) && (audioService.isPlaying()))
          {
            addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          // Show "Stop" menu
          if ((isEpisodePlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Show/hide "Rewind" button
      if (seekBar != null)
      {
        // Rewind appears only when the seek bar is past 0, whether from live playback or a
        // restored position.
        if (seekBar.getProgress() > 0)
        {
          addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
      }

      // Show/hide "Delete" button
      if (cacheService.isCached(getCurrentFile()))
      {
        // Delete is checked for every item, cached or not, within this branch.
        addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Adds an item only if its id is not already in the menu, so one id never appears twice when the
   * base class or an earlier step has added it.
   */
  private static void addContextMenuItem(ContextMenu menu, int id, int resId)
  {
    if (menu.findItem(id) == null)
    {
      menu.add(Menu.NONE, id, Menu.NONE, resId);
    }
  }

  /**
   * Applies toolbar color to activity theme.
   *
   * @param swatchColor Toolbar color
   * @param swatchTitleTextColor Toolbar title text color
   */
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor)
  {
    if (swatchColor != -1)
    {
      // A swatch color is kept and painted behind the controls and the episode header; -1 leaves
      // their backgrounds as they are.
      toolbarColor = swatchColor;

      // Apply toolbar color to content area
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
      {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null)
      {
        episodeHeaderLayout.setBackgroundColor(toolbarColor);
      }

    }

    // Setup header icons
    applyToolbarColor(swatchTitleTextColor);
  }

  /**
   * Applies new content view resource to activity.
   */
  protected void setContentView()
  {
    // Tells the base class which layout to inflate; every view id looked up in this class must
    // exist in audio_episode_main or its inflated controls.
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * A text color of -1 falls back to the text color of the toolbar theme; if the theme has no
   * toolbar theme attribute, the current toolbarIconColor is kept.
   */
  private void applyToolbarColor(int swatchTitleTextColor)
  {
    if (swatchTitleTextColor == -1)
    {
      int toolbarThemeResId = ThemeUtils.getAttributeResourceId(Podcast11058_Episode.this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
        Context themedContext = ThemeUtils.createThemedContext(Podcast11058_Episode.this, toolbarThemeResId);
        toolbarIconColor = ThemeUtils.getTextColor(themedContext);
      }
    }
    else
    {
      toolbarIconColor = swatchTitleTextColor;
    }

    // The play and pause icons are tinted with SRC_IN, which keeps their shape and replaces their
    // color, and the five texts take the same color so the controls match the header.
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null)
      v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.pause);
    if (v != null)
      v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(toolbarIconColor);
    tv = (TextView) findViewById(R.id.status_text);
    if (tv != null)
      tv.setTextColor(toolbarIconColor);
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(toolbarIconColor);
    tv = (TextView) findViewById(R.id.track_text);
    if (tv != null)
      tv.setTextColor(toolbarIconColor);
    tv = (TextView) findViewById(R.id.date_text);
    if (tv != null)
      tv.setTextColor(toolbarIconColor);
  }
}
