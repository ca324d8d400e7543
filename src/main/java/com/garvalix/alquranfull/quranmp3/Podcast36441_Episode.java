/*
 * Runs one podcast-episode screen: it shows a single AudioItem of a Playlist and lets the user
 * play, pause, stream, download, rewind, stop, share or delete it, keeping the seek bar, status
 * text and both menus in step with two bound services. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them. Between those calls any service reference may be null, so every
 * use checks it first. Playback starts through action intents sent to AudioService, and downloads
 * go through AudioCacheService calls, or through intents while that service is not bound.
 * showTrack is the central path: it sets trackIndex and refreshes the views, the saved position
 * and the menus, and the receivers feed service events back into it and into showCacheState and
 * updateCacheMenuItems.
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
 * Only one track is displayed at a time, identified by trackIndex within playlist; the
 * AndromoActivity hooks for toolbar, parent navigation, analytics, swatch colours and content view
 * are overridden below.
 */
public class Podcast36441_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
     * all broadcasts handled here stay inside the process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 marks it as unresolved; onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * passes it to AppUtils.getActivityName for the analytics category.
     */
    int themeId = -1;

    /**
     * Last swatch colour from onToolbarSwatchReady, painted onto the controls and header layouts.
     */
    private int toolbarColor;

    /**
     * The displayed playlist, null until onStart, onNewIntent or the service connection supplies
     * one. onServiceConnected may replace it with the service's own instance, so both sides then
     * share the same current index.
     */
    private Playlist playlist;
    /**
     * Index of the displayed item, where -1 means none. After start-up only showTrack changes it,
     * and only to an index whose item exists; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * When true the share item is pinned to the toolbar with an icon; when false the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * These menu item references stay null until onCreateOptionsMenu runs, so every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up on the first progress broadcast; its max and progress are in kilobytes, not bytes.
     */
    private ProgressBar downloadProgress;
    private TextView timeTotalView;
    /**
     * Cleared in onStop so the next lookup finds the view again.
     */
    private TextView statusTextView;
    /**
     * Static, so it applies to every instance; when false, the download, cancel and delete items
     * stay hidden and the context menu offers no download.
     */
    private static boolean cacheEnabled = true;

    /**
     * Default play mode for the Play button and context item 15, re-read from PodcastPreferences
     * in each onStart. STREAM makes startPlayback stream an uncached remote file instead of
     * downloading it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeCurrent; the blink timer toggles its visibility, and stopBlink
     * makes it visible again.
     */
    private TextView currentTimeView;
    /**
     * Created with the activity on the thread that builds it; used only to delay the status
     * refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click
     * listener, so tapping anywhere in it toggles playback.
     */
    private View buttonsView;

    /**
     * Set from the binder in onServiceConnected and nulled on disconnect or in onStop, so every
     * use must allow null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called and cleared only in onStop. This stops onStart and
     * startAudioService from issuing a second bind while the first connection is still pending.
     */
    private boolean audioServiceBindRequested;
    private boolean audioServiceBound;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same request and connected pair as the audio flags, for the cache service connection.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;

    /**
     * Colour that applyTint puts on the buttons and texts; this value holds until a theme or
     * swatch tint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Blink phase: true means the next tick shows the current time, false means it hides it.
     */
    private boolean timeVisible;
    /**
     * Built by an instance method in the field initializer, so the runnable is bound to this
     * activity and reads currentTimeView afresh on each tick.
     */
    private BlinkTimer blinkTimer = createBlinkTimer();

    /**
	 * Starts playback when the play button is clicked.
	 */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the preferred playerType, so an uncached remote file either streams or
            // downloads depending on the saved preference.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            // Logged on every click, whether or not startPlayback actually started anything.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36441");
        }
    }

    /**
	 * Pauses playback when the pause button is clicked.
	 */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // pausePlayback ignores the click unless the service is on this exact track of this
            // playlist.
            pausePlayback();
        }
    }

    /**
     * Single instances, so updatePlayPauseButtons can assign either one to buttonsView without
     * creating listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
	 * Connects to AudioService when it is bound.
	 */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is a ServiceBinder holding a reference to the service. If get() returns
            // null the connection is ignored and audioServiceBound stays false.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            if(audioService == null)
                return;
            audioServiceBound = true;
            // Duration and position can now be read from the service, so the seek bar is refreshed
            // first.
            setupSeekBar();

            // With a playlist already shown, decide whether to adopt the service's playlist or
            // hand this one to it.
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes getCurrentIndex here report the track
                    // the service is on.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist that is preparing, playing or paused is left in
                        // place so its playback continues; only an idle service receives this
                        // playlist.
                        if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

                            // Establish a new playlist as the current playlist.
                            audioService.setPlaylist(playlist);
                            // The value 2 is the player type this screen uses throughout: it goes
                            // out as PLAYER_TYPE in every intent and is checked in the
                            // STATE_CHANGED handler and in the adoption test below.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Establish a new playlist as the current playlist if none has been set active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Makes onPrepareOptionsMenu recompute the go-to-current item now that the service
                // playlist is known.
                supportInvalidateOptionsMenu();

                // If the service is paused on the displayed track and holds the same item, the
                // time display blinks to show the pause.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if(audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
                // Everything below runs only when this activity had no playlist of its own.
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();

            // Only a non-empty service playlist with player type 2 can be adopted.
            if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                // Adopt the service's playlist if it was created by this activity.
                String className = getClass().getName();

                // Matches either on the full class name stored in the playlist or on a stored
                // fragment that this class's name contains.
                if(className.equals(servicePlaylist.className) ||
                    className.contains(servicePlaylist.classNameFragment)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost; onStop handles the normal unbind and
            // resets the same fields.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
	 * Connects to AudioCacheService when it is bound.
	 */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // Marked bound even when get() returned null, unlike the audio connection, so later
            // code still checks audioCacheService itself.
            cacheServiceBound = true;

            if(audioCacheService != null) {
                // Selects the shared cache file and then loads and merges this podcast's own file.
                // onStart repeats the same pair when it finds the service already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36441_cache.dat");

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        updateStatusForFile(audioItem.uri);
                        // When the audio service is on this same playlist and track, its position
                        // drives the seek bar, so the cached position must not overwrite it.
                        boolean blockSync = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex); // don't override progress when actively syncing with service.

                        if(!blockSync) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Recomputes download, cancel and delete visibility now that cache status can
                    // be read.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Wraps the blink step in a BlinkTimer; startBlink runs it for the paused state and stopBlink
     * ends it.
     */
    private BlinkTimer createBlinkTimer() {
        return new BlinkTimer(new Runnable() {
            // Toggles the current time display to make it blink.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Applies the current phase and then flips it, so consecutive ticks alternate
                    // between visible and invisible.
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
	 * Handles SeekBar update intervals.
	 */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns once onStop has cleared seekBar or the service is unbound, and returning
            // also ends the repost chain.
            if (seekBar == null || audioService == null) {
                return;
            }

            if(audioService.isPlaying() || audioService.isPaused()) {
                // Check if service is currently playing this playlist.
                boolean checkResult = false;

                if(playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Playlists are compared first, so a position from another playlist's track is
                    // never shown.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        checkResult = true;
                    }
                }

                // The bar moves only when the service's track index equals the displayed one;
                // otherwise the bar keeps its value while the loop continues.
                if(checkResult && audioService.trackIndex == trackIndex) {
                    int seekProgress = audioService.getPosition();

                    // A zero or negative position resets the display to the start.
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        setTimeCurrent(TimeFormatter.formatMillis(seekProgress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                // Reposts itself every 1000 ms while playing; pause or stop ends the loop until
                // setupSeekBar posts it again.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Resolved from resources on each call.
        return getString(R.string.Podcast36441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
	 * Returns an array of class names corresponding to parent activities.
	 */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
	 * Returns true if this activity is a detail activity.
	 */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
	 * Returns true if a toolbar is required by this activity.
	 */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
	 * Handle context menu item selection.
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the items that onCreateContextMenu adds through addMenuItem.
        switch(item.getItemId()) {
            // Play, Stream, and Download and play break out of the switch to reach the analytics
            // log after it; every other item returns directly.
            case 15: // Play
                startPlayback(playerType);
                break;
            case 14: // Stream
                startPlayback(PlayerType.STREAM);
                break;
            case 12: // Download
                // With the cache service bound the download starts by a direct call; otherwise the
                // same request goes out as a DOWNLOAD intent, which also starts the service. The
                // false argument matches AUTOPLAY false in the intent.
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // Download and play
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        // The pending intent from Podcast36441.getServicePendingIntent carries the
                        // playlist, track index and title, and is handed to the download as its
                        // autoplay intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent servicePendingIntent = Podcast36441.getServicePendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, servicePendingIntent);
                        } else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", servicePendingIntent);
                            startService(intent);
                        }
                        // Only an existing item reaches the analytics log; a missing playlist or
                        // item returns true without logging.
                        break;
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancelling needs the bound service; no intent is sent when it is absent.
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 16: // Pause
                // Pause is ignored unless the service is on this exact track.
                if(isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // STOP is sent when the service holds this playlist, whatever track it is on.
                if(isCurrentPlaylistActive()) {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if(isCurrentPlaylistActive()) {
                    // isCurrentPlaylistActive ensures audioService is non-null here. The service
                    // goes back to position 0 even when it is on another track of this playlist.
                    audioService.seekTo(0);

                    // Reset progress cache to start over the next time playback is resumed.
                    if(audioCacheService != null && playlist != null) {
                        // Uses the playlist's current item, which is the service's track and not
                        // necessarily the one displayed.
                        AudioItem audioItem = playlist.getCurrentItem();

                        if(audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null) {
                        // Only rewind SeekBar if service is currently playing current track.
                        if(isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                return true;
            case 19: // Delete
                // Mirrors Download: a direct call when bound, a DELETE intent otherwise.
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break: Play, Stream, and Download and play with an
        // existing item.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36441");

        return true;
    }

    /**
	 * Perform initialization of the activity.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36441_activity_title);

        // The episode controls are inflated into the music_controls stub; NO_ID leaves the
        // inflated root with the id it has in episode_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is registered for the context menu, so a long press opens the audio menu
        // built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance, with -1 as the unset marker.
        if(themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36441");
        }

        // Restores the index saved under "Track"; onStart shows it once the playlist is loaded.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // When a playlist is present but no index was restored, the playlist is re-read from
        // Podcast36441_PlaylistManager and the TRACK_INDEX extra is shown.
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36441_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTint derive the tint from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Skips ids already present, so repeated calls never add a duplicate item.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int nameResource) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, nameResource);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Used only for the cache-state check that decides whether Stream is offered.
        String fileName = getCurrentFile();

        // Check that the audio cache service is available.
        if(audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Check that the track can be downloaded and is not cached yet.
            if(audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                // canDownload is false while the file is queued, downloading, downloaded or
                // playing, so a second download cannot be offered for it.
                if(cacheEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState = getCacheState(fileName);
                // Stream appears only when the file is not streaming, downloading, downloaded,
                // playing or paused; for example a file in the CANCELLED or NONE state shows it.
                boolean streamVisible = (
                                            cacheState != CacheItem.CacheState.STREAMING &&
                                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                                            cacheState != CacheItem.CacheState.PLAYING &&
                                            cacheState != CacheItem.CacheState.PAUSED
                                        );

                if(streamVisible) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be playing this track; Stop also accepts the paused
                // state.
                if(isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // With no audio service isPlayingThisTrack is false, so the condition
                // short-circuits before audioService is used and Play is added.
                if(audioService == null) {
                    if(!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if(!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if(isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the seek bar has moved past 0.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whichever branch above ran.
            if(audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
	 * Create the option menu.
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items that onPrepareOptionsMenu and updateCacheMenuItems toggle
        // later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same contentAdLayout that onCreate uses.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
	 * Handle new Intent data when the activity is already running.
	 */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            // The manager's current playlist replaces the held one only when it exists.
            Playlist activePlaylist = Podcast36441_PlaylistManager.getCurrentPlaylist();
            if(activePlaylist != null) {
                playlist = activePlaylist;
            }
            int temp = intent.getIntExtra("TRACK_INDEX", -1);

            // A missing extra leaves the current track displayed.
            if(temp != -1) {
                showTrack(temp);
            }
        }
    }

    /**
	 * Handle option menu item selection.
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rewind, stop, download, cancel and delete repeat the context menu logic with the same
        // guards.
        switch(item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same steps as context item 18: seek the service to 0, reset the stored position
                // of the playlist's current item, and reset the bar only when the service is on
                // this track.
                if(isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset progress cache to start over the next time playback is resumed.
                    if(audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if(audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null) {
                        // Only rewind SeekBar if service is currently playing current track.
                        if(isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if(isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.share:
                // The text is built from the displayed item: the title, an optional parenthesised
                // artist, album and date, then the uri. For example title T, artist A, no album
                // and a parseable date give "T (A, <formatted date>) uri".
                String msg = "";
                // Falls back to the window title when there is no playlist.
                String subject = getTitle().toString();

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        msg = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        // Each field counts only when it is non-null and non-empty.
                        boolean havePubDate = (pubDate != null && pubDate.length() > 0);

                        if(haveArtist || haveAlbum || havePubDate) {
                            msg += " (";

                            if(haveArtist) {
                                msg += (artist);
                                if(haveAlbum) {
                                    msg += (", " + album);
                                }
                                if(havePubDate) {
                                    // An unparseable date is left out, so the text closes after
                                    // the artist or album alone.
                                    Date date = DateParser.parse(pubDate);

                                    if(date != null) {
                                        // Dates use abbreviated month and weekday names and show
                                        // the date only, with no time.
                                        msg += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if(haveAlbum) {
                                msg += (album);
                                if(havePubDate) {
                                    Date date = DateParser.parse(pubDate);

                                    if(date != null) {
                                        msg += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if(havePubDate) {
                                Date date = DateParser.parse(pubDate);

                                if(date != null) {
                                    msg += (DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            msg += ")";
                        }
                        msg += " ";
                        msg += audioItem.uri;
                    }
                    // With a playlist but no item at trackIndex, msg is still empty and becomes
                    // the subject.
                    subject = msg;
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // The subject goes into the listening_to string as its argument.
                share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(share);
                return true;
            case R.id.download:
                // The direct call and the DOWNLOAD intent both ask for a download without
                // autoplay.
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case R.id.goto_current_track:
                String unableToJump;

                if(playlist != null) {
                    // getCurrentIndex is the playlist's active track, shared with the service when
                    // its instance was adopted; -1 means none and leads to a toast.
                    int newIndex = playlist.getCurrentIndex();

                    if(newIndex != -1) {
                        showTrack(newIndex);
                        return true;
                    } else {
                        unableToJump = getString(R.string.no_current_track);
                    }
                } else {
                    unableToJump = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, unableToJump, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
	 * Prepare the option menu for display.
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item shows only when the service holds this playlist, the playlist has a
        // current track, and that track is not the one displayed. For example, the service on
        // index 3 while index 5 is shown makes it visible.
        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(matchesPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Cache items depend on cacheEnabled, a bound cache service and a playlist; without any of
        // them all three items are hidden.
        if(cacheEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isFile = (audioItem != null && audioItem.isDownloadable());
            boolean isCached = audioCacheService.isCached(fileName);

            if(downloadItem != null) {
                // Download needs a downloadable file that is not cached and whose state allows a
                // new download.
                boolean downloadable = (isFile && !isCached);
                downloadItem.setVisible(downloadable && canDownload(fileName));
            }
            if(cancelDownloadItem != null) {
                // Cancel shows for a downloadable uncached file that is queued or downloading.
                cancelDownloadItem.setVisible((isFile && !isCached && isQueuedOrDownloading(fileName)));
            }
            if(deleteItem != null) {
                // Delete shows only for a downloadable file already in the cache.
                deleteItem.setVisible((isFile && isCached));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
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
    public void onResume() {
        super.onResume();
    }

    /**
	 * Save the state of the activity prior to destruction.
	 */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads it back under the same key; -1 is saved when no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
	 * Make active start of this activity;
	 */
    @Override
    public void onStart() {
        super.onStart();

        // The manager's playlist is loaded only when none is held, so a playlist adopted from the
        // service survives a stop and start.
        if(playlist == null) {
            playlist = Podcast36441_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            int temp;
            // A restored or earlier index takes precedence over the launching intent's
            // TRACK_INDEX.
            if(trackIndex != -1) {
                temp = trackIndex;
                showTrack(temp);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    temp = intent.getIntExtra("TRACK_INDEX", -1);

                    if(temp != -1) {
                        showTrack(temp);
                    }
                }
            }
        }

        // Re-read on each start, so a change made in PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, never started; BIND_AUTO_CREATE creates it if
        // needed.
        if(!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if(!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // This branch also runs while a bind is still pending; the reload happens only once
            // the service reference exists.
            if(cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36441_cache.dat");
            }
        }

        // Each receiver is registered once and nulled in onStop, so a start after a stop registers
        // a fresh one.
        if(audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if(fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
        }
        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheServiceIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheServiceIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheServiceIntentFilter);
            }
        }
        // With the service not yet connected this only looks up the seek bar; onServiceConnected
        // repeats the call once the service is available.
        setupSeekBar();
    }

    /**
	 * Perform the final stop of this activity.
	 */
    @Override
    public void onStop() {
        super.onStop();

        // Request a save of the cache data, in order to persist download status and position data.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again.
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if(cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered while stopped, so broadcasts that arrive in that time are not
        // seen; onStart resyncs through showTrack and the service connection.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the views makes them be looked up again and also stops the progressUpdater loop
        // at its next tick.
        this.statusTextView = null;
        this.seekBar = null;
    }

    /**
	 * Handle the availability of a new toolbar color swatch and optimal tint color value.
	 */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 means no swatch, in which case only the tint is applied; a -1 tint then makes
        // applyTint use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);

            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);

            if(headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tintColor);
    }

    /**
	 * Returns the default layout resource for this activity. Override this to replace the default layout.
	 */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives AudioCache broadcasts and acts only on those that name the displayed file,
     * comparing the FROM_URI or FILE extra with getCurrentFile.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
		 * Handle receipt of a broadcast intent.
		 */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                /*
				 * The file cache has been loaded and is ready for reading/writing.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                if(fileName != null) {
                    if(fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast36441_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                /*
				 * A file is being downloaded.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                /*
				 * A file has been downloaded to the local filesystem.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // Null and empty names are ignored before the comparison.
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showCacheState(CacheItem.CacheState.DOWNLOADED);

                        if(fileName != null && audioCacheService != null && playlist != null) {
                            int progress = -1;

                            // -1 means no service is on this track. In that case only the status
                            // is updated and the stored position is kept.
                            if(isPlayingThisTrack()) {
                                // isPlayingThisTrack ensures audioService is non-null here.
                                progress = audioService.getPosition();
                            }
                            if(progress != -1) {
                                // Stores the service's current position together with the
                                // DOWNLOADED status in one call.
                                audioCacheService.setProgressAndStatus(fileName, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                /*
				 * A file has been deleted from the local filesystem.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        // The deleted notice stays for 4500 ms before the delayed task replaces it
                        // with the real state.
                        String statusDeleted = context.getString(R.string.status_deleted);
                        showStatusMessage(statusDeleted);

                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A playing or paused service takes precedence over the cache
                                    // status of the file.
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheState.PAUSED);
                                        } else if(audioCacheService != null) {
                                            showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if(audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    // Recomputes the cache items now that the file has left the
                                    // cache.
                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }
                        String offlineFileDeleted = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast36441_Episode.this, offlineFileDeleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                /*
				 * File download process has been cancelled.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        // Shows CANCELLED; the FileDownloader cancel broadcast also hides the
                        // progress bar.
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                /*
				 * File download process has encountered an error.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                        // A non-empty ERROR_MESSAGE is shown through the error_message format;
                        // otherwise the generic ERROR state label is shown.
                        if(message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                /*
				 * The cache status of a file has changed.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                // This action names the file in the FILE extra, not in FROM_URI.
                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");

                        if(statusName != null) {
                            // The STATUS extra must be the exact name of a CacheState constant, as
                            // valueOf requires.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showCacheState(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
	 * Returns true if the current playlist is active in the audio service.
	 */
    private boolean isCurrentPlaylistActive() {
        // True only when the service is bound and holds this playlist; unlike isPlayingThisTrack,
        // the track index is not compared.
        boolean matchResult = false;

        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                matchResult = true;
            }
        }
        return matchResult;
    }

    /**
     * Receives AudioService broadcasts about state, position, track changes and errors, and
     * mirrors them on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
		 * Handle receipt of a broadcast intent.
		 */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                /*
				 * State of the audio service has changed.
				 */
                String stateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                // Defaults to 0 when no player type is sent, which never equals 2.
                int serviceType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem serviceAudioItem = (AudioItem) intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                boolean isPlaylistType = (serviceType == 2);
                boolean isPlayingCurrentTrack = false;

                if(playlist != null && serviceAudioItem != null) {
                    // Requires the playlist's current index to be the displayed track and the
                    // service's item to be that same item.
                    isPlayingCurrentTrack = ((playlist.getCurrentIndex() == trackIndex) &&
                                             (serviceAudioItem.isSameAs(playlist.getCurrentItem())));
                }
                if(isPlaylistType && isPlayingCurrentTrack) {
                    // The STATE extra must be a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if(state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // resolveState shows the file's cache status when it has one, for example
                        // DOWNLOADED, and shows PLAYING only when that status is NONE.
                        showCacheState(resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING));

                        // The current track may have changed, so the go-to item is rechecked.
                        updateMenuVisibility();
                    } else if(state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheState(resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if(state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null) {
                                // Buffering is shown only for downloadable files that are not in
                                // the cache, or for any downloadable file while the cache service
                                // is unbound.
                                if(audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                    String buffering = getString(R.string.buffering);
                                    showStatusMessage(buffering);
                                }
                            }
                        }
                    }
                } else {
                    // Events for another track or player type put this screen back in its idle
                    // look.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                /*
				 * Playback position of audio service has updated.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                // isCurrentFile rejects null and empty names.
                if(isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.formatMillis(seekPosition));
                    }
                    if(audioCacheService != null) {
                        // Each update is also saved as the file's progress, which restoreProgress
                        // and setupSeekBar read back later.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                /*
				 * Now Playing text has changed.
				 */
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                /*
				 * Current track of audio service has changed.
				 */
                int serviceTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only when the service holds this playlist;
                // for example, the service moving from index 2 to 3 makes showTrack(3) run.
                if(serviceTrackIndex != trackIndex && isCurrentPlaylistActive()) {
                    showTrack(serviceTrackIndex);
                }
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                /*
				 * An error has occurred with the audio service.
				 */
                if(audioService != null) {
                    // Shown whichever track the error concerns, as long as the service is bound.
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles byte-level download progress, cancellation and errors for the displayed file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
		 * Handle receipt of a broadcast intent.
		 */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                /*
				 * File download process has provided a progress update.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                        // With a known total, the text reads x of y and the kilobyte bar is
                        // updated; a total of 0 means it is unknown, so only the received byte
                        // count is shown.
                        if(total > 0) {
                            String statusDownloadingBytes = context.getString(R.string.downloading_x_of_y_bytesize);
                            String statusText = TimeFormatter.formatByteProgress(context, progress, total, statusDownloadingBytes);
                            showStatusMessage(statusText);

                            // Both values are converted with TimeFormatter.toKilobytes, so the
                            // bar's int max and progress are in kilobytes.
                            int intProgress = TimeFormatter.toKilobytes(progress);
                            int intTotal = TimeFormatter.toKilobytes(total);

                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(intTotal);
                                downloadProgress.setProgress(intProgress);
                                // The bar hides itself once progress reaches the total; for
                                // example 2048 of 2048 kilobytes gives GONE.
                                downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusDownloadingBytes = context.getString(R.string.downloading_x_bytesize);
                            String statusText = TimeFormatter.formatByteProgress(context, progress, statusDownloadingBytes);
                            showStatusMessage(statusText);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                /*
				 * File download process has been cancelled.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                /*
				 * File download process has encountered an error.
				 */
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                        if(message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The time label is reset even when no seek bar exists.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }


    /**
	 * Get the SeekBar that is linked to the currently visible track.
	 */
    private SeekBar getSeekBar() {
        // Lazily looked up, since onStop clears the field.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A tint of -1 means using the toolbar theme's text colour; if that theme attribute resolves
     * to 0, the previous tintColor stays.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            // Fall back to the tint derived from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // SRC_IN recolours only the icon's opaque pixels, so the play and pause shapes take the
        // tint.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if(playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if(pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the cached view fields, which this method leaves unchanged.
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /*
	 * Returns the cache state of the specified file, or the default state if the file has none.
	 */
    private CacheItem.CacheState resolveState(final String fileName, final CacheItem.CacheState defaultState) {
        // NONE also results when the cache service is unbound, so the default is returned then
        // too.
        CacheItem.CacheState fileState = CacheItem.CacheState.NONE;

        if(audioCacheService != null) {
            fileState = this.audioCacheService.getStatus(fileName);
        }
        return (fileState != CacheItem.CacheState.NONE ? fileState : defaultState);
    }


    private void startPlayback(PlayerType nowPlayingMode) {
        // Needs a playlist and a valid trackIndex; otherwise nothing happens.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                // Always update the current playlist reference before starting playback.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                // Remote files go through the cache logic below; local and asset items play
                // directly in the else branch.
                if(!audioItem.isLocal() && !audioItem.isAsset()) {
                    // Only file types supported by Audio Cache.
                    if(!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if(audioCacheService != null) {
                            // For a cached file, playback starts at the seek bar position, sent as
                            // SEEK_TO and also stored as the file's progress.
                            if(audioCacheService.isCached(audioItem.uri)) {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);

                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

                                // Shows STREAMING instead of PLAYING when the service is already
                                // streaming this same file.
                                if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                showCacheState(state);
                                startAudioService(intent);
                            } else {
                                // STREAM mode plays without downloading; PLAYING is shown instead
                                // when the service is already playing this file locally.
                                if(nowPlayingMode == PlayerType.STREAM) {
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                    int seekTo = getSeekProgress();
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(audioItem.uri, seekTo);

                                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;

                                    if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    showCacheState(state);
                                    startAudioService(intent);
                                    return;
                                }
                                // Otherwise the file is downloaded with autoplay when its state
                                // allows a new download; the seek position is stored first, so it
                                // is already in the cache entry when the download request is made.
                                if(canDownload(audioItem.uri)) {
                                    String fileName = audioItem.uri;

                                    if(fileName != null && fileName.length() > 0) {
                                        if(StorageUtils.isStorageAvailable()) {
                                            int seekTo = getSeekProgress();
                                            audioCacheService.setProgress(audioItem.uri, seekTo);

                                            // A false result means the download did not start,
                                            // which is reported with a toast.
                                            boolean applied = audioCacheService.downloadFile(fileName, true);

                                            if(!applied) {
                                                String downloadFailedError = getString(R.string.error_unable_to_start_download);
                                                Toast.makeText(this, downloadFailedError, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            String externalStorageNotAvailable = getString(R.string.error_external_storage_not_available);
                                            Toast.makeText(this, externalStorageNotAvailable, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote downloadable file cannot be started without the cache
                            // service; a toast says so.
                            String cacheUnavailableError = getString(R.string.error_unable_to_access_cache);
                            Toast.makeText(this, cacheUnavailableError, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // For local and asset items the cache service is optional and is only used to
                    // store the progress.
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekProgress();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    private void startAudioService(Intent intent) {
        // The same intent starts the service and, if it is not bound yet, binds to it; when
        // already bound the seek bar is refreshed at once.
        startService(intent);

        if(!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
	 * Sets the play/pause buttons in accordance with the playback state of the audio service.
	 */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);

        }
        if(buttonsView != null) {
            // Tapping the container pauses while playing and plays otherwise, matching the visible
            // button.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            // Play and pause get opposite visibility, so only the relevant one shows.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
	 * Restores the saved playback position of the file represented by the specified uri on the SeekBar.
	 */
    private void restoreProgress(String uri) {
        if(audioCacheService != null) {
            // A stored position of 0 or less leaves the bar unchanged.
            int progress = audioCacheService.getProgress(uri);

            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
	 * Show the current playback state of the selected file in the status TextView.
	 */
    private void showCacheState(CacheItem.CacheState state) {
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            // STOPPED and READY show no text; every other state shows its label from getLabel.
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                String message = state.getLabel(this);
                statusTextView.setText(message);
            }
        }
    }

    /**
	 * Shows the cache state of the specified file in the status TextView.
	 */
    private void updateStatusForFile(String fileName) {
        // Nothing is shown until the cache service is bound.
        if(audioCacheService != null) {
            showCacheState(audioCacheService.getStatus(fileName));
        }
    }

    /**
	 * Updates the menu visibility based on the current state of the music service.
	 */
    private void updateMenuVisibility() {
        if(gotoCurrentItem != null) {
            // The menu is invalidated only when the visibility actually flips, which avoids a
            // rebuild on every state broadcast.
            boolean currentVisible = gotoCurrentItem.isVisible();
            boolean gotoVisible = false;

            if(audioService != null && trackIndex != -1) {
                boolean playlistActive = isCurrentPlaylistActive();
                // Visible when the service holds this playlist but the playlist's current index is
                // not the displayed track.
                gotoVisible = (playlistActive && !isPlaylistCurrentTrack());
            }
            if(currentVisible != gotoVisible) {
                gotoCurrentItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
	 * Shows or hides the cache menu items based on the cache state of the current file.
	 */
    private void updateCacheMenuItems() {
        // Changes are collected, and the options menu is invalidated once at the end only if any
        // item flipped.
        boolean itemsChanged = false;

        if(audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            String fileName = getCurrentFile();
            boolean downloadable = (audioItem != null &&
                                    audioItem.isDownloadable() &&
                                    !audioCacheService.isCached(fileName));

            if(downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(fileName);

                if(currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Only the DOWNLOADING state counts here, so a QUEUED file does not show Cancel
                // through this method.
                boolean newVisible = downloadable && isDownloading(fileName);

                if(currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
            if(deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentFile());

                if(currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }
        } else {
            // Without the cache service or a playlist, every visible cache item is hidden.
            if(downloadItem != null &&
                downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if(cancelDownloadItem != null &&
                cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }
        if(itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
	 * Returns true if the playing track matches the current displayed track.
	 */
    private boolean isPlaylistCurrentTrack() {
        boolean currentResult = false;

        if(playlist != null) {
            // Compares only the playlist's current index; the service is not consulted.
            currentResult = (playlist.getCurrentIndex() == trackIndex);
        }
        return currentResult;
    }

    private boolean isPlayingThisTrack() {
        // True when the service is bound, holds this playlist and its trackIndex equals the
        // displayed one. Playback state is not checked, so a stopped service still on this track
        // also returns true.
        boolean matchResult = false;

        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                matchResult = (audioService.trackIndex == trackIndex);
            }
        }
        return matchResult;
    }

    /**
	 * Hides the progress bar display if visible.
	 */
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
	 * Returns the currently playing or selected filename.
	 */
    private String getCurrentFile() {
        // Empty when nothing is displayed; isCurrentFile and the receivers reject empty names, so
        // such a screen matches no broadcast.
        String file = "";

        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                file = audioItem.uri;
            }
        }
        return file;
    }

    /**
	 * Returns true if the specified file name is the same as the currently playing or selected file.
	 */
    private boolean isCurrentFile(final String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }

    /**
	 * Returns true if the cache state of the URI permits its download to the local file system.
	 */
    private boolean canDownload(final String fileName) {
        // False without the cache service; otherwise false for QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING, and true for any other state such as NONE, CANCELLED or ERROR.
        boolean result = false;

        if(audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);

            result = (
                         state != CacheItem.CacheState.QUEUED &&
                         state != CacheItem.CacheState.DOWNLOADING &&
                         state != CacheItem.CacheState.DOWNLOADED &&
                         state != CacheItem.CacheState.PLAYING
                     );
        }
        return result;
    }

    /**
	 * Returns the cached state of the specified file.
	 */
    private CacheItem.CacheState getCacheState(final String fileName) {
        // NONE is returned while the cache service is unbound.
        CacheItem.CacheState fileCacheState = CacheItem.CacheState.NONE;

        if(audioCacheService != null) {
            fileCacheState = audioCacheService.getStatus(fileName);
        }
        return fileCacheState;
    }

    /**
	 * Returns true if the specified file is currently being downloaded.
	 */
    private boolean isDownloading(final String fileName) {
        boolean downloading = false;

        if(audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);

            downloading = (state == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
	 * Returns true if the specified file is currently queued or being downloaded.
	 */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean downloading = false;

        if(audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);

            downloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
	 * Pauses the current audio playback.
	 */
    private void pausePlayback() {
        // The cache status becomes PAUSED before the PAUSE intent is sent, so the stored state is
        // already PAUSED before any STATE_CHANGED broadcast arrives.
        boolean useSubService = (audioService != null && isPlayingThisTrack());

        if(useSubService) {
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
	 * Returns the current seek progress from the SeekBar. Otherwise returns zero.
	 */
    private int getSeekProgress() {
        // Returns 0 when no seek bar exists, so startPlayback then starts from the beginning.
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }


    /**
	 * Show a temporary status message in the status TextView. This will be overwritten immediately if the cache status changes.
	 */
    private void showStatusMessage(String message) {
        // The next showCacheState call overwrites this text.
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
	 * Sets the value of timeTotalView.
	 */
    private void setTimeTotal(String formatted) {
        if(timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(formatted);
        }
    }

    /**
	 * Sets the value of currentTimeView.
	 */
    private void setTimeCurrent(String formatted) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
	 * Display information about the current or selected track.
	 */
    private void showTrack(int index) {
        String strTitle;
        String strDescription;
        String strPubDate = "";
        String strArtist;

        // An index with no item leaves trackIndex and all views unchanged.
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if(audioItem != null) {
                // trackIndex changes only here, after the item is known to exist.
                trackIndex = index;
                strTitle = audioItem.title;
                strDescription = audioItem.description;

                if(audioItem.date != null && audioItem.date.length() > 0) {
                    // A parsed date is shown as a relative span measured from now; an unparseable
                    // date string is shown as it is.
                    Date date = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if(date != null) {
                        strPubDate = DateUtils.getRelativeTimeSpanString(
                                         date.getTime(),
                                         currentDate.getTime(),
                                         DateUtils.MINUTE_IN_MILLIS,
                                         DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                                     ).toString();
                    } else {
                        strPubDate = audioItem.date;
                    }
                }
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(strTitle);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
                    // x_of_y.
                    String strTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackView != null) {
                        trackView.setText(strTrack);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackView != null) trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if(strPubDate != null && strPubDate.length() > 0) {
                    if(dateView != null) {
                        dateView.setText(strPubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateView != null) dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if(descriptionView != null) {
                    // A null description shows the no_description text instead.
                    if(strDescription == null) {
                        strDescription = getString(R.string.no_description);
                    }
                    descriptionView.setText(strDescription);
                }
                strArtist = "";
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);

                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if(strArtist.length() > 0) {
                    if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);

                    if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

                    if(artistTextView != null) {
                        artistTextView.setText(strArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if(artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if(artistTextView != null) artistTextView.setVisibility(View.GONE);

                }

                // The status reflects the cache state of the newly shown file.
                updateStatusForFile(audioItem.uri);

                // The download bar stays visible only while this file is downloading.
                if(getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds and the bar works in milliseconds, so 300 s gives a max
                // of 300000; setupSeekBar later replaces this with the service's duration once it
                // is prepared on this track.
                if(audioItem.duration > 0) {
                    String strDuration = TimeFormatter.formatSeconds(audioItem.duration);
                    setTimeTotal(strDuration);
                    if(getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Order matters: the position and menus are first set from the cache, then
                // updateFromServiceState overrides the buttons and status with the live service
                // state.
                restoreProgress(audioItem.uri);
                updateMenuVisibility();
                updateCacheMenuItems();

                updateFromServiceState();

                getActivityTitleForAnalytics();
                // Each track display is logged, with the activity name in the category and the
                // title as the label.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", strTitle);
            }
        }
    }

    /**
     * Applies the same state handling as STATE_CHANGED, but reads the state directly from the
     * bound service; it does nothing while the service is unbound.
     */
    private void updateFromServiceState() {
        if(audioService != null) {
            boolean servicePlaying = audioService.isPlaying();
            updatePlayPauseButtons(servicePlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if(state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                showCacheState(resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if(state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if(state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheState(resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if(state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        if(audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                            String buffering = getString(R.string.buffering);
                            showStatusMessage(buffering);
                        }
                    }
                }
            }
        }
    }

    private void setupSeekBar() {
        // Looked up again on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null && audioService != null) {
            boolean matchesPlaylist = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean playlistActive = (matchesPlaylist && audioService.trackIndex == trackIndex);
            // The live duration and position are used only when the service is prepared and is on
            // this playlist and track.
            boolean isPrepared = (audioService.isPrepared() && playlistActive);

            if(isPrepared) {
                int duration = audioService.getDuration();
                // The max comes from the service duration; formatMillis shows the position, so the
                // bar works in milliseconds here as well.
                seekBar.setMax(duration);
                int seekProgress = audioService.getPosition();

                if(seekProgress > 0) {
                    seekBar.setProgress(seekProgress);
                    setTimeCurrent(TimeFormatter.formatMillis(seekProgress));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                duration = audioService.getDuration();

                if(duration > 0) {
                    setTimeTotal(TimeFormatter.formatMillis(duration));
                } else {
                    setTimeTotal("0:00");
                }
                // Starts the once-a-second progressUpdater loop only while playing.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem audioItem = null;

                if(playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // When not active, the bar shows the stored cache position, or 0.
                if(audioCacheService != null && audioItem != null) {
                    int cacheOffset = audioCacheService.getProgress(audioItem.uri);

                    if(cacheOffset > 0) {
                        seekBar.setProgress(cacheOffset);
                        setTimeCurrent(TimeFormatter.formatMillis(cacheOffset));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!fromUser) {
                        // Ignore programmatic updates.
                        return;
                    }
                    if(audioService != null) {
                        boolean matchesPlaylist = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
                        boolean playlistActive = (matchesPlaylist && audioService.trackIndex == trackIndex);

                        // The service is sought only when it is on this track. Otherwise the drag
                        // only updates the label and the stored position, which startPlayback
                        // later sends as SEEK_TO.
                        if(playlistActive) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatMillis(progress));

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
            });

            // The pause button shows only while the service is playing this exact track.
            updatePlayPauseButtons((audioService.isPlaying() && playlistActive));
        }
    }

    private void startBlink() {
        // Called for the paused state from the service connection, STATE_CHANGED and
        // updateFromServiceState.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // After stopping, the time is left visible whatever phase the blink was in; if no time
        // view has been looked up yet, the timer is not stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
