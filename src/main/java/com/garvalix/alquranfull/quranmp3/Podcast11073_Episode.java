/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, delete and share
 * it. Playback runs in AudioService and file caching in AudioCacheService. The activity binds to
 * both in onStart and unbinds in onStop. Between those calls it keeps its playlist and shown
 * trackIndex in line with the services. It does this in the two ServiceConnection callbacks and in
 * three local broadcast receivers, and every screen update goes through showTrack, updateSeekBar,
 * syncWithService, updateStatusText and updateMenuItems. Commands reach the services either by
 * direct calls on the bound instances or, when a service is unbound, by intents passed to
 * startService.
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
 * Episode detail screen built on the base activity's toolbar, ad and parent-navigation hooks,
 * which it overrides further down.
 */
public class Podcast11073_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance; it gates the download entries in both the context
     * menu and the options menu, and when false those entries never appear.
     */
    private static boolean allowDownload = true;
    /**
     * Shared static helper; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; it is only read when
     * building the analytics category in showTrack.
     */
    int podcastId = -1;
    /**
     * Can be swapped for the audio service's own Playlist instance when both describe the same
     * list, so the current index and playback state are then read from the object the service
     * updates.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 while none is shown; it changes only through showTrack
     * (when the index has an item) and when restored from saved state.
     */
    private int trackIndex = -1;
    /**
     * Default play mode used by the play button and context item 15; onStart overwrites it from
     * PodcastPreferences every time the activity becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Main-thread handler; its only use is the delayed status refresh after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected (with a non-null service) and
     * onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called so onStart does not issue a second bind while the first
     * connection is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Unlike the audio flag, this one is set in onServiceConnected even when the service reference
     * comes back null.
     */
    private boolean cacheServiceBound;
    /**
     * Same pending-bind guard as audioBindRequested, for the cache service.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * The four MenuItem fields are captured in onCreateOptionsMenu and stay null until the options
     * menu has been built, so every user checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Color used to tint the controls and texts; applyAccentColor replaces it when a toolbar color
     * or theme color is found, otherwise this initial value is kept.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Toggled on every blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Never reassigned in this class, so onCreateOptionsMenu always takes the branch that pins the
     * share item to the action bar.
     */
    private boolean showShareItem = true;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles this page's playlist with whatever the audio service already holds once binding
     * completes, and adopts the service's playlist when this page has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder exposes the service through serviceRef; when get() yields null the
            // callback returns early and the bound flag stays false, so all later service calls
            // are skipped.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs before the playlist reconciliation below, so it compares against the playlist
            // this page held at connect time.
            updateSeekBar();
            // If we already have a playlist, then the service may be playing the same
            // playlist or a different one
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the audio service isn't playing anything, then give it our playlist
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this page puts in every PLAYER_TYPE extra and
                    // requires in STATE_CHANGED broadcasts, so the service's state is later
                    // recognised as belonging to this kind of page.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Takes the service's instance rather than keeping an equal copy, so
                    // getCurrentIndex and playbackState on this page follow the live service
                    // object.
                    playlist = serviceList;
                } else {
                    // Only replace a different playlist if it isn't preparing, playing or paused
                    if (serviceList.playbackState != AudioService.PlaybackState.Preparing
                            && serviceList.playbackState != AudioService.PlaybackState.Playing
                            && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Forces onPrepareOptionsMenu to run again so the Go to Current Track item
                // reflects the playlist chosen above.
                supportInvalidateOptionsMenu();
                // If the audio service is currently paused on my track, then start the blinking
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            // Otherwise get the playlist that the service is playing
            } else {
                Playlist serviceList = audioService.getPlaylist();
                // If the audio service has no playlist of this player type, then do nothing
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    // Use the service's playlist if it belongs to this activity
                    if (getClass().getName().equals(serviceList.className) || getClass().getName().contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        // showTrack fills the header and seek bar for the track the service is
                        // currently on and sets trackIndex to it.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clearing the reference makes every later null check skip direct service calls until the
        // next bind.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Once bound, loads the cache data and shows the shown episode's cache status and saved
     * position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Load caches from disk
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11073_cache.dat");
                // Show the status and seek position
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Unless the service is on the track shown on this page, restore the
                        // seek position from the cache. Otherwise updateSeekBar() shows it.
                        boolean showingServiceTrack = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex);
                        if (!showingServiceTrack) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache status, which is only
                    // known now that the cache service is connected.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * BlinkTimer decides when this runs; each run applies the current blinkVisible value and then
     * flips it, so two runs return the text to its starting state.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while audio plays and moves the seek bar only when the
     * service is on this page's playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // When onStop sets seekBar to null, or when playback is neither playing nor paused,
            // the method does nothing and does not reschedule, which ends the loop.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Direct access to the seekbar is only valid if the currently playing playlist
                // is the same as ours, and the track that we are displaying is the one that's
                // playing. e.g. We don't want the seekbar to move if we're showing Track 2
                // and Track 1 is playing.
                boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentAudioPlaying = isCurrentTrack && audioService.trackIndex == trackIndex;
                if (isCurrentAudioPlaying) {
                    int progress = audioService.getPosition();
                    // A zero or negative position is shown as 0 and "0:00" rather than formatted.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Keep updating progress while playing
                if (audioService.isPlaying()) {
                    // Reposts itself on the seek bar's message queue; pausing stops the chain
                    // because this test then fails.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazily finds the seek bar; needed because onStop clears the field and later calls must look
     * it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Gets the cache status of a file, falling back to the given state when it is NONE.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        // Check if the file is already playing or downloading
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * Applies an accent color to the UI for the Toolbar color when it's set
     */
    private void applyAccentColor(int toolbarAccentColor) {
        // Without a given color, derive one from the toolbar theme
        if (toolbarAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // This local shadows the toolbarColor field, which is left untouched here.
                int toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarAccentColor = toolbarColor;
                accentColor = toolbarAccentColor;
            }
        } else {
            // Take a copy of the accent color
            accentColor = toolbarAccentColor;
        }

        // Set the accent colors of various UI elements
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }

        TextView typeText = (TextView) findViewById(R.id.track_text);
        if (typeText != null) {
            typeText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Starts and binds to the audio service. This handles the case where the service is already running
     * but we just need to bind to it and get up to speed.
     */
    private void startAndBindAudio(Intent intent) {
        // Start the service with the given intent, which creates it if not already running
        startService(intent);
        // Bind to the service and call onServiceConnected() when connected
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        // Or if it's already bound, then update the UI to reflect the playing or stopped state
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adding is skipped when an item with that id already exists, so repeated calls for the same
     * id leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        // Only add the item if it doesn't exist
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Finishes the activity explicitly before the default back handling.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode controls, wires the buttons and context menus, resolves podcastId and
     * applies theme colors; the playlist and services are hooked up later in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11073_activity_title);

        // Initialise the audio controls.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            // The stub is replaced by the episode_controls layout; the play, pause and buttons
            // views are looked up only after this, so views from the inflated layout can be found.
            audioControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps whatever id the inflated root already carries instead of assigning a new
            // one.
            audioControls.setInflatedId(View.NO_ID);
            View inflatedControls = audioControls.inflate();
            if (inflatedControls == null) {
                // Hide the music controls
                audioControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play and pause buttons and the buttons area for context menus means
            // a long press on any of them opens the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11073");
        }

        // Restore properties
        if (savedInstanceState != null) {
            // "Track" is the key written in onSaveInstanceState, so a recreated page returns to
            // the same episode.
            trackIndex = savedInstanceState.getInt("Track");
            // Show the playlist item from the index
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If there is a playlist but no track index, then get the track index from the
        // intent, reload the playlist and show the track
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackId = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11073_PlaylistManager.getCurrentPlaylist();
                showTrack(trackId);
            }
        }

        // Load banner ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the accent color
        applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state; the numeric ids
     * 11 to 19 are the ones handled in onContextItemSelected, and without a bound cache service
     * and a playlist only the header title is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // If the user clicked on a track that is downloadable:
            //  - Offer download and play option if allowed
            //  - Offer to download this file if allowed
            //  - Offer to cancel downloading/queued download
            //  - Offer to stream this file instead
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileName())) {
                if (allowDownload && isDownloadable(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Check if the file is ready to play
                boolean isReadyToPlay = false;
                String currentFileName = getCurrentFileName();
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(currentFileName);
                    if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                        isReadyToPlay = true;
                    }
                }
                if (isReadyToPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this track and actually playing; stop also
                // accepts the paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            // Otherwise:
            // - Offer play option unless this track is playing
            // - Offer pause if this track is playing
            // - Offer stop if this track is playing or paused
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Offer to rewind to the beginning
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Offer to delete the file if it exists
            if (audioCacheService.isCached(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility updateMenuItems
     * and onPrepareOptionsMenu toggle later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

        // The base class's three-argument variant finishes the menu setup and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called by the base class when ads are loaded late; reloads the banner into the same
     * container as onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch while the activity already exists, for example from a notification.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Update the intent in case we get destroyed and recreated
            setIntent(intent);
            // Use the current playlist if there is one
            Playlist playlistFromIntent = Podcast11073_PlaylistManager.getCurrentPlaylist();
            // The global current playlist replaces the page's one only when it exists; a null
            // result keeps the old playlist.
            if (playlistFromIntent != null) {
                playlist = playlistFromIntent;
            }
            // Show the playlist item from the intent
            int trackId = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown episode stays unchanged.
            if (trackId != -1) {
                showTrack(trackId);
            }
        }
    }

    /**
     * Handles the options menu; download and delete fall back to intents for AudioCacheService
     * when it is not bound, while cancel does nothing in that case.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackId = playlist.getCurrentIndex();
                    // getCurrentIndex is -1 when the playlist has no current track, which leads to
                    // the no_current_track toast.
                    if (trackId != -1) {
                        showTrack(trackId);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // getCurrentFileName returns the shown item's uri, or an empty string when no
                    // item is shown.
                    audioCacheService.downloadFile(getCurrentFileName(), false);
                } else {
                    // The fallback intent carries the same uri as FROM_URI and AUTOPLAY false,
                    // matching the non-playing download requested through the bound service.
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            case R.id.rewind:
                // Rewinds only when the service holds this page's playlist; the saved progress is
                // reset for the playlist's current item, which is the service's track and may
                // differ from the shown one.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The bar and time text are reset only when the shown track is the one the
                    // service is on; otherwise the bar keeps showing the shown episode's saved
                    // position.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Use the service to stop audio playback
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds the share text as title, an optional bracket of artist, album and date,
                // then the uri; with no playlist it falls back to the window title.
                String message = "";
                String title = getTitle().toString();
                // Get the track title and optional artist, album and date
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        // Add the additional string if we have it
                        boolean addInfo = false;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            addInfo = true;
                        }
                        // For artist "A", album "B" and a parsable date the title becomes "Title
                        // (A, B, <date>)"; with only a date "Title (<date>)"; with only an
                        // unparsable date the brackets stay empty as "Title ()".
                        if (addInfo) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        // The date is formatted with the device's locale as a
                                        // short date with abbreviations; a date that DateParser
                                        // cannot parse is left out.
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        // The uri is appended after a space; if the playlist exists but the shown
                        // index has no item, the message stays empty.
                        message = trackTitle + " ";
                        String escapedUrl = audioItem.uri;
                        message += escapedUrl;
                    }
                } else {
                    message = title;
                }
                // Construct a message to send out
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The message is inserted into the listening_to format string and sent as plain
                // text via ACTION_SEND, which lets the user pick the target app.
                String bodyText = getString(R.string.listening_to, message);
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown or invalidated and recomputes the visibility of Go to
     * Current Track and the download items from scratch.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If playing a playlist and not the current track, then enable "Go to Current Track"
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean runningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Visible only when the service is on this playlist and its current index differs
                // from the shown one; for example the service on index 3 while index 1 is shown.
                gotoCurrentTrackItem.setVisible(runningPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Besides needing the cache service and a playlist, the download items respect
        // allowDownload here; updateMenuItems does not check that flag.
        if (allowDownload && audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadFileItems = (item != null && item.isRemote()
                    && !audioCacheService.isCached(currentFileName));
            if (downloadItem != null) {
                boolean downloadVisible = (showDownloadFileItems
                        && isDownloadable(currentFileName));
                downloadItem.setVisible(downloadVisible);
            }
            if (cancelDownloadItem != null) {
                // Here cancel shows for QUEUED as well as DOWNLOADING, whereas updateMenuItems
                // uses DOWNLOADING only; whenever the menu is invalidated, this rule is applied.
                boolean cancelVisible = (showDownloadFileItems
                        && isQueuedOrDownloading(currentFileName));
                cancelDownloadItem.setVisible(cancelVisible);
            }
            if (deleteItem != null) {
                // Delete needs a remote item that is already cached; local and asset items never
                // show it.
                boolean deleteVisible = (item != null && item.isRemote()
                        && audioCacheService.isCached(getCurrentFileName()));
                deleteItem.setVisible(deleteVisible);
            }
        } else {
            // Hide the download, cancel download and delete items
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved; the playlist itself is fetched again from
     * Podcast11073_PlaylistManager in onStart.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Attaches the page to its data and services each time it becomes visible; onStop undoes the
     * binds and receiver registrations in the same order.
     */
    public void onStart() {
        super.onStart();

        // If we don't have a playlist, get it from the current global one
        if (playlist == null) {
            // The global current playlist is the only source when the page has none, for example
            // on first start or after a process restart.
            playlist = Podcast11073_PlaylistManager.getCurrentPlaylist();
        }
        // If what we have now is an actual playlist, then show the track.
        if (playlist != null) {
            // Show the current track using the existing track index
            if (trackIndex != -1) {
                // An existing trackIndex, from saved state or an earlier start, takes precedence
                // over the intent's TRACK_INDEX.
                showTrack(trackIndex);
            // Otherwise get the track number from the intent
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackId = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackId != -1) {
                        showTrack(trackId);
                    }
                }
            }
        }

        // Rereading the preference on each start lets a change made in PodcastPreferences take
        // effect on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service so that we can monitor the playback state
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The bind intent carries player type 2, the same value this page assigns to the
            // service's playerType.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding so it keeps running after unbind, and
            // BIND_IMPORTANT raises the bound service's priority.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Select the shared cache file again
            audioCacheService.selectFile("audio_cache.dat");
            // Reload this podcast's cache file
            audioCacheService.loadAndMerge("Podcast11073_cache.dat");
        }

        // Register audio state receiver
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register audio download progress receiver
        if (downloadReceiver == null) {
            // Downloader broadcasts drive the byte progress text and bar; the cache broadcasts
            // below drive status and menu changes.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }
        // Register audio cache receiver
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Initialise the seek bar and the play/pause buttons
        updateSeekBar();
    }

    /**
     * Saves cache state and releases services and receivers so nothing updates the UI while it is
     * hidden.
     */
    public void onStop() {
        super.onStop();

        // Save the cache to disk
        AudioCacheService.requestSaveCache(Podcast11073_Episode.this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioConnection);
            // The flags are reset together so the next onStart rebinds from scratch.
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregister audio state receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister audio download progress receiver
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Unregister audio cache receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these forces fresh view lookups later and makes a pending progressUpdater run
        // stop without rescheduling.
        statusText = null;
        seekBar = null;
    }

    /**
     * A color of -1 means no swatch is available, so the backgrounds keep their layout colors; the
     * accent is still applied, and a -1 title color makes applyAccentColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the accent color
        applyAccentColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Handles the ids added in onCreateContextMenu; cases that break instead of returning (11 with
     * a found item, 14 and 15) go on to log a Play analytics event after the switch.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each request gets a fresh code from RequestCodes.next so this
                        // PendingIntent is not treated as equal to and merged with one created
                        // earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast11073.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent is handed to the cache service so it can start
                            // playback once the download finishes; the intent fallback sends it as
                            // AUTOPLAY_INTENT with AUTOPLAY true.
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at the shown index; nothing is
                // requested and no analytics event is logged.
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                // Forces streaming regardless of the saved play mode preference.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                // Uses the preferred mode, which may stream or download before playing.
                playWithMode(playerMode);
                break;
            case 16:
                // Pauses only when the service is on this playlist and the shown index.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingPlaylist()) {
                    // Use the service to stop audio playback
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same rewind steps as the options item: reset the service, the saved progress of
                // the playlist's current item and, if shown, the bar.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Record that a track was played
        getActivityTitleForAnalytics();
        // The event uses fixed category, action and label strings; the title fetched just before
        // is not used.
        String eventCategory = "Podcast Episode";
        String eventAction = "Play";
        String eventLabel = "Podcast11073";
        Analytics.logEvent(eventCategory, eventAction, eventLabel);

        return true;
    }

    /**
     * Play the current track using the specified player mode. This may stream,
     * download, or play a local or downloaded file.
     * @param mode    Whether to stream or download before playback.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Set up the playlist
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        // Play the relevant track
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // If the file exists on the device already, then we don't care
            // about the download button state - play the file
            if (item.isLocal() || item.isAsset()) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                // The bar's progress in milliseconds becomes SEEK_TO and is also stored as the
                // file's cached progress, so playback resumes where the bar shows.
                int seekToPos = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPos);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekToPos);
                }
                updateStatusText(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            // If the file is on the remote server, then determine the
            // action based on the play mode
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        // Play the cached file
                        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                        // Save the seek position in the extra
                        int seekToPos = getSeekPosition();
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPos);
                        audioCacheService.setProgress(item.uri, seekToPos);
                        // Show the new status dependent on whether the
                        // audio service is streaming or playing
                        CacheItem.CacheState stateChange;
                        // A cached file is labelled STREAMING only if the service is already
                        // streaming this same file; otherwise PLAYING is shown.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            stateChange = CacheItem.CacheState.STREAMING;
                        } else {
                            stateChange = CacheItem.CacheState.PLAYING;
                        }
                        updateStatusText(stateChange);
                        startAndBindAudio(intent);
                    } else if (mode == PlayerType.STREAM) {
                        // Stream the file
                        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                        // Save the seek position in the extra
                        int seekToPos = getSeekPosition();
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPos);
                        audioCacheService.setProgress(item.uri, seekToPos);
                        // Show the new status dependent on whether the
                        // audio service is streaming or playing
                        CacheItem.CacheState stateChange;
                        // The reverse rule: streaming shows PLAYING only when the service is
                        // already playing this file locally.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isLocalPlayback()) {
                            stateChange = CacheItem.CacheState.PLAYING;
                        } else {
                            stateChange = CacheItem.CacheState.STREAMING;
                        }
                        updateStatusText(stateChange);
                        startAndBindAudio(intent);
                    } else {
                        // If not already downloading/queued, then download
                        if (isDownloadable(item.uri)) {
                            // Check if the filename is valid
                            String filename = item.uri;
                            if (filename == null || filename.length() <= 0) {
                                return;
                            }
                            // Check if external storage is available
                            if (!StorageUtils.isStorageAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Save the seek position
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // Request the download and tell the user if failed
                            if (audioCacheService.downloadFile(filename, true) == false) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
     * Returns the shown item's uri, used as the cache key throughout; an empty string when there
     * is no playlist or item.
     */
    private String getCurrentFileName() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.uri;
            }
        }
        return filename;
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        return status;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and always false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                isQueuedOrDownloading = true;
            }
        }
        return isQueuedOrDownloading;
    }

    private boolean isDownloading(String filename) {
        boolean isDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                isDownloading = true;
            }
        }
        return isDownloading;
    }

    /**
     * False while unbound; otherwise true for any state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so a PAUSED or STREAMING file can still be downloaded.
     */
    private boolean isDownloadable(String filename) {
        boolean isDownloadable = false;
        if (audioCacheService != null) {
            // Check that none of the following states apply
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                isDownloadable = true;
            }
        }
        return isDownloadable;
    }

    /**
     * Bar progress in milliseconds, or 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file cannot match a page whose
     * current file name is empty.
     */
    private boolean isCurrentFile(String filename) {
        String currentFilename = getCurrentFileName();
        return filename != null && filename.length() > 0 && filename.equals(currentFilename);
    }

    /**
     * Compares the playlist's current index, not the service's trackIndex, with the shown index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist at the shown index, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        boolean state = false;
        if (audioService != null && playlist != null) {
            state = (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
        }
        return state;
    }

    /**
     * Only checks that the service holds an equal playlist, regardless of its playback state or
     * track.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates the seek bar, the times and the play/pause buttons from the audio service
     */
    private void updateSeekBar() {
        // Init the seek bar from the member variable
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isTheCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentAudioPlaying = isTheCurrentPlaylist && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentAudioPlaying) {
                // The service's duration in milliseconds replaces the max that showTrack derived
                // from the item's duration in seconds.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progressUpdater chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Get the seek time from the audio cache
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the bar resets to 0 but the time text keeps its previous
                    // value.
                    seekBar.setProgress(0);
                }
            }
            // Hook up the seek handler
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // fromUser filters out the bar's own setProgress calls, so position updates do not
                // loop back into seeks or cache writes; with no audio service, user drags only
                // move the bar and nothing is saved.
                public void onProgressChanged(SeekBar seekBar, int seekMs, boolean fromUser) {
                    // Only seek the service if the track shown here is the one
                    // it's playing; the position is saved to the cache either way
                    if (fromUser && audioService != null) {
                        boolean isTheCurrentPlaylist = (playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentAudioPlaying = isTheCurrentPlaylist
                                && audioService.trackIndex == trackIndex;
                        if (isCurrentAudioPlaying) {
                            // Seeking reaches the service only when it is on this page's track;
                            // otherwise the drag just changes the saved start position for a later
                            // play.
                            Podcast11073_Episode.this.audioService.seekTo(seekMs);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(seekMs));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), seekMs);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing and on this page's track; playback
            // of another track shows Play.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentAudioPlaying);
        }
    }

    /**
     * Lazily finds the current-time view and silently does nothing if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows the label that CacheState supplies
     * for this context.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // The stopped and ready states show no text
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free text such as download progress, error messages and the buffering note, which
     * no CacheState label covers.
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous
     * value.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * Updates the Goto_Current_Track menu item, depending on whether the
     * playing track is an episode from this page
     */
    private void updateGotoTrackItem() {
        // If playing a playlist and not the current track, then enable "Go to Current Track"
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean visibilityChanged = false;
            // Visible when the service holds this playlist and the playlist's current index
            // differs from the shown index; for example current 2 while index 5 is shown.
            boolean requiredVisibility = (audioService != null) && (trackIndex != -1)
                && isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != requiredVisibility) {
                gotoCurrentTrackItem.setVisible(requiredVisibility);
                visibilityChanged = true;
            }
            if (visibilityChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Makes newTrackIndex the shown episode and refreshes every part of the page for it; an index
     * with no item leaves the page and trackIndex unchanged.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;
                String subtitle = audioItem.title;
                String description = audioItem.description;
                String releaseDate = "";
                // A parsable date becomes a relative span such as a number of days ago, measured
                // against now in minute steps; an unparsable date is shown as the raw string.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        CharSequence dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        releaseDate = dateString.toString();
                    } else {
                        releaseDate = audioItem.date;
                    }
                }

                // Episode title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(subtitle);
                }

                // Episode number
                TextView patternText = (TextView) findViewById(R.id.track_text);
                String pattern = "";
                if (trackIndex != -1 && playlist != null) {
                    // The number is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    pattern = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (patternText != null) {
                        patternText.setText(pattern);
                        patternText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (patternText != null) {
                        patternText.setVisibility(View.GONE);
                    }
                }

                // Release date
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (releaseDate != null && releaseDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(releaseDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                // Only show the artist if it's non-empty
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cache status
                updateCacheStatus(audioItem.uri);
                // Hide the progress bar unless downloading
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Total time
                if (audioItem.duration > 0) {
                    // Set the total time
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    // Seek bar range in milliseconds
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Only a positive cached position moves the bar; with none saved the bar keeps its
                // current value.
                restoreSeekPosition(audioItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // Update the controls from the service state
                syncWithService();
                // Report the track change
                getActivityTitleForAnalytics();
                // The category includes the podcast's activity name looked up from podcastId, and
                // the label is the episode title.
                String eventCategory = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
                String eventAction = "Show Track";
                String eventLabel = subtitle;
                Analytics.logEvent(eventCategory, eventAction, eventLabel);
            }
        }
    }

    /**
     * Puts the bar at 0 and the time text at "0:00", looking up the bar first if the field was
     * cleared.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the service's overall state directly and does
     * not check which track the service is on.
     */
    private void syncWithService() {
        // If the service is bound, then update the UI controls from its state
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // Update the file status
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                // Update the file status
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Clear the current time if the audio service is stopped
                resetSeekBar();
                stopBlinking();
                // Update the file status
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // Update the file status
                if (playlist != null) {
                    AudioItem nowPlayingItem = playlist.getItem(trackIndex);
                    if (nowPlayingItem != null) {
                        // Only if not downloaded
                        if (nowPlayingItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(nowPlayingItem.uri))) {
                            String statusMessage = getString(R.string.buffering);
                            setStatusText(statusMessage);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Delegates to BlinkTimer; the runnable given to it does the visibility toggling.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forces the time text visible after stopping so it is not left hidden mid-blink; does nothing
     * before the text view has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the position saved for the file, skipping zero, missing data or an unbound cache
     * service.
     */
    private void restoreSeekPosition(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when
     * something changed, because it runs on every download progress broadcast.
     */
    private void updateMenuItems() {
        boolean updateMenu = false;
        // If the cache service is active and the current episode can be downloaded or
        // is being downloaded, then consider showing the download/cancel/delete menu items
        if (audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadFileItems = (item != null && item.isRemote()
                    && !audioCacheService.isCached(currentFileName));
            if (downloadItem != null) {
                boolean downloadVisible = (showDownloadFileItems
                        && isDownloadable(currentFileName));
                if (downloadItem.isVisible() != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = (showDownloadFileItems
                        && isDownloading(currentFileName));
                if (cancelDownloadItem.isVisible() != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = (item != null && item.isRemote()
                        && audioCacheService.isCached(getCurrentFileName()));
                if (deleteItem.isVisible() != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    updateMenu = true;
                }
            }
        } else {
            // Hide the download, cancel download and delete items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
        }
        // Refresh the menu items if necessary
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of play and pause is visible; the buttons area's click listener switches so a
     * tap anywhere on it does the action of the visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        // While playing, a click on the buttons area pauses, otherwise it plays
        if (buttonsLayout != null) {
            if (playing) {
                buttonsLayout.setOnClickListener(pauseClickListener);
            } else {
                buttonsLayout.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            // If the playback isn't active, then show the play button
            int visibility;
            if (playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null) {
           // If the playback is active, then show the pause button
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Pauses only when the service is on this page's playlist and shown track; the file is marked
     * PAUSED in the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean runningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (runningPlaylist && audioService.trackIndex == trackIndex) {
                // Update the file status
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Looks up the download progress bar if needed and hides it.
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
     * Applies audio service broadcasts to the page; only STATE_CHANGED for this player type and
     * this track changes the controls to playing or paused.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Set the play/pause button states. Check that the audio service
                // is playing the current track
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra is the name of a PlaybackState constant and is converted
                    // back with valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = (playbackState == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Update the file status
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        updateStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        // Update the file status
                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        updateStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Clear the current time if the audio service is stopped
                        resetSeekBar();
                        stopBlinking();
                        // Update the status text; the file status itself is not changed here
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        updateStatusText(status);
                    } else  if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // Update the file status
                        if (playlist != null) {
                            AudioItem nowPlayingItem = playlist.getItem(trackIndex);
                            if (nowPlayingItem != null) {
                                // Only if not downloaded
                                if (nowPlayingItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(nowPlayingItem.uri))) {
                                    String statusMessage = getString(R.string.buffering);
                                    setStatusText(statusMessage);
                                }
                            }
                        }
                    }
                    // If playback started, then update the "Go to current track" item
                    AudioService.PlaybackState wantedState = AudioService.PlaybackState.valueOf(state);
                    if (wantedState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                // Otherwise it was a different track, so show this page as not playing
                } else {
                    // Clear the current time
                    resetSeekBar();
                    // Show the play button
                    updatePlayPauseButtons(false);
                    // Stop the blinking effect
                    stopBlinking();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra is compared with the shown uri; a match moves the bar and stores
                // the position in the cache so it survives leaving the page.
                String fileWithPosition = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // Update the seek bar position and the saved position
                if (isCurrentFile(fileWithPosition)) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Saves progress to the cache for future seeking
                        audioCacheService.setProgress(fileWithPosition, seekPosition);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it holds this page's playlist;
                // the same index is ignored.
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            // Handle a playback error
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Shows the ERROR status only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte-level download progress and the end state of downloads, but only for the file
     * shown on this page.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // Only set the progress bar when the total size is known
                    if (totalBytes > 0) {
                        String downloadStatusText = TimeFormatter.formatByteProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(downloadStatusText);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // Show the download progress, hidden once complete
                            downloadProgress.setMax(TimeFormatter.toKilobytes(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.toKilobytes(progress));
                            int visibility;
                            if (TimeFormatter.toKilobytes(progress) < TimeFormatter.toKilobytes(totalBytes)) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.GONE;
                            }
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        // With an unknown total only the downloaded size is shown and the progress
                        // bar is left untouched.
                        String downloadStatusText = TimeFormatter.formatByteProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(downloadStatusText);
                    }
                    // Update the item enabled status
                    updateMenuItems();
                }
            // Cancelled
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // Show the cancelled status
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    // Hide the progress bar
                    hideDownloadProgress();
                    // Update the item enabled status
                    updateMenuItems();
                }
            // Error
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error occurred downloading the file
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // Show the error message if there is one
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Hide the progress bar
                    hideDownloadProgress();
                    // Update the options menu item state
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts for the shown file to the status text, the saved position
     * and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the two cache files this page loads, since other loads do not affect
            // its items.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast11073_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Save the downloaded status, with the service's position if there is one
                    if (filename != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        // If the service is on this track, its current position is saved along
                        // with the DOWNLOADED status, for example 42000 ms; otherwise only the
                        // status is written.
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(filename, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // Show the status, reset it after a few seconds
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable can run after onStop, so it reads the
                                // service references at run time and skips any that were cleared.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Notify the user
                    Toast.makeText(Podcast11073_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // Update the file status text
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    // Update the menu item enabled status
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // Show the error message if there is one
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Update the menu item enabled status
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusString != null) {
                        // STATUS carries a CacheState constant name and is parsed back with
                        // valueOf before being shown.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        // Update the file status text
                        updateStatusText(status);
                        // Update the menu item enabled status
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts playback in the preferred mode and logs a Play event on every click, whether or not
     * playback actually starts.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playerMode);
            // Report that the play button was clicked
            getActivityTitleForAnalytics();
            String eventCategory = "Podcast Episode";
            String eventAction = "Play";
            String eventLabel = "Podcast11073";
            Analytics.logEvent(eventCategory, eventAction, eventLabel);
        }
    }

    /**
     * Pauses only when the shown track is the one the service is on; otherwise the click has no
     * effect.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
}
