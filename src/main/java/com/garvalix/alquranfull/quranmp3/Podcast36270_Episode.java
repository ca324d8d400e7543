/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: AudioService plays audio, and AudioCacheService handles downloads, saved
 * positions and cache status. onStart takes the playlist and track, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so the service references are usable only between those two calls.
 * showTrack fills the header and restores the saved position. Each service callback or broadcast
 * is matched to the shown track by playlist identity, track index or file URI before it changes
 * buttons, seek bar, status text or menus.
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
 * Extends AndromoActivity and overrides its hooks for layout, toolbar, colors, ads and analytics
 * labels. The playback and download logic all lives in this class and its three receivers.
 */
public class Podcast36270_Episode extends AndromoActivity {

    /**
     * Looked up in onCreate through AppUtils.getActivityIndex only while it is still -1. showTrack
     * passes it to AppUtils.getActivityName to name the analytics category.
     */
    int colorSchemeId = -1;

    // Colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Primary swatch color from onToolbarSwatchReady, painted behind the controls and the header.
     * accentColor above tints buttons and labels; it starts at 0xDFFFFFFF until a theme or swatch
     * color replaces it.
     */
    private int toolbarColor;

    /**
     * Both references come from the binders in the connections built in the constructor. onStop
     * and onServiceDisconnected set them back to null, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Registers the three receivers in onStart and unregisters them in onStop; the broadcasts they
     * carry stay inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only while it is registered. onStart creates a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so each receiver is
     * registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The playlist being browsed. onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist matches. currentTrackIndex is the shown track, -1 until
     * showTrack accepts an index, and it is separate from the playlist's own current (playing)
     * index.
     */
    private Playlist playlist;
    private int currentTrackIndex = -1;

    // Options menu items
    private MenuItem gotoCurrentItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them. gotoCurrentItem just above is found the same way.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static, so every instance shares it. It gates the download entries of the context menu and
     * the download, cancel and delete items of the options menu.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One checker shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast36270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Asks the shared parentChecker whether a parent activity is reachable, passing this activity
     * and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareOption = true;

    // Music playback
    private TextView timeCurrentView, timeTotalView;
    /**
     * Label and seek bar fields are found lazily by their setters; onStop nulls statusTextView and
     * seekBar so they are looked up again after a restart.
     */
    private TextView statusTextView;
    private SeekBar seekBar;
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible while the blinker runs.
     */
    private boolean timeBlinkVisible;
    private BlinkTimer timeBlinker;

    /**
     * Mode used by the play button and the Play context entry; onStart replaces it with
     * PodcastPreferences.getDefaultPlayMode. In startPlayback, STREAM plays an uncached
     * downloadable track at once, and any other mode downloads it instead.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Created in the constructor, so tasks posted to it run on that thread's looper. The DELETED
     * branch of the cache receiver uses it to restore the status text after a delay.
     */
    final private Handler handler;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * serviceConnected turns true only after onServiceConnected gets a live service.
     * audioBindPending is set whenever bindService is called, which keeps onStart from binding a
     * second time before the callback arrives. onStop clears both only when connected.
     */
    private boolean serviceConnected;
    private boolean audioBindPending;

    /**
     * Same pair of flags for the cache service binding, set in onStart and cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;

    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * Builds both service connections, the blinker and the click listeners up front, so onCreate
     * and onStart can use them without null checks.
     */
    public Podcast36270_Episode()
    {
        super();
        handler = new Handler();
        // Reconciles this screen's playlist with the service's once it binds; the order is refresh
        // UI, choose a playlist, then update the menu and the blink state.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service. If get() yields null, the method
                // returns early and the connection is not marked as connected.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                if(audioService == null) return;
                serviceConnected = true;
                // Updates seek bar and buttons before the playlists are reconciled, using whatever
                // playlist this activity held when the bind finished.
                refreshPlaybackUi();
                if(playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Three cases. For the same playlist, adopt the service's instance so both
                        // share one current index and playback state. For a different playlist,
                        // replace the service's only when it is not preparing, playing or paused.
                        // When the service has none, hand ours over.
                        if (playlist.isSamePlaylist(servicePlaylist)) { // Same playlist
                            playlist = servicePlaylist;
                        } else {
                            // Set new playlist if audioService not playing or is paused
                            if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                // Audio service is not playing
                                // Set new playlist
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2; // Set player type so notification works
                    }
                    supportInvalidateOptionsMenu(); // Update menu
                    // When the playlist's current index is the shown track and the service is
                    // paused on that same item, the time label stops blinking.
                    if(audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                        if(audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem track = playlist.getCurrentItem();
                            if(track != null) {
                                AudioItem asTrack = audioService.getCurrentItem();
                                if(track.isSameAs(asTrack)) {
                                    stopTimeBlink();
                                }
                            }
                        }
                    }
                } else {
                    // No playlist yet, as when this activity is reopened with nothing in the
                    // playlist manager. Adopt the service's playlist only if it was started as
                    // player type 2 and its className matches this class or contains the
                    // classNameFragment.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        // Rebuild activity for current playlist
                        // Get activity class name (this)
                        String thisActivity = getClass().getName();
                        // Get playlist activity classname
                        if(thisActivity.equals(servicePlaylist.className) != false || thisActivity.contains(servicePlaylist.classNameFragment)) {
                            // Adopting the service's playlist also shows the track it is on, via
                            // showTrack with the playlist's current index.
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The system calls this only when the service is lost without an unbind. Clearing
                // the reference makes every later use skip the service until a new bind connects.
                serviceConnected = false;
                audioService = null;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // cacheServiceBound is set before the null check, so a null service still counts
                // as bound for onStart and onStop.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                if(audioCacheService != null) {
                    // Selects audio_cache.dat, then merges Podcast36270_cache.dat into it. onStart
                    // repeats the same two calls when the service is already bound, and the cache
                    // receiver's LOADED branch reacts to either file name.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast36270_cache.dat");
                    // Restore progress for current track
                    if(playlist != null) {
                        // Set status text for current item
                        AudioItem track = playlist.getItem(currentTrackIndex);
                        // The cache may bind after showTrack ran, so the shown track's status text
                        // and saved position are filled in here once cache data is available.
                        if(track != null) {
                            updateStatus(track.uri);
                            // Restore the saved position unless this track is loaded in the audio service
                            boolean isCurrentTrack = false;
                            if(audioService != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if(playlist.isSamePlaylist(servicePlaylist)) {
                                    // Same test as isCurrentTrackPlaying: the service holds this
                                    // playlist and is on the shown index.
                                    if(audioService.trackIndex == currentTrackIndex) {
                                        isCurrentTrack = true;
                                    }
                                }
                            }
                            // When the service holds this track, refreshPlaybackUi and
                            // progressUpdater already show its live position. The saved position
                            // is restored only otherwise, so it cannot overwrite a newer live
                            // value.
                            if(isCurrentTrack == false) {
                                restoreSeekProgress(track.uri);
                            }
                        }
                        updateMenuItems(); // Update download options
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };

        // Each tick toggles the current-time label. A tick that runs before timeCurrentView has
        // been looked up does nothing.
        timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if(timeCurrentView != null) {
                    timeCurrentView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }

    /**
     * Click handler for the play button, and for the buttons container while play is shown. It
     * starts playback in playMode and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36270");
        }
    }

    /**
     * Click handler for the pause button, and for the buttons container while pause is shown.
     * pausePlayback acts only when the shown track is the one in the service.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Polls the service about once a second. Whenever the service is on the shown track, it writes
     * the position into the seek bar and time label, then reposts itself through the seek bar
     * while playing. Paused gets a single update and ends the chain; refreshPlaybackUi starts it
     * again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar == null || audioService == null) return;
            // Neither playing nor paused: nothing to show, and the updater is not reposted, which
            // ends the chain.
            if(audioService.isPlaying() == false && audioService.isPaused() == false) {
                return;
            }
            if(audioService.isPlaying() || audioService.isPaused()) {
                boolean isCurrentTrack = false;
                if(playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        if(audioService.trackIndex == currentTrackIndex) {
                            isCurrentTrack = true;
                        }
                    }
                }
                if(isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // Only a positive position goes through formatMillis; 0 or less resets the bar
                    // and shows 0:00.
                    if(pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        // Set to beginning if no position
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // Post after one second
            }
        }
    };

    /**
     * Finds the seek bar lazily. onStop clears the field, so the first call after a restart looks
     * it up again.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for url, but uses fallbackState when the cache is unbound or
     * reports NONE. For example, a track with no cache entry gives NONE, so syncWithService's
     * PLAYING fallback is shown. A state the cache does hold, such as DOWNLOADING, wins over the
     * fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallbackState)
    {
        CacheItem.CacheState status;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if(status == CacheItem.CacheState.NONE) {
            status = fallbackState;
        }
        return status;
    }

    /**
     * Chooses the accent color and applies it. A value of -1 means use the text color of the theme
     * named by the toolbar_theme attribute; if that attribute resolves to 0, the previous
     * accentColor stays. Play and pause icons get an SRC_IN filter, which keeps their shape and
     * replaces their color. The time, status, track and date labels get the same color.
     */
    private void applyToolbarColor(int menuForegroundColor)
    {
        // Apply color theme
        if (menuForegroundColor == -1) { // No color given
            // Handle toolbar theme using toolbar_theme attribute
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context overrideTheme = ThemeUtils.createThemedContext(this, toolbarTheme);
                // Get the primary color for the toolbar
                menuForegroundColor = ThemeUtils.getTextColor(overrideTheme);
                accentColor = menuForegroundColor;
            }
        } else {
            accentColor = menuForegroundColor;
        }
        // Handle accenting play and pause buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up views, click listeners and the saved track index. The playlist and both services are
     * attached later in onStart, which also shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36270_activity_title);

        // Initialize the view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            // Set the layout resource for the view stub
            stub.setLayoutResource(R.layout.episode_controls);

            // With NO_ID the stub does not assign a new id to the inflated root, so the root keeps
            // the id it has in episode_controls.
            stub.setInflatedId(View.NO_ID);

            // Inflate view stub
            View stubView = stub.inflate();
            if (stubView == null) {
                // Hide if failed to inflate.
                stub.setVisibility(View.GONE);
            }
        }

        // Assign play and pause button click events
        if(playButton == null) {
            // Long-pressing play, pause or the buttons container opens the menu built in
            // onCreateContextMenu, because each is registered for a context menu.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        // Show context menu for buttons too
        if(buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }

        if(colorSchemeId == -1) {
            // Looked up only while the field is still -1, so any earlier value is kept.
            colorSchemeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36270");
        }

        if(savedInstanceState != null) {
            // Reads the index that onSaveInstanceState stored under "Track". onStart shows this
            // restored index in preference to the intent's TRACK_INDEX.
            currentTrackIndex = savedInstanceState.getInt("Track");
            // Use current index
            if(playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if(playlist != null && currentTrackIndex == -1) {
            // Use intent
            Intent receivedIntent = getIntent();
            if(receivedIntent != null) {
                int startTrackIndex = receivedIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36270_PlaylistManager.getCurrentPlaylist();
                showTrack(startTrackIndex);
            }
        }
        // Show ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout. onDelayedAdLoad loads it again into the same
        // layout.
        AdLoader.loadBanner(this, adLayout);
        // Set the volume control stream to audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor take the accent from the toolbar theme, until
        // onToolbarSwatchReady supplies a color.
        int ovc = -1; // -1 for default
        applyToolbarColor(ovc);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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

    /**
     * A primaryColor of -1 means no swatch: the controls and header keep their layout backgrounds,
     * and only the accent is applied. A menuForegroundColor of -1 again falls back to the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int menuForegroundColor)
    {
        if(primaryColor != -1) {
            // Apply swatch color to controls and header
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(menuForegroundColor);
    }

    /**
     * Builds the long-press menu only when both the cache service and a playlist exist;
     * onContextItemSelected matches ids 11 to 19. A downloadable, uncached track gets download,
     * cancel, stream, pause and stop entries as its state allows. Any other track gets play, pause
     * and stop. Rewind is added when the bar has progress, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(currentTrackIndex);
            if(track != null && track.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                // Check if downloaded
                if(showDownloadOptions && canDownload(getCurrentFile())) {
                    // Both download entries need the static showDownloadOptions and a state that
                    // canDownload accepts, meaning not queued, downloading, downloaded or playing.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Stream and download
                    addMenuItem(menu, 12, R.string.audio_context_menu_download); // Download
                }
                // Cancel download (if not completed)
                if(isQueuedOrDownloading(getCurrentFile())) {
                    // Cancel is offered for both QUEUED and DOWNLOADING states.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel download
                }
                // Show stream option if not already streaming
                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. For example NONE or CANCELLED shows it.
                boolean showStream = false;
                if (audioCacheService != null) {
                    cacheState = audioCacheService.getStatus(getCurrentFile());
                    if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING &&
                            cacheState != CacheItem.CacheState.PAUSED) {
                        showStream = true;
                    }
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream); // Stream only
                }
                // isCurrentTrackPlaying is evaluated first, so audioService.isPlaying runs only
                // when the service is bound and holds the shown track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying returns false, so the condition is true
                // without calling isPlaying and Play is always added.
                if(audioService == null) {
                    if(!isCurrentTrackPlaying() || !audioService.isPlaying()) { // Don't show play if already playing
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if(!isCurrentTrackPlaying() || !audioService.isPlaying()) { // Don't show play if already playing
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind option if seek bar has progress
            if(seekBar != null && seekBar.getProgress() > 0) {
                // Rewind depends only on the seek bar's progress, which may be a saved position.
                // The handler still seeks the service only when this playlist is active there.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whichever branch built the entries above.
            if(audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // Adds a context menu item unless one with the same id exists
    private static void addMenuItem(ContextMenu menu, int menuId, int labelResId)
    {
        // Adds the entry only if no item with this id exists yet, so each id appears at most once
        // in the menu.
        MenuItem menuItem = menu.findItem(menuId);
        if(menuItem == null) {
            menu.add(0, menuId, 0, labelResId);
        }
    }

    /**
     * Runs the action for context ids 11 to 19. Cases 11, 14 and 15 break out to the Play
     * analytics event at the end. The other cases return directly and log nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id) {
            case 11:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if(track != null) {
                        // The pending intent from Podcast36270.createPlayPendingIntent carries
                        // this playlist, the shown index, the title and a request code from
                        // RequestCodes.next(). It goes to the cache service together with the
                        // autoplay flag.
                        int reqCode = RequestCodes.next();
                        String episodeTitle = track.title;
                        PendingIntent playIntent = Podcast36270.createPlayPendingIntent(this, playlist, currentTrackIndex, episodeTitle, reqCode);
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent to AudioCacheService, carrying URI, autoplay flag
                            // and pending intent as extras. startService creates the service if it
                            // is not running.
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                    } else {
                        // No item at the shown index: nothing is downloaded and no event is
                        // logged.
                        return true;
                    }
                } else {
                    return true;
                }
                break;

            case 12: // Download
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14: // Stream
                // Forces streaming no matter what playMode holds.
                startPlayback(PlayerType.STREAM);
                break;

            case 15: // Play
                startPlayback(playMode);
                break;

            case 16: // Pause
                // Pauses only when the service is on the shown track; otherwise the entry does
                // nothing.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Stop reaches the service as an intent, and only when the service holds this
                // playlist, whichever of its tracks is loaded.
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 18: // Rewind
                if(isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved progress of the playlist's
                    // current item, which is the track the service holds and not necessarily the
                    // shown one. The bar is reset only when the shown track is the one loaded.
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if(track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    // Get seek bar
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        // Set seek bar to 0:00
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if(audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the cases that break: 11 after a download request, 14 and 15 after
        // startPlayback.
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36270");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu and keeps the four items that onPrepareOptionsMenu,
        // updateMenuItems and updateGotoCurrentVisibility toggle.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get menu items for refs
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the action bar with its own icon;
        // otherwise it is removed from the menu.
        if(showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        // Hands inflater and menu to the base class overload. Android shows the menu only if this
        // returns true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner into the same contentAdLayout that onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Runs when a running instance receives a new intent. setIntent makes later getIntent
        // calls, such as the one in onStart, see the new extras. A missing TRACK_INDEX (-1) keeps
        // the shown track, and a null manager playlist keeps the current one.
        if(intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast36270_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Runs before the options menu is shown, including after supportInvalidateOptionsMenu. It
     * recomputes the visibility of the goto, download, cancel and delete items from the current
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto current option
        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // playbackIndex is the playlist's own current index. Example: the service plays
                // index 3 of this playlist while index 5 is shown; 3 differs from 5, so Go to
                // current track appears.
                int playbackIndex = playlist.getCurrentIndex();
                // Show "Go to current track" menu item if same playlist and another track is current
                if(isSamePlaylist && playbackIndex != -1 && playbackIndex != currentTrackIndex) {
                    gotoCurrentItem.setVisible(true);
                } else {
                    gotoCurrentItem.setVisible(false);
                }
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if(showDownloadOptions && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            // The file must be downloadable and not yet cached. Download then also needs
            // canDownload, cancel needs QUEUED or DOWNLOADING, and delete needs the file to be
            // cached.
            AudioItem track = playlist.getItem(currentTrackIndex);
            // Show download option if file is downloadable and is not downloaded
            boolean isDownloadable = (track != null && track.isDownloadable() && !audioCacheService.isCached(currentFile));
            if(downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            // Hide download menu items
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            // Hide delete menu item
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent intent;
        // Share and preferences build an intent and break to startActivity at the end. Every other
        // handled item returns true directly, and unknown ids go to the base class.
        switch(item.getItemId()) {

            case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current. It shows a toast when there is
                // none (-1) or when there is no playlist.
                if(playlist != null) {
                    int playCurrentIndex = playlist.getCurrentIndex();
                    if(playCurrentIndex != -1) {
                        showTrack(playCurrentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.share:
                // Build message
                String parts = "";
                String mainArtist, mainAlbum, mainTitle, mainDate;
                // The activity title is the default message, kept only when there is no playlist.
                String message = getTitle().toString(); // Default
                if(playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if(track != null) {
                        mainTitle = track.title;
                        mainArtist = track.artist;
                        mainAlbum = track.album;
                        mainDate = track.date;
                        boolean includeArtist = mainArtist != null && mainArtist.length() > 0;
                        boolean includeAlbum = mainAlbum != null && mainAlbum.length() > 0;
                        boolean includeDate = mainDate != null && mainDate.length() > 0;
                        // The message takes the form title, then artist, album and date in
                        // parentheses with empty parts left out, then the URI. Example: title T
                        // and artist A with no album, and a date that parses, give "T (A, date)
                        // uri". If only a date is present and DateParser cannot parse it, the
                        // result is "T () uri". With no artist, album or date the result is "T
                        // uri".
                        if(includeArtist || includeAlbum || includeDate) {
                            String info = "";
                            parts = mainTitle + " (";
                            if(includeArtist) {
                                parts += mainArtist;
                                if(includeAlbum) {
                                    parts += ", " + mainAlbum;
                                }
                                if(includeDate) {
                                    Date d = DateParser.parse(mainDate);
                                    if (d != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a
                                        // locale-formatted, abbreviated date without a time.
                                        info = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        parts += ", " + info;
                                    }
                                }
                            } else if(includeAlbum) {
                                parts += mainAlbum;
                                if(includeDate) {
                                    Date d = DateParser.parse(mainDate);
                                    if (d != null) {
                                        info = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        parts += ", " + info;
                                    }
                                }
                            } else if(includeDate) {
                                Date d = DateParser.parse(mainDate);
                                if (d != null) {
                                    info = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    parts += info;
                                }
                            }
                            mainTitle = parts + ")";
                        }
                        parts = mainTitle + " " + track.uri;
                    }
                    message = parts;
                }

                // Build sharing message
                intent = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND with type text/plain resolves to apps that accept plain text. The
                // message is wrapped in the listening_to string.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                break;

            case R.id.download: // Download audio file
                // Start a download with the download service
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    // Use download intent
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete: // Delete downloaded file
                if(audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.rewind: // Rewind
                if(isPlaylistActive()) {
                    // Same steps as context entry 18: seek the service to 0, clear the saved
                    // progress of the playlist's current item, and reset the bar only for the
                    // shown playing track.
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if(track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    // Get seek bar
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        // Set seek bar to 0:00
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop: // Stop
                if(isPlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // Open these preferences
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar cannot be found.
     * startPlayback sends it as SEEK_TO, so playback starts where the bar points.
     */
    private int getSeekPosition()
    {
        int position = 0;
        if(getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Returns false when the cache is unbound. Otherwise it returns true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, STREAMING or CANCELLED allow
     * a new download.
     */
    private boolean canDownload(String fileUrl)
    {
        if(audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUrl);
        if(cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
            // Show download option
            return true;
        }
        return false;
    }

    /**
     * Unlike isQueuedOrDownloading, only DOWNLOADING counts. updateMenuItems uses this check for
     * the cancel item.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUrl);
        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * True for QUEUED or DOWNLOADING. It drives the cancel entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if(audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUrl);
        if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Plays the shown track by sending a PLAY intent with its index, player type 2 and the bar
     * position. For a downloadable track that is not cached and not in STREAM mode, it starts a
     * cache download instead. It returns without effect when there is no playlist or the index is
     * invalid.
     */
    private void startPlayback(PlayerType mode)
    {
        if(playlist == null || playlist.isValidIndex(currentTrackIndex) == false) return;
        // Pushing this playlist first makes the TRACK_INDEX in the PLAY intent refer to it, even
        // if onServiceConnected kept the service's other playlist.
        if(audioService != null) {
            // In case we weren't connected
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        // Play current track
        AudioItem track = playlist.getItem(currentTrackIndex);
        if(track == null) return;
        if(track.isLocal() || track.isAsset()) {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The bar position is both sent as SEEK_TO and stored as saved progress, so the cache
            // and the service start this track at the same point.
            int position = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
            if(audioCacheService != null) {
                audioCacheService.setProgress(track.uri, position);
            }
            setStatusText(CacheItem.CacheState.PLAYING); // For preparing
            startPlaybackService(intent);
        } else if(track.isLiveStream()) {
            // Stream only
        } else if(track.isDownloadable()) {
            // Check audio cache from here
            // else download it
            if(audioCacheService == null) {
                // Downloadable tracks need the cache to choose between cached play, streaming and
                // downloading; without the cache only a toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached file plays through the same PLAY intent as a local one. The status label is
            // chosen from whether the service is currently streaming this file.
            if (audioCacheService.isCached(track.uri)) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                audioCacheService.setProgress(track.uri, position);
                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                if(audioService != null) {
                    AudioItem asi = audioService.getCurrentItem();
                    if(isCurrentFile(asi.uri) && audioService.isStreaming()) {
                        status = CacheItem.CacheState.STREAMING;
                    }
                }
                setStatusText(status);
                startPlaybackService(intent);
            } else { // Not cached
                // An uncached file in STREAM mode is played without downloading it first.
                if(mode == PlayerType.STREAM) {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                    audioCacheService.setProgress(track.uri, position);
                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    // If for the current file and we're currently playing it
                    if(audioService != null) {
                        AudioItem asi = audioService.getCurrentItem();
                        if (isCurrentFile(asi.uri) && audioService.isStreaming()) {
                            status = CacheItem.CacheState.PLAYING;
                        }
                    }
                    setStatusText(status);
                    startPlaybackService(intent);
                } else {
                    // Download
                    if(canDownload(track.uri)) {
                        // Download path. If canDownload is false (already queued, downloading,
                        // downloaded or playing), nothing happens. An empty URI returns silently,
                        // and unavailable storage returns with a toast.
                        String filePath = track.uri;
                        if (filePath == null || filePath.length() <= 0) return;
                        if (StorageUtils.isStorageAvailable() == false) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int position = getSeekPosition();
                        // Saves the bar position before calling downloadFile with true. A false
                        // result means the download could not start and is reported with a toast.
                        audioCacheService.setProgress(track.uri, position);
                        if(audioCacheService.downloadFile(filePath, true) == false) {
                            // Unable to download
                            Toast.makeText(Podcast36270_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the intent. If it is not connected yet, it binds with the same
     * intent so that onServiceConnected refreshes the UI; otherwise it refreshes the UI at once.
     * Because the service was also started, it keeps running after onStop unbinds.
     */
    private void startPlaybackService(Intent intent)
    {
        startService(intent);
        if (serviceConnected == false) {
            // Bind so onServiceConnected updates the UI
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update play/pause buttons and seek bar
            refreshPlaybackUi();
        }
    }

    private void pausePlayback()
    {
        // Acts only when the service holds this playlist on the shown index. It marks the file
        // PAUSED in the cache and then sends the PAUSE intent.
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex) {
            // Set status to paused
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void setStatusText(CacheItem.CacheState status)
    {
        if(statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            // STOPPED and READY clear the label; every other state shows its localized label from
            // getLabel.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Sets free text such as buffering, download progress, deleted or error messages in the same
     * label that setStatusText uses.
     */
    private void setStatusMessage(String message)
    {
        if(statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Finds the download bar lazily and hides it. The PROGRESS broadcast shows it again while a
     * download runs.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String text)
    {
        // Finds the total-time label on first use; showTrack and refreshPlaybackUi fill it.
        if(timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        // Finds the current-time label on first use. startTimeBlink needs this field set, so the
        // time only blinks after a first setCurrentTime call.
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private String getCurrentFile()
    {
        // Returns the URI of the shown track, or an empty string when there is no playlist or no
        // item at currentTrackIndex. Callers reject empty broadcast URIs before comparing, so an
        // empty result never matches a broadcast.
        String file = "";
        // Get current track file
        if(playlist != null) {
            AudioItem track = playlist.getItem(currentTrackIndex);
            if(track != null) {
                file = track.uri;
            }
        }
        return file;
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index with the shown index, without asking the
        // service. isCurrentTrackPlaying is the variant that checks the service.
        if(playlist != null) {
            // Check if current track
            if(playlist.getCurrentIndex() == currentTrackIndex) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlaylistActive()
    {
        // Check if playlist is active (same playlist as in audio service), current track index does not matter
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null) {
                return playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return false;
    }

    private boolean isCurrentTrackPlaying()
    {
        // Check if playlist is active (same playlist as in audio service) and current track index has not changed
        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                return audioService.trackIndex == currentTrackIndex;
            }
        }
        return false;
    }

    private void updateGotoCurrentVisibility()
    {
        // Get "goto current" menu item
        if(gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Go to current appears only when the service is bound, a track is shown, the service
            // holds this playlist and the playlist's current index is a different track.
            boolean newVisible = audioService != null &&
                    currentTrackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            // The menu is invalidated only when the visibility actually changes, so repeated calls
            // do not rebuild it.
            if(visible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu(); // Update menu
            }
        }
    }

    private void updateMenuItems()
    {
        // Applies onPrepareOptionsMenu's rules directly to the stored items and invalidates once
        // if any item changed. Without a cache service or playlist, all three items are hidden.
        if(audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean shouldInvalidate = false;
            AudioItem track = playlist.getItem(currentTrackIndex);
            // Check download visibility
            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (track != null && track.isDownloadable() && !audioCacheService.isCached(currentFile) && canDownload(currentFile));
                if(visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    shouldInvalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // The cancel item here appears only while the state is DOWNLOADING, as tested by
                // isDownloading.
                boolean newVisible = (track != null && track.isDownloadable() && !audioCacheService.isCached(currentFile) && isDownloading(currentFile));
                if(visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    shouldInvalidate = true;
                }
            }
            // Check delete visibility
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
                if(visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    shouldInvalidate = true;
                }
            }
            if(shouldInvalidate) {
                // Update menu
                supportInvalidateOptionsMenu();
            }
        } else {
            // Hide previously visible options
            boolean shouldInvalidate = false;
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                // Hide delete menu item
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
            if(shouldInvalidate) {
                // Update menu
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentFile(String file)
    {
        // Null or empty never matches, so a broadcast without a file cannot match the empty string
        // that getCurrentFile returns when no track is shown.
        if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
            return true;
        }
        return false;
    }

    private CacheItem.CacheState getCacheStatus(String url)
    {
        // Returns NONE when the cache is unbound; callers such as showTrack then hide the download
        // bar.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }
        return status;
    }

    /**
     * Rebuilds the seek bar and the play/pause buttons from the service. When the service is
     * prepared and on the shown track, max, position and total time come from it, and
     * progressUpdater starts if it is playing. Otherwise the cache's saved progress is shown. It
     * does nothing when the bar or the service is missing.
     */
    private void refreshPlaybackUi()
    {
        // Always update seekbar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is looked up again on every call, since onStop may have cleared the field.
        if(seekBar != null && audioService != null) {
            // Make sure correct track is shown
            boolean isCurrentTrack = false;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    if (audioService.trackIndex == currentTrackIndex) {
                        isCurrentTrack = true;
                    }
                }
            }
            // Both conditions are needed: a prepared service that is on another track would report
            // that track's duration and position.
            if(audioService.isPrepared() && isCurrentTrack) {
                // Valid for the current track in the audio service
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if(pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int tot = audioService.getDuration();
                if(tot > 0) {
                    setTotalTime(TimeFormatter.formatMillis(tot));
                } else {
                    setTotalTime("0:00");
                }
                if(audioService.isPlaying()) {
                    // Starts the once-a-second progress chain, which keeps going while the service
                    // plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not same track or not loaded -- restore from cache if available
                AudioItem track = null;
                // The bar shows the saved cache progress of the shown track, in the same
                // milliseconds that the seek listener and POSITION_CHANGED store.
                if(playlist != null) {
                    track = playlist.getItem(currentTrackIndex);
                }
                if(audioCacheService != null && track != null) {
                    int progress = audioCacheService.getProgress(track.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Reset progress
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on each call. Only drags by the user act.
            // They seek the service when it is on the shown track, and they always update the time
            // label and saved progress, so dragging on a track that is not loaded sets where it
            // will start.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Handle seek with audio service
                    if(fromUser && audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (audioService.trackIndex == currentTrackIndex) {
                                    isCurrentTrack = true;
                                }
                            }
                        }
                        if(isCurrentTrack) { // Seek bar same as service, now update
                            audioService.seekTo(progress);
                        }
                        // Update text for current track regardless of playback
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // Update progress
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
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
            seekBar.setOnSeekBarChangeListener(listener);
            // Pause is shown only while the service plays the shown track.
            boolean showPause = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(showPause);
        }
    }

    /**
     * Puts the bar back to 0 and the label to 0:00, for example when the service stops or another
     * track plays.
     */
    private void resetSeekBar()
    {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean showPause)
    {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            // The buttons container gets the listener that matches the visible button, so tapping
            // it plays or pauses just as that button would.
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void restoreSeekProgress(String url)
    {
        if(audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            // A saved progress of 0 or less leaves the bar unchanged, whereas refreshPlaybackUi
            // would reset it to 0.
            if (progress > 0) {
                // Set progress from cached value
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void updateStatus(String url)
    {
        if(audioCacheService != null) {
            // Does nothing until the cache binds; the cache connection calls it again for the
            // shown track.
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            setStatusText(status);
        }
    }

    /**
     * Shows the item at trackIndex. An index with no item returns before currentTrackIndex
     * changes, so the previous track stays current. The order matters: status text, progress bar,
     * duration and saved seek position are set first, then the menus, then syncWithService
     * overrides with live state.
     */
    private void showTrack(int trackIndex)
    {
        if(playlist == null) return;
        AudioItem track = playlist.getItem(trackIndex);
        if(track == null) return;

        // The index is assigned only after the item check.
        currentTrackIndex = trackIndex;

        String mainTitle, mainDate, mainDescription;
        String parts = "";

        // Show description, title, and other attributes
        mainTitle = track.title;
        mainDescription = track.description;
        // Shows a relative span to now with minute resolution and abbreviated units and month. A
        // date that DateParser cannot parse is shown as the raw string.
        if(track.date != null && track.date.length() > 0) {
            java.util.Date d = DateParser.parse(track.date);
            java.util.Date now = new java.util.Date();
            if(d != null) {
                // Relative time span
                mainDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // Use raw string if date could not be converted
                mainDate = track.date;
            }
        } else {
            // No date
            mainDate = "";
        }
        TextView textView = null;

        //------ Set header -------
        // Set title
        textView = (TextView)findViewById(R.id.title_text);
        if(textView != null) {
            textView.setText(mainTitle);
        }
        // Set index
        textView = (TextView)findViewById(R.id.track_text);
        if(currentTrackIndex != -1 && playlist != null) {
            // The position is shown one-based: index 0 in a 12-item playlist passes 1 and 12 to
            // x_of_y.
            String indexText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if(textView != null) {
                textView.setText(indexText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            // Hide
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        // Set date
        textView = (TextView)findViewById(R.id.date_text);
        if(mainDate != null && mainDate.length() > 0) {
            // Set text and show
            if(textView != null) {
                textView.setText(mainDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            // Hide
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Set description
        textView = (TextView)findViewById(R.id.description_text);
        if(textView != null) {
            // A null description is replaced by no_description; an empty one is shown as empty
            // text.
            textView.setText(mainDescription != null ? mainDescription : getString(R.string.no_description));
        }

        // Show artist info if set
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = (View)findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        if(parts.length() > 0) {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if(artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(parts);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if(artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Update status display with current status
        updateStatus(track.uri);
        // Hide progress -- might be cancelled or file deleted
        CacheItem.CacheState status = getCacheStatus(track.uri);
        // Any state other than DOWNLOADING hides the download bar, which may still be showing from
        // the previous track.
        if(status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set total duration
        if(track.duration > 0) {
            // track.duration is in seconds and the bar works in milliseconds, so a 90-second track
            // sets max 90000. A duration of 0 leaves the previous max and total time in place.
            setTotalTime(TimeFormatter.formatSeconds(track.duration));

            if(getSeekBar() != null) {
                seekBar.setMax(1000 * track.duration);
            }
        }

        // Update progress
        restoreSeekProgress(track.uri);

        updateGotoCurrentVisibility();
        updateMenuItems(); // Update download options

        syncWithService();

        this.getActivityTitleForAnalytics();
        // Logs a Show Track event whose category names this podcast through colorSchemeId and
        // whose label is the title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, colorSchemeId) + ")", "Show Track", mainTitle);
    }

    private void syncWithService()
    {
        // Applies the service's playback state to the screen. Buttons follow isPlaying, and then
        // each state sets seek bar, blink and status the same way as the STATE_CHANGED branch of
        // AudioServiceReceiver.
        if(audioService == null) return;
        // Show playing state
        updatePlayPauseButtons(audioService.isPlaying());
        // Show proper status
        String url;
        CacheItem.CacheState status;
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        // Playing, stopped and preparing start the time blink; only paused stops it.
        if(playbackState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startTimeBlink();
            url = getCurrentFile();
            status = CacheItem.CacheState.PLAYING;
            status = resolveCacheStatus(url, status);
            setStatusText(status);
        } else if(playbackState == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            status = CacheItem.CacheState.PAUSED;
            setStatusText(status);
        } else if(playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startTimeBlink();
            url = getCurrentFile();
            status = CacheItem.CacheState.STOPPED;
            status = resolveCacheStatus(url, status);
            setStatusText(status);
        } else if(playbackState == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            // Check if needs download
            if(playlist != null) {
                AudioItem aItem = playlist.getItem(currentTrackIndex);
                if(aItem != null) {
                    if(aItem.isDownloadable()) {
                        // Buffering is shown only for a downloadable file that is not in the
                        // cache; cached and local tracks keep their current status text.
                        if (audioCacheService == null || !audioCacheService.isCached(aItem.uri)) {
                            // Show buffering if not cached
                            String message = getString(R.string.buffering);
                            setStatusMessage(message);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Takes the playlist from Podcast36270_PlaylistManager only if none is held. A restored
        // index wins over the intent's TRACK_INDEX, and an intent index of -1 shows nothing.
        if(playlist == null) {
            playlist = Podcast36270_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            if(currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent receivedIntent = getIntent();
                if(receivedIntent != null) {
                    int startTrackIndex = receivedIntent.getIntExtra("TRACK_INDEX", -1);
                    if(startTrackIndex != -1) {
                        showTrack(startTrackIndex);
                    }
                }
            }
        }
        // Look up shared preference
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind services
        if (serviceConnected == false && audioBindPending == false) {
            // Binds without calling startService, using the START action and player type 2. The
            // pending flag stops further onStart calls from binding again while the connection is
            // still pending.
            audioBindPending = true;
            Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            pauseIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(pauseIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (cacheServiceBound == false && cacheBindPending == false) {
            // The cache service is started before it is bound, so it outlives the unbind in
            // onStop. BIND_IMPORTANT raises the service's importance to the level of this client.
            cacheBindPending = true;
            Intent cacheStartIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Make sure service is started
            this.startService(cacheStartIntent);
            // Bind cache service
            this.bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound == true && audioCacheService != null) {
            // An already bound cache reloads and merges the same two files instead of binding
            // again.
            audioCacheService.selectFile("audio_cache.dat");
            // Load newest cache
            audioCacheService.loadAndMerge("Podcast36270_cache.dat");
        }

        // Create local broadcast receiver for audio service events
        if (audioServiceReceiver == null) {
            // Audio service events; AudioServiceReceiver handles each of these actions.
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

        // Create local broadcast receiver for file downloader events
        if (fileDownloaderReceiver == null) {
            // File downloader events for progress, cancellation and errors.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Create local broadcast receiver for cache audio service events
        if (audioCacheServiceReceiver == null) {
            // Cache events; AudioCacheServiceReceiver filters them to the shown file.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Call here after all views and services are set up
        refreshPlaybackUi();
    }

    private void startTimeBlink()
    {
        // Needs timeCurrentView, which only setCurrentTime looks up; before that the blink does
        // not start. The label is made visible right after the blinker starts.
        if(timeBlinker != null && timeCurrentView != null) {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the ticks; the label keeps whatever visibility the last tick gave it.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" and read back in onCreate when the activity is recreated.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStop()
    {
        // Releases everything that onStart acquired. requestSaveCache runs first, while
        // audioCacheService still refers to the bound service, because the reference is cleared
        // further down.
        super.onStop();

        // Save cache data to file in background
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind service
        if (serviceConnected == true) {
            // Resets the flags so that the next onStart binds again.
            this.unbindService(audioServiceConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        // Unbind cache service
        if (cacheServiceBound == true) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister file downloader receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister audio cache receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references
        statusTextView = null;
        // Clearing the field makes getSeekBar and refreshPlaybackUi find the bar again after a
        // restart.
        seekBar = null;

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch compares the broadcast's file with getCurrentFile and ignores other
            // files.
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if(fileName != null) {
                    // Only the two cache files that this activity selects and merges trigger a
                    // menu update.
                    if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast36270_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Update menu options
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Completed or already cached: the download bar hides, the menus switch to delete,
                // and DOWNLOADED is shown and stored in the cache.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(status);

                    // -1 means no audio service on this track. In that case only the DOWNLOADED
                    // status is stored, and the saved position is left as it was.
                    int x = -1;
                    // When the service is on the shown track, its live position is stored together
                    // with the status, so the saved position stays current after the download.
                    if(isCurrentTrackPlaying()) {
                        x = audioService.getPosition();
                    }
                    // Save progress and status to cache
                    if (audioCacheService != null && playlist != null) {
                        if (x != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, x, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Shows deleted for 1500 * 3 = 4500 ms, then the runnable picks the status
                        // again: PLAYING or PAUSED from the service when bound, otherwise the
                        // cache status. It also re-runs updateMenuItems.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            // Restore the status text after a delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            // Just update status
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    // Show correct menu items again
                                    updateMenuItems();
                                }
                            }, 1500 * 3);
                        }
                        // Show toast
                        Toast.makeText(Podcast36270_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // A cancelled download for the shown file shows CANCELLED and brings the
                        // download entries back.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Show error message if available
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is wrapped in error_message; otherwise the
                        // generic ERROR label is shown.
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            // Just update status
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file in the FILE extra instead of FROM_URI, and the
                // state as its enum name.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                        if(statusString != null) {
                            // The string must name a CacheState constant, since Enum.valueOf
                            // throws IllegalArgumentException for any other name.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on broadcasts whose FROM_URI is the shown file.
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String toUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(toUri != null && toUri.length() > 0) {
                    if(toUri.equals(getCurrentFile())) {
                        // PROGRESS_BYTES is the number of bytes received and TOTAL_BYTES the
                        // expected size. A total of 0 means the size is unknown, so only the
                        // received amount is shown and the bar is left alone.
                        long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                        if(max > 0) {
                            String statusText = TimeFormatter.formatByteProgress(context, totalBytes, max, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(statusText);
                            // The bar works in units from TimeFormatter.toKilobytes. It stays
                            // visible while progress is below the total and hides once the two are
                            // equal, as at the end of a download.
                            int prog = TimeFormatter.toKilobytes(totalBytes);
                            int m = TimeFormatter.toKilobytes(max);
                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(m);
                                downloadProgress.setProgress(prog);
                                downloadProgress.setVisibility(prog < m ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusText = TimeFormatter.formatByteProgress(context, totalBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(statusText);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Show new status
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        // Hide the progress bar
                        hideDownloadProgress();
                        // Update menu so option is removed
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Show error message if available
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            // Just update status
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        // Hide the progress bar on error too
                        hideDownloadProgress();
                        // Update menu
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, positions, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                // The player type defaults to 0 when the extra is missing, so such broadcasts
                // never count as this screen's.
                int pt = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                boolean isOurs = false;
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
                // A state counts as this screen's only for player type 2, when the playlist's
                // current index is the shown one and the broadcast item is that same track.
                // Example: the service plays index 4 while index 2 is shown, so isOurs is false
                // and the display resets.
                if(pt == 2) {
                    if(playlist != null && currentItem != null) {
                        // Check playlist and podcast item
                        if(playlist.getCurrentIndex() == currentTrackIndex) {
                            if (currentItem.isSameAs(playlist.getCurrentItem())) {
                                isOurs = true;
                                // stateName must be the name of a PlaybackState constant.
                                playbackState = AudioService.PlaybackState.valueOf(stateName);
                            }
                        }
                    }
                }
                if(isOurs) { // Playback state of playlist has changed
                    CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                    // Show current status
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if(playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startTimeBlink();
                        status = CacheItem.CacheState.PLAYING;
                        status = resolveCacheStatus(getCurrentFile(), status);
                        setStatusText(status);
                        updateGotoCurrentVisibility();
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);
                    } else if(playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        status = CacheItem.CacheState.STOPPED;
                        status = resolveCacheStatus(getCurrentFile(), status);
                        setStatusText(status);
                    } else if(playbackState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        // Check if needs download
                        if(playlist != null) {
                            AudioItem aItem = playlist.getItem(currentTrackIndex);
                            if(aItem != null) {
                                if(aItem.isDownloadable()) {
                                    if(audioCacheService == null || !audioCacheService.isCached(aItem.uri)) {
                                        // Show buffering if not cached
                                        String message = getString(R.string.buffering);
                                        setStatusMessage(message);
                                    }
                                }
                            }
                        }
                    }
                } else { // Reset display
                    // Show play button
                    resetSeekBar();
                    // Any state change for another track or player resets the bar and shows play,
                    // since the shown track is not the one loaded.
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // Only positions for the shown file move the bar. They are also saved as progress,
                // so a later restore starts at that point.
                if(isCurrentFile(file)) {
                    position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    // Update seek progress
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Rebuild display
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // Only if different
                if(trackIndex != currentTrackIndex && isPlaylistActive()) {
                    // Follows the service to its new track, only when the service holds this
                    // playlist and the index differs. showTrack ignores an index that has no item.
                    showTrack(trackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Handle error
                if(audioService != null) {
                    // Shows ERROR only while bound; the broadcast is not matched to a particular
                    // track.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

}
