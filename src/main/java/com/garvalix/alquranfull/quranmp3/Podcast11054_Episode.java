/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * onStart fetches the playlist, shows the saved or requested track, binds the audio service and
 * the audio cache service, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers, so that wiring exists only between those
 * two calls. User actions on the play and pause buttons, the context menu and the options menu
 * become intents or direct calls to the two services. The service connections and receivers feed
 * state back into the status text, seek bar, play/pause buttons and menu items. trackIndex names
 * the episode on screen, and most checks compare it and the playlist with the service's to decide
 * whether live playback state belongs to this screen.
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

public class Podcast11054_Episode extends AndromoActivity
{

    /**
     * Index of this activity in the app's activity list, found once in onCreate through
     * AppUtils.getActivityIndex; showTrack passes it to AppUtils.getActivityName to build the
     * analytics category.
     */
    int themeIndex = -1;
    /**
     * Position in the playlist of the episode on screen, -1 until showTrack accepts an index. It
     * is saved as "Track" in onSaveInstanceState and compared with audioService.trackIndex to tell
     * whether the service is on this episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareEnabled = true;
    /**
     * Play mode for the play button and the Play context item; onStart replaces it with the
     * preference from PodcastPreferences. playTrack tests only for STREAM, and any other value
     * sends an uncached downloadable item to the download path.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once at a time.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set by the connection callback and cleared in onStop or on disconnect; callers check it for
     * null directly or through isPlaylistActive and isCurrentTrackPlaying.
     */
    private AudioService audioService;
    /**
     * audioBinding is set when bindService is called and audioConnected when the connection
     * delivers a service; onStart binds only while both are false, so a bind still pending is not
     * issued a second time.
     */
    private boolean audioBinding;
    private boolean audioConnected;
    private AudioCacheService cacheService;
    /**
     * Same pair for the cache service: cacheBinding while the bind is pending, cacheBound once the
     * connection has fired.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Playlist on screen, taken from Podcast11054_PlaylistManager; when the audio connection finds
     * the same playlist in the service, this field is switched to the service's own Playlist
     * object.
     */
    private Playlist playlist;
    private int tintColor = -1 ^ (1 << 29);
    /**
     * Last toolbar swatch color, also used as the background of the controls bar and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * These references are captured in onCreateOptionsMenu and toggled later by
     * onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem. They are null until the
     * options menu is first created, which those methods check.
     */
    private MenuItem gotoTrackItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
	private MenuItem deleteItem;

    /**
     * View references looked up lazily by the small getter and setter helpers below; onStop nulls
     * statusView and seekBar so they are looked up again after a restart.
     */
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() 
    {
        return getResources().getStringArray(R.array.activity_000_classes); 
    }

	@Override
	protected boolean isParentReachable() 
    {
		return reachabilityChecker.isReachable(this, "material"); 
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the backgrounds alone; any other value is kept in toolbarColor and
        // paints the controls bar and the episode header when those layouts are present.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        // The text color is applied whatever the swatch; with -1, applyTint falls back to the
        // toolbar theme's color.
        applyTint(textColor);
    }

    /**
     * Sets tintColor and applies it to the play and pause icons and to the five header text views,
     * skipping any view the layout lacks. With -1 it looks up the toolbar_theme attribute; if that
     * resolves to 0, tintColor keeps the value it already had, so the first call starts from the
     * field's initial value.
     */
    private void applyTint(int color)
    {
        if (color == -1) 
        {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) 
            {
                // use the primary text color of the toolbar theme
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
            }
        } else
            tintColor = color;

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(tintColor);
        text = (TextView)findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(tintColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11054_activity_title);
    }

    /**
     * Taken in onCreate; every receiver here registers through this in-process manager, so it only
     * hears broadcasts sent within the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static and only read here: it gates the download, cancel and delete entries of both the
     * context menu and the options menu.
     */
    private static boolean showDownloadOptions = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11054_activity_title);

        // The music_controls stub is swapped for the episode_controls layout; if inflation returns
        // nothing the stub is hidden so no empty space is left.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps whatever id its own layout gives it
            // rather than taking a new one.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // A long press on either button opens the context menu; which of the two is visible is
        // decided later by updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The whole button area also opens the context menu; its click listener is assigned later
        // by updatePlayPauseButtons.
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        if (themeIndex == -1) 
            themeIndex = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11054");
        
        // Only the index is restored here; onStart shows that track once it has fetched the
        // playlist.
        if (savedInstanceState != null) 
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) 
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) 
        {
            Intent intent = getIntent();
            if (intent != null) 
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11054_PlaylistManager.getCurrentPlaylist(); 
                showTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTint(-1);
    }

    @Override
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
  
    @Override
    protected void setContentView() 
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A reused instance takes the new intent and shows the requested track. The playlist is
     * replaced only when the manager currently has one, and an intent without TRACK_INDEX leaves
     * the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlaylist = Podcast11054_PlaylistManager.getCurrentPlaylist(); 
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {   
        super.onSaveInstanceState(outState);
        // Read back in onCreate as trackIndex.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Sets up everything onStop tears down: shows the track, reads the play mode, binds the audio
     * service, starts and binds the cache service, registers the three receivers and fills the
     * seek bar.
     */
    @Override
    public void onStart() 
    {
        super.onStart();

    	if (playlist == null)
            playlist = Podcast11054_PlaylistManager.getCurrentPlaylist(); 
        if (playlist != null) 
        {
            // A track already chosen (restored or shown before) takes precedence over the intent's
            // TRACK_INDEX; the intent is only consulted while trackIndex is still -1.
            if (trackIndex != -1) 
                showTrack(trackIndex);
            else 
            {
                Intent intent = getIntent();
                if (intent != null) 
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies as soon as the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind passes player type 2, the same value playTrack and the connection callback put
        // on the service and that the STATE_CHANGED receiver checks.
        if (!audioConnected && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises the bound service's priority.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        if (cacheBound && cacheService != null)
        {
            // Still bound from an earlier start, so the cache files are reloaded directly with the
            // same two calls the connection callback makes on a fresh bind: the shared file first,
            // then this podcast's file merged into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11054_cache.dat");
        }

        // Receivers are registered again on each start because onStop unregisters and nulls them.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Fills the bar from the live service or the stored progress; with no service bound yet it
        // does nothing, and the connection callback calls it again once the service arrives.
        refreshSeekBar();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    /**
     * Asks AudioCacheService to save the cache while cacheService still holds the bound instance,
     * then unbinds only what is connected and unregisters the receivers so no broadcast reaches
     * this screen while it is stopped.
     */
    @Override
    public void onStop() 
    {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioConnected) 
        {
            // The flags are cleared together with the reference so the next onStart binds again.
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound) 
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // With seekBar null, a progressUpdater tick still pending finds no bar and stops
        // rescheduling itself.
        statusView = null;
        seekBar = null;
    }
  
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
      
    /**
     * Entries are added only when both the cache service and a playlist are available; otherwise
     * the menu shows just its header. A downloadable item not yet cached gets download, cancel and
     * stream choices plus pause and stop; a cached or non-downloadable one gets play, pause and
     * stop. Rewind and delete are checked in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) 
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) 
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFileName())) 
            {
                // Download choices appear only while the file's status allows a new download, as
                // decided by canDownload.
                if (showDownloadOptions && canDownload(getCurrentFileName())) 
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) 
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                CacheItem.CacheState status = getCacheStatus(getCurrentFileName());
                if (status != CacheItem.CacheState.STREAMING 
                    && status != CacheItem.CacheState.DOWNLOADING 
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING 
                    && status != CacheItem.CacheState.PAUSED) 
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackPlaying() && audioService.isPlaying()) 
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) 
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else 
            {
                // With no service bound, isCurrentTrackPlaying() is false, so this branch always
                // adds Play.
                if (audioService == null) 
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) 
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                } else 
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) 
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) 
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) 
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) 
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete appears for any file the cache already holds.
            if (cacheService.isCached(getCurrentFileName()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids 11 to 19 are the values onContextItemSelected switches on; an item is added only if the
     * menu does not already hold that id, keeping one entry per id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int nameResourceId) 
    {
        if (menu.findItem(itemId) == null) 
            menu.add(0, itemId, 0, nameResourceId);
    }

    /**
     * Plays the shown track in the preferred playerType and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11054");
        }
    }
    /**
     * One instance of each listener is shared by the button and by controlsView, whose click
     * target updatePlayPauseButtons swaps between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Cases that return inside the switch skip the analytics event at the end. Only stream, play,
     * and download-and-play with an item found break out and log a Play event; e.g. Pause returns
     * true without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case 11: // download and play
                if (playlist != null) 
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) 
                    {
                        // The PendingIntent from Podcast11054.getServicePendingIntent is handed to
                        // the cache service as the autoplay action; a fresh code from
                        // RequestCodes.next() keeps it from matching and replacing an earlier
                        // PendingIntent.
                        int notificationId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast11054.getServicePendingIntent(this, playlist, trackIndex, playlistItem.title , notificationId);
                        // With the service bound the call is direct; otherwise the same request is
                        // sent as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY and
                        // AUTOPLAY_INTENT extras, which starts the service if needed.
                        if (cacheService != null) 
                            cacheService.downloadFile(getCurrentFileName(), false, true, autoPlayIntent);
                        else 
                        {
                            Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                            cacheIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (cacheService != null) 
                    cacheService.downloadFile(getCurrentFileName(), false);
                else 
                {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound service; without it nothing is sent.
                if (cacheService != null) 
                    cacheService.cancelDownload(getCurrentFileName());
                return true;
            case 14: // stream
                playTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playTrack(playerType);
                break;
            case 16: // pause
                if (isCurrentTrackPlaying()) 
                    pausePlayback();
                return true;
            case 17: // stop
                // STOP is sent only when the service holds this playlist, whatever track it is on.
                if (isPlaylistActive()) 
                {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18: // rewind
                // Seeks the service to 0 and clears the stored progress of the playlist's current
                // item, which can differ from the shown track; the bar is reset only if the
                // service is on the shown track.
                if (isPlaylistActive()) 
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) 
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) 
                            cacheService.setProgress(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) 
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) 
                    cacheService.deleteFile(getCurrentFileName());
                else 
                {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11054");
        return true;
    }

    /**
     * Keeps references to the items other methods toggle; their visibility is then set in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            // Share is pinned to the action bar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Goto-track shows only when the service holds this playlist, the playlist has a
                // current index, and that index is not the one on screen; e.g. current index 4
                // while trackIndex is 2 makes it visible, and choosing it calls showTrack(4).
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex(); 
                gotoTrackItem.setVisible(sameTrack && position != -1 && position != trackIndex);
            } else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        if (showDownloadOptions && cacheService != null && playlist != null) 
        {
            String currentFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // isDownloadable here means downloadable and not yet cached; delete instead requires
            // the file to be cached.
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isCached(currentFile));
            if (downloadItem != null) 
                downloadItem.setVisible(isDownloadable && canDownload(currentFile)); 
            if (cancelDownloadItem != null) 
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            if (deleteItem != null) 
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileName()));
        } else 
        {
            if (downloadItem != null) 
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null) 
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null) 
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Preferences and share build an intent and break to the startActivity call below; every other
     * handled item acts directly and returns true. Ids not matched fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent intent = null;
        // Computed once before the switch from the shown item's uri; it is an empty string when no
        // item is shown.
        String currentFile = getCurrentFileName();

        switch (item.getItemId()) 
        {
            case R.id.preferences :
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int position = playlist.getCurrentIndex();
                    if (position != -1)
                        showTrack(position);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) 
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) 
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) 
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) 
                            cacheService.setProgress(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) 
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (cacheService != null) 
                    cacheService.downloadFile(currentFile, false);
                else 
                {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", currentFile);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) 
                    cacheService.cancelDownload(currentFile);
                return true;
            case R.id.delete:
                if (cacheService != null) 
                    cacheService.deleteFile(currentFile);
                else 
                {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", currentFile);
                    startService(serviceIntent);
                }
                return true;
            case R.id.share:
                String shareText = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        shareText = playlistItem.title;
                        String author = playlistItem.artist;
                        String album = playlistItem.album;
                        String pubDate = playlistItem.date;
                        boolean haveAuthor = author != null && author.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean havePubDate = pubDate != null && pubDate.length() > 0;
                        // Builds "title (author, album, date) uri", leaving out absent parts and
                        // their commas; e.g. with only an album and a parseable date the text is
                        // "title (album, <formatted date>) uri". A date DateParser can't read is
                        // left out.
                        if (haveAuthor || haveAlbum || havePubDate)
                        {
                            shareText += " (";
                            if (haveAuthor)
                            {
                                shareText += author;
                                if (haveAlbum)
                                    shareText += ", " + album;
                                if (havePubDate)
                                {
                                    Date parsedPubDate = DateParser.parse(pubDate);
                                    if (parsedPubDate != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else
                            if (haveAlbum)
                            {
                                shareText += album;
                                if (havePubDate)
                                {
                                    Date parsedPubDate = DateParser.parse(pubDate);
                                    if (parsedPubDate != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else
                            if (havePubDate)
                            {
                                Date parsedPubDate = DateParser.parse(pubDate);
                                if (parsedPubDate != null)
                                    shareText += DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            shareText += ")";
                        }
                        shareText += " " + playlistItem.uri;
                    }
                } else
                {
                    // Without a playlist the activity title is shared on its own.
                    shareText = activityTitle;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string resource before sending.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
        }
        if (intent != null) 
        {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flipped by the blink runnable below; it decides whether the next tick shows or hides the
     * current time view.
     */
    private boolean blinkVisible;
    /**
     * Runnable handed to BlinkTimer, controlled by startBlinking and stopBlinking; each run flips
     * the current time view between visible and invisible, and does nothing until that view has
     * been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a service state onto the buttons, seek bar, blinking and status text; syncPlaybackState
     * applies the same mapping to the service's current state. While playing or stopped, a cache
     * status other than NONE is shown in place of the PLAYING or STOPPED label.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) 
    {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing)
        {
            refreshSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
        }
        else
        if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else
        if (state == AudioService.PlaybackState.Stopped)
        {
            // Stopped puts the bar back to 0 and the time to 0:00.
            resetSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
        } else
        if (state == AudioService.PlaybackState.Preparing)
        {
            // Buffering is shown only for a downloadable item the cache does not hold, since a
            // cached file is read locally.
            startBlinking();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri)))
                    showStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Keeps the bar and time text in step with the service once a second. The bar moves only when
     * the service holds this playlist at the shown track, but the loop keeps rescheduling while
     * the service plays anything; it ends once playback pauses or stops, the service is gone, or
     * seekBar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() 
        {
            if (seekBar != null) 
            {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
                {
                    if (isPlaylistActive() && audioService.trackIndex == trackIndex) 
                    {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows 0:00 with the bar at the start.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The button area around play and pause; its click listener follows the playing state.
     */
    private View controlsView;

    /**
     * Created on the main thread and used to restore the status text 4500 ms after a delete
     * broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * On connect, reconciles this screen's playlist with the service's. An empty service takes
     * this playlist; the same playlist makes the activity adopt the service's object; a different
     * one is replaced only when the service is not preparing, playing or paused, so a playlist
     * still in use is left alone. Without a playlist of its own, the activity adopts the service's
     * one if it fits the checks below.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            // serviceRef.get() can return null; the callback then ends early and audioConnected
            // stays false.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            if (audioService == null)
                return;
            audioConnected = true;
            refreshSeekBar();
            if (playlist != null) 
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Case 1: the service has no playlist or an empty one, so it takes this one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    // Setting playerType to 2 matches the value the STATE_CHANGED receiver and the
                    // fallback below test.
                    audioService.playerType = 2;
                } 
                else 
                if (playlist.isSamePlaylist(servicePlaylist)) 
                    playlist = servicePlaylist;
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Redraws the menu so goto-track and the download items reflect the bound service.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on the item shown here, blinking is stopped to
                    // match the paused display.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused)
                        {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null && current.isSameAs(audioService.getCurrentItem()))
                                stopBlinking();
                        }
                    }
                }
                return;
            }

            // no playlist yet: adopt the service's playlist if it was started by this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
            {
                String className = getClass().getName();
                // The service's playlist is adopted only if it records this exact class name, or a
                // fragment this class name contains; the shown track then jumps to the playlist's
                // current index.
                if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment))
                {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
      
        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            // Clears the reference so the null checks elsewhere skip the service.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the shared cache file and merges this podcast's own cache file into it,
     * then shows the shown item's cache status and refreshes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) 
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11054_cache.dat");

                if (playlist != null) 
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) 
                    {
                        updateCacheStatus(item.uri);
                        // When the audio service is on this playlist and track, the live position
                        // from refreshSeekBar takes precedence, so the stored progress is restored
                        // only otherwise.
                        boolean samePlaylist = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!samePlaylist) 
                            restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }
      
        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Turns audio service broadcasts into screen updates; STATE_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR do work, NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) 
            {
                String playbackStateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem extraCurrentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // The state applies here only if it comes from player type 2, the broadcast item
                // is the playlist's current item, and that current item is the shown track.
                // Otherwise the idle look is shown: bar at 0, play button, blinking time; e.g. the
                // service moving on to track 5 while track 3 is on screen.
                if (extraPlayerType == 2 
                    && playlist != null && extraCurrentItem != null 
                    && playlist.getCurrentIndex() == trackIndex 
                    && extraCurrentItem.isSameAs(playlist.getCurrentItem())) 
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other value, null included.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    onPlaybackStateChanged(playbackState);
                    if (AudioService.PlaybackState.valueOf(playbackStateName) == AudioService.PlaybackState.Playing) 
                        updateGotoTrackItem();
                } 
                else 
                {
                    // Any state that does not concern the shown track resets this screen to
                    // stopped.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } 
            else
            if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) 
            {
                String eventFilename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // Only positions for the shown file move the bar and time text.
                if (isCurrentFile(eventFilename)) 
                {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) 
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Each position is also stored in the cache, so the track resumes there when
                    // shown again later.
                    if (cacheService != null) 
                        cacheService.setProgress(eventFilename, position);
                }
            } 
            else
            if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                // nothing to update for now-playing text
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) 
            {
                int index = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track while it plays this playlist; a broadcast
                // for the track already shown changes nothing.
                if (index != trackIndex && isPlaylistActive()) 
                    showTrack(index);
            } 
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action) && audioService != null) 
                showCacheStatus(CacheItem.CacheState.ERROR);
        }
    }
    
    /**
     * Turns cache service broadcasts into status text, progress bar and menu updates; the
     * file-related actions act only when the FROM_URI or FILE extra equals getCurrentFileName(),
     * so other episodes' events are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) 
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11054_cache.dat"))) 
                    updateMenuItems();
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                    updateMenuItems();
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
            {
                // A finished download and a file found already cached are handled alike: the
                // progress bar is hidden, the menu refreshed, and DOWNLOADED shown and stored.
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (currentFile != null && cacheService != null && playlist != null) 
                    {
                        // A position of -1 marks that no audio service is on this track. In that case
                        // only the DOWNLOADED status is stored, without a position.
                        int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (position != -1) 
                            cacheService.setProgressAndStatus(currentFile, position, CacheItem.CacheState.DOWNLOADED);
                        else 
                            cacheService.setStatus(currentFile, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms, then is replaced by the live playback
                    // state if the service plays or is paused, or else by the file's cache status.
                    if (handler != null) 
                    {
                        handler.postDelayed(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                if (audioService != null) 
                                {
                                    if (audioService.isPlaying()) 
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    else 
                                    if (audioService.isPaused()) 
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    else 
                                    if (cacheService != null) 
                                        showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                                } 
                                else 
                                if (cacheService != null) 
                                    showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast confirms the delete while the status text still shows the deleted
                    // message.
                    Toast.makeText(Podcast11054_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    // A non-empty message is shown through the error_message string; without one,
                    // the generic ERROR label is used.
                    String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) 
                        showStatusMessage(context.getString(R.string.error_message, error));
                    else 
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
            {
                // This action carries the file in FILE rather than FROM_URI, and the new state as
                // a CacheState constant name that valueOf turns back into the enum.
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (status != null) 
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors file download progress, cancellation and errors for the shown file into the status
     * text, the download progress bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    long downloaded = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the bar works in kilobytes from
                    // TimeFormatter.toKilobytes and hides once the downloaded amount reaches the
                    // total; e.g. 300 of 1200 KB keeps it visible at a quarter. With a total of 0
                    // only the byte count is shown and the bar is untouched.
                    if (total > 0) 
                    {
                        showStatusMessage(TimeFormatter.formatByteProgress(context, downloaded, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int downloadedKb = TimeFormatter.toKilobytes(downloaded);
                        int totalKb = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) 
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) 
                        {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(downloadedKb);
                            // When downloadedKb equals totalKb the bar is hidden.
                            downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } 
                    else 
                        showStatusMessage(TimeFormatter.formatByteProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    updateMenuItems();
                }
            } 
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } 
            else 
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) 
            {
                String currentFile = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileName())) 
                {
                    String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) 
                        showStatusMessage(context.getString(R.string.error_message, error));
                    else 
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The shown item's uri is the key for every cache lookup, download and status check here; with
     * no playlist or no item at trackIndex an empty string is returned.
     */
    private String getCurrentFileName() 
    {
        if (playlist != null) 
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) 
                return item.uri;
        }
        return "";
    }

    /**
     * Plays the shown item, given a playlist and a valid trackIndex; a bound service first takes
     * this playlist with caching on. Local or asset items and cached downloads play at once from
     * the bar's position; an uncached download streams in STREAM mode, or else is queued for
     * download when canDownload and storage allow. Live streams and remote items that are not
     * downloadable start nothing.
     */
    private void playTrack(PlayerType playerType) 
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) 
        {
            if (audioService != null) 
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) 
            {
                String currentFile = item.uri;
                if (item.isLocal() || item.isAsset())
                {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    // The bar position goes out as SEEK_TO and is stored as the file's progress,
                    // so service and cache agree; e.g. a bar at 120000 starts playback two minutes
                    // in.
                    int pos = getSeekProgress();
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", pos);
                    if (cacheService != null)
                        cacheService.setProgress(currentFile, pos);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
                }
                else
                if (!item.isLiveStream() && item.isDownloadable()) 
                {
                    if (cacheService != null) 
                    {
                        if (cacheService.isCached(currentFile)) 
                        {
                            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int pos = getSeekProgress();
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", pos);
                            cacheService.setProgress(currentFile, pos);
                            // The status reads STREAMING only if the service is already streaming
                            // this same file, otherwise PLAYING.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(serviceIntent);
                        } 
                        else if (playerType == PlayerType.STREAM) 
                        {
                            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int pos = getSeekProgress();
                            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", pos);
                            cacheService.setProgress(currentFile, pos);
                            // The reverse check: PLAYING only if the service already plays this
                            // same file locally, otherwise STREAMING.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(serviceIntent);
                        } 
                        else if (canDownload(currentFile)) 
                        {
                            if (currentFile != null && currentFile.length() > 0) 
                            {
                                if (StorageUtils.isStorageAvailable()) 
                                {
                                    // The bar position is stored before the download starts; a
                                    // false return from downloadFile shows an error toast.
                                    cacheService.setProgress(item.uri, getSeekProgress());
                                    if (!cacheService.downloadFile(currentFile, true)) 
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } 
                                else
                                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } 
                    else
                       Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Null or empty never matches, so an empty current file name can't equal an empty extra.
     */
    private boolean isCurrentFile(String file) 
    {
        String currentFile = getCurrentFileName();
        return file != null && file.length() > 0 && file.equals(currentFile);
    }

    /**
     * Acts only when the service holds this playlist at the shown track; the cache status becomes
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() 
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) 
        {
            if (cacheService != null) 
                cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * startService keeps the service running apart from the binding. It binds only when not yet
     * connected, and that connection then refreshes the bar; when already connected the bar is
     * refreshed right away.
     */
    private void startAudioService(Intent serviceIntent) 
    {
        startService(serviceIntent);
        if (!audioConnected) 
        {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } 
        else 
            refreshSeekBar();
    }

    /**
     * Exactly one of play and pause is visible, and the whole controls area gets the matching
     * click: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) 
    {
        if (playButton == null) 
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) 
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (controlsView == null) 
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null) 
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) 
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) 
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void resetSeekBar() 
    {
        if (seekBar == null) 
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) 
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) 
    {
        if (currentTimeView == null) 
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) 
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) 
    {
        if (totalTimeView == null) 
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) 
            totalTimeView.setText(text);
    }

    /**
     * Returns the bar's position, or 0 when the layout has no seek bar.
     */
    private int getSeekProgress() 
    {
        if (getSeekBar() != null) 
            return seekBar.getProgress();
        return 0;
    }

    private SeekBar getSeekBar() 
    {
        if (seekBar == null) 
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Always looks the bar up afresh and needs a bound service. When the service is prepared on
     * this playlist and track, the bar takes its duration and live position and, while playing,
     * starts progressUpdater; otherwise the cache's stored progress for the shown item is shown.
     * The change listener is installed again on each call and the buttons follow whether this
     * track plays.
     */
    private void refreshSeekBar() 
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) 
        {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = samePlaylist && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && currentTrack) 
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
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) 
                    seekBar.postDelayed(progressUpdater, 1000);
            } 
            else 
            {
                AudioItem playlistItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && playlistItem != null) 
                {
                    int progress = cacheService.getProgress(playlistItem.uri);
                    if (progress > 0) 
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } 
                    else 
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } 
                else 
                    seekBar.setProgress(0);
            }
            // A user drag seeks the service only when it is on this track, but always updates the
            // time text and stored progress, so a position chosen before playing is what playTrack
            // later sends as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                {
                    if (fromUser && audioService != null) 
                    {
                        if (isPlaylistActive() && audioService.trackIndex == trackIndex) 
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) 
                            cacheService.setProgress(getCurrentFileName(), progress);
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
            // The pause button shows only when the service plays this very track.
            updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
        }
    }

    /**
     * Goto-track shows while the service holds this playlist but the playlist's current index
     * differs from the shown track; the menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() 
    {
        if (gotoTrackItem != null) 
        {
            boolean itemVisible = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (itemVisible != newVisibility) 
            {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same download, cancel and delete visibility rules as onPrepareOptionsMenu as
     * events arrive, changing only items whose visibility differs and invalidating the menu only
     * then.
     */
    private void updateMenuItems() 
    {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) 
        {
            String currentFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isCached(currentFile));
            if (downloadItem != null) 
            {
                boolean itemVisible = downloadItem.isVisible();
                boolean newVisibility = isDownloadable && canDownload(currentFile);
                if (itemVisible != newVisibility) 
                {
                    menuChanged = true;
                    downloadItem.setVisible(newVisibility);
                }
            }
            if (cancelDownloadItem != null) 
            {
                boolean itemVisible = cancelDownloadItem.isVisible();
                // Here cancel follows the DOWNLOADING state alone.
                boolean newVisibility = isDownloadable && isDownloading(currentFile);
                if (itemVisible != newVisibility) 
                {
                    menuChanged = true;
                    cancelDownloadItem.setVisible(newVisibility);
                }
            }
            if (deleteItem != null) 
            {
                boolean itemVisible = deleteItem.isVisible();
                boolean newVisibility = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileName());
                if (itemVisible != newVisibility) 
                {
                    menuChanged = true;
                    deleteItem.setVisible(newVisibility);
                }
            }
        } 
        else 
        {
            if (downloadItem != null && downloadItem.isVisible()) 
            {
                menuChanged = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) 
            {
                menuChanged = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) 
            {
                menuChanged = true;
                deleteItem.setVisible(false);
            }
        }
        if (menuChanged) 
            supportInvalidateOptionsMenu();
    }

    /**
     * True when the playlist's own current index is the shown track.
     */
    private boolean isCurrentTrack() 
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    /**
     * Adds the track check to isPlaylistActive; it is true while the service is on this track
     * whether it plays, pauses or stops.
     */
    private boolean isCurrentTrackPlaying() 
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private TextView getStatusView() 
    {
        if (statusView == null) 
            statusView = (TextView)findViewById(R.id.status_text);
        return statusView;
    }

    private void showStatusMessage(String message) 
    {
        TextView statusView = getStatusView();
        if (statusView != null) 
            statusView.setText(message);
    }

    /**
     * STOPPED and READY clear the text; any other state shows its label from CacheState.getLabel,
     * so status must not be null.
     */
    private void showCacheStatus(CacheItem.CacheState status) 
    {
        TextView statusView = getStatusView();
        if (statusView != null) 
        {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) 
                statusView.setText("");
            else 
                statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, e.g.
     * NONE, CANCELLED or ERROR; without a cache service no download is allowed.
     */
    private boolean canDownload(String filename) 
    {
        if (cacheService == null) 
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String filename) 
    {
        if (cacheService == null) 
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String filename) 
    {
        if (cacheService == null) 
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String filename) 
    {
        if (cacheService != null) 
            return cacheService.getStatus(filename);
        return CacheItem.CacheState.NONE;
    }

    private void updateCacheStatus(String file) 
    {
        if (cacheService != null) 
        {
            CacheItem.CacheState status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * Moves the bar only for a stored progress above 0; a stored 0 leaves the bar where it is.
     */
    private void restoreSeekProgress(String file) 
    {
        if (cacheService != null) 
        {
            int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) 
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Prefers the cache's own status and falls back only on NONE or no service; e.g. a downloaded
     * file that starts playing shows DOWNLOADED, an uncached one shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) 
    {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) 
            return status;
        return fallback;
    }

    private void hideDownloadProgress() 
    {
        if (downloadProgress == null) 
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) 
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Makes index the shown track and fills the header from its item, then brings the status,
     * download bar, seek range and stored position, menus and playback display in line with it,
     * and logs a Show Track event. An index with no item changes nothing.
     */
    private void showTrack(int index) 
    {
        if (playlist != null) 
        {
            AudioItem item = playlist.getItem(index);
            if (item != null) 
            {
                trackIndex = index;

                String title = item.title;
                CharSequence date = null;
                String description = item.description;

                // A date DateParser can read is shown relative to now at minute resolution and
                // abbreviated; one it can't read is shown as given.
                if (item.date != null && item.date.length() > 0) 
                {
                    Date parsedDate = DateParser.parse(item.date);
                    Date scheduleDate = new Date();
                    if (parsedDate != null) 
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), scheduleDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else 
                        date = item.date;
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) 
                    textView.setText(title);
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) 
                {
                    // Shown as a 1-based position and the playlist size: index 0 in a 12-item
                    // playlist gives 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) 
                    {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } 
                else if (textView != null) 
                    textView.setVisibility(View.GONE);
                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) 
                {
                    if (textView != null) 
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } 
                else 
                    if (textView != null) 
                        textView.setVisibility(View.GONE);
                textView = (TextView)findViewById(R.id.description_text);
                // A missing description falls back to the no_description string.
                if (textView != null) 
                    textView.setText(description != null ? description : getString(R.string.no_description));
                TextView heading = null;
                View line = null;
                TextView text = null;

                heading = (TextView)findViewById(R.id.artist_heading);
                line = findViewById(R.id.artist_line);
                text = (TextView)findViewById(R.id.artist_text);

                if ("".length() > 0) 
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText("");
                        text.setVisibility(View.VISIBLE);
                    }
                } 
                else 
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                updateCacheStatus(item.uri);
                // The download bar stays only while this file is downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                // item.duration is in seconds while the bar uses milliseconds like the service
                // positions, so 90 gives a max of 90000. A duration of 0 leaves the previous max
                // and total text.
                if (item.duration > 0) 
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) 
                        seekBar.setMax(item.duration * 1000);
                }
                // Runs after setMax, since a SeekBar clamps progress to its max and an older,
                // smaller max would cut the stored position.
                restoreSeekProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this, themeIndex) + ")",  "Show Track", title);
            }
        }
    }

    /**
     * Applies the service's current state with the same mapping as onPlaybackStateChanged; unlike
     * the STATE_CHANGED receiver it does not compare the service's track with trackIndex.
     */
    private void syncPlaybackState() 
    {
        if (audioService != null) 
        {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) 
            {
                refreshSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
            } 
            else 
            if (playbackState == AudioService.PlaybackState.Paused) 
            {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } 
            else 
            if (playbackState == AudioService.PlaybackState.Stopped) 
            {
                resetSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
            } 
            else if (playbackState == AudioService.PlaybackState.Preparing) 
            {
                startBlinking();
                if (playlist != null) 
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null 
                        && item.isDownloadable() 
                        && (cacheService == null || !cacheService.isCached(item.uri))) 
                        showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Starts only once currentTimeView has been looked up by setCurrentTimeText; the view is made
     * visible as blinking begins.
     */
    private void startBlinking() 
    {
        if (blinker != null && currentTimeView != null) 
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blink timer; nothing happens if none was created.
     */
    private void stopBlinking() 
    {
        if (blinker != null) 
            blinker.stop();
    }

}
