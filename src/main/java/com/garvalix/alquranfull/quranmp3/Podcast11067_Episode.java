/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, rewind, delete or share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions. Both bindings are made in onStart and
 * dropped in onStop, together with three local broadcast receivers. The receivers, the two service
 * connection callbacks and loadTrack all work on shared fields (playlist, trackIndex and the
 * service references) and on small view helpers that update the buttons, seek bar, status text and
 * menu items. Commands go to the services as direct calls when bound, or as started-service
 * intents when not.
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
 * View/Play/Download a single episode.
 */
public class Podcast11067_Episode extends AndromoActivity {
    /**
     * Item IDs for the long-press menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected. Each must be distinct, because addMenuItem skips an ID that is
     * already present.
     */
    private static final int CONTEXTMENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_ID_DOWNLOAD = 12;
    private static final int CONTEXTMENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_ID_STREAM = 14;
    private static final int CONTEXTMENU_ID_PLAY = 15;
    private static final int CONTEXTMENU_ID_PAUSE = 16;
    private static final int CONTEXTMENU_ID_STOP = 17;
    private static final int CONTEXTMENU_ID_REWIND = 18;
    private static final int CONTEXTMENU_ID_DELETE = 19;

    /**
     * Static switch read by the context menu and by onPrepareOptionsMenu. When it is false,
     * download entries are never offered and the options menu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Stays -1 until onCreate looks up this podcast's activity index. loadTrack passes it to
     * AppUtils.getActivityName to name the analytics category.
     */
    int analyticsCategoryId = -1;

    /**
     * Set when a bind to AudioService has been requested but onServiceConnected has not run yet,
     * so onStart does not call bindService a second time. onStop clears it together with
     * audioServiceConnected.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * cacheConnected and cacheBindRequested do the same job for AudioCacheService. onStart binds
     * only when both are false; otherwise it reloads the cache files on the connected service.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Toolbar background color received in onToolbarSwatchReady, which also paints it on the music
     * controls and the episode header.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist shown by this screen and the index of the shown episode in it. A trackIndex of -1
     * means no episode is loaded, and getCurrentFile then returns an empty string.
     */
    private Playlist playlist;
    private int trackIndex = -1;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
     * every helper that shows or hides them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references are looked up lazily by their helpers. onStop drops statusView and seekBar
     * so that they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Tint for the play and pause icons and for the text views. applyTintColor replaces it with
     * the toolbar body color or with the theme's text color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Handler tied to the thread that created the activity. It runs the delayed status reset after
     * a delete.
     */
    private final Handler handler = new Handler();

    private boolean audioServiceConnected;
    private boolean shareEnabled = true;

    /**
     * Default action of the play button, reloaded from PodcastPreferences in onStart.
     * startPlayback streams an uncached remote episode when this is STREAM and downloads it first
     * otherwise.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Receives AudioService broadcasts and mirrors the player's state, position and track changes
     * into this screen, but only for the episode that is shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                final int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // only reflect the state when the service is playing this episode, reset otherwise
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

                    // stateString must be the name of a PlaybackState constant; valueOf throws for
                    // any other value, including null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // The pause button is shown only while Playing; Paused, Stopped and Preparing
                    // all show the play button.
                    updatePlaybackButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // A status recorded by the cache service, such as DOWNLOADED, takes
                        // priority over the plain PLAYING label (see resolveCacheStatus).
                        showCacheStatus(resolveCacheStatus(
                                getCurrentFile(), CacheItem.CacheState.PLAYING));

                    } else if (state == AudioService.PlaybackState.Paused) {
                        // While paused, the current time blinks instead of the seek bar advancing.
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the seek bar to 0 and the time text to 0:00 without
                        // changing the saved cache position.
                        resetProgress();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(
                                getCurrentFile(), CacheItem.CacheState.STOPPED));

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, a remote episode that is not in the cache shows the
                        // buffering message. A cached or local file leaves the status text as it
                        // is.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // Playing can move the service's current index away from trackIndex, so
                        // the go to current track item is checked again.
                        updateGotoTrackItem();
                    }
                } else {
                    // A broadcast about another player type, playlist or item resets this screen
                    // to a stopped look and leaves the cache untouched.
                    resetProgress();
                    updatePlaybackButtons(false);
                    stopBlink();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE names the item the position belongs to; positions for other episodes are
                // ignored.
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    // Position is in milliseconds, the same unit loadTrack and updateSeekBar use
                    // for the seek bar maximum. Each position is also saved to the cache service,
                    // so restoreProgress can show it again after the screen is recreated.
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
                // nothing to show for the now playing text

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when this screen shows the playlist
                // the service is playing. A value equal to trackIndex needs no reload.
                int newTrack = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrack);
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // ERROR changes the status text only while the audio service is bound.
                if (audioService != null) {
                    // Reflect error state in caching status in UI
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for progress, cancellation and errors, and applies those
     * whose URI is the shown episode's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // getCurrentFile is empty when no episode is loaded, so the length check stops a
                // broadcast with an empty URI from matching it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    final long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar is
                    // determinate. With a total of 0, only the downloaded size is shown and the
                    // bar is left as it was.
                    if (totalBytes > 0) {
                        final String bytesProgressMessage = TimeFormatter.formatByteProgress(
                                context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(bytesProgressMessage);

                        // Progress and max both go through TimeFormatter.toKilobytes, so they
                        // share one unit in the bar's int range. Once completed reaches max, the
                        // bar is hidden.
                        final int completed = TimeFormatter.toKilobytes(progressBytes);
                        final int max = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(completed);
                            downloadProgress.setVisibility(completed >= max ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        final String bytesProgressMessage = TimeFormatter.formatByteProgress(
                                context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(bytesProgressMessage);
                    }

                    // Download progress can change which of download, cancel and delete is valid,
                    // so the menu items are rechecked.
                    refreshMenuItems();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is placed inside the error_message string.
                    // Otherwise the generic ERROR status label is shown.
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts and keeps the status text, download bar and menu items
     * in step with the cache state of the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only loads of the two cache files used by this screen (see onStart and
                // cacheConnection) affect its menu.
                if (filename != null && (
                        filename.equals("audio_cache.dat")
                        ||
                        filename.equals("Podcast11067_cache.dat"))) {
                    refreshMenuItems();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    refreshMenuItems();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The download has finished or the file was already present, so the progress
                    // bar is hidden and the menus swap download for delete.
                    hideDownloadProgress();
                    refreshMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 stands for "no position known". Unless the audio service holds this
                        // track, only the DOWNLOADED status is stored and any saved progress is
                        // left as it was.
                        int progress = -1;
                        // isPlayingCurrentTrack already implies a non-null audioService, so
                        // getPosition is called only while bound to the service that is on this
                        // exact track.
                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. After that, the runnable below
                    // replaces it with the current playback or cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playback state comes first: PLAYING or PAUSED from the audio
                                // service, otherwise whatever the cache service reports now. With
                                // neither service bound, the deleted text remains.
                                CacheItem.CacheState resetStatus = CacheItem.CacheState.NONE;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        resetStatus = CacheItem.CacheState.PLAYING;
                                        showCacheStatus(resetStatus);
                                    } else if (audioService.isPaused()) {
                                        resetStatus = CacheItem.CacheState.PAUSED;
                                        showCacheStatus(resetStatus);
                                    } else {
                                        if (cacheService != null) {
                                            resetStatus = cacheService.getStatus(getCurrentFile());
                                            showCacheStatus(resetStatus);
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        resetStatus = cacheService.getStatus(getCurrentFile());
                                        showCacheStatus(resetStatus);
                                    }
                                }
                                // The menus are rechecked after the delay so the entry for the
                                // deleted file can switch from delete to download.
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, separately from the delayed status reset.
                    Toast.makeText(Podcast11067_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the new cache state's name in STATUS; valueOf throws if it
                // is not a CacheState constant.
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (fileName != null && fileName.length() > 0
                        && fileName.equals(getCurrentFile())) {
                    String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (stateString != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                        showCacheStatus(state);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Play button action: starts or resumes the shown episode in the preferred play mode, then
     * logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11067");
        }
    }

    /**
     * Pause button action. pausePlayback does nothing unless the service is on this exact track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener, so updatePlaybackButtons can point the buttons area at play
     * or pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    /**
     * Shared by all instances. isParentReachable asks it whether the parent can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout for this screen; onCreate then fills its music_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // Called when the toolbar background color and text color are ready
    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        // -1 means no toolbar color was supplied, so the backgrounds keep their colors but the
        // tint is still applied. applyTintColor treats a bodyColor of -1 as a request for the
        // theme's text color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(bodyColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers in onStart register through this local manager, so only broadcasts
        // sent inside the app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11067_activity_title);

        // The controls layout is inflated into the music_controls stub. With NO_ID as the inflated
        // ID, the inflated root keeps the ID its own layout gives it instead of taking the stub's.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            final View someView = stub.inflate();
            if (someView == null) {
                // hide the stub if inflation fails
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the whole buttons area also open the context menu on a
        // long press.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsCategoryId == -1) {
            analyticsCategoryId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11067");
        }

        // After recreation the saved track index is restored. It is loaded here only if a playlist
        // is already set; otherwise onStart loads it once it has fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, the index comes from the TRACK_INDEX extra of the
        // launching intent.
        if (playlist != null && trackIndex == -1) {
            // Try to get the track index from the Intent
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11067_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // The banner is loaded here and again in onDelayedAdLoad.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTintColor for the theme's toolbar text color until onToolbarSwatchReady
        // supplies a real color.
        applyTintColor(-1);
    }

    /**
     * Builds the long-press menu from the state of the shown episode. Nothing is added until the
     * cache service is bound and a playlist is set. A remote episode that is not cached gets
     * download, cancel, stream, pause and stop choices; with no audio service, only play is
     * offered; otherwise play, pause and stop follow the service state. Rewind and delete can be
     * added in all three cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // For a remote episode that is not cached, the choices depend on the cache status.
            // Example: status QUEUED offers cancel but neither download entry, because
            // isDownloadable excludes QUEUED.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CONTEXTMENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXTMENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXTMENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the episode is not already streaming, downloading,
                // downloaded, playing or paused. For example, NONE, CANCELLED and ERROR all show
                // it.
                if (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.STREAMING &&
                        getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADING &&
                        getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADED &&
                        getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PLAYING &&
                        getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PAUSED) {

                    addMenuItem(menu, CONTEXTMENU_ID_STREAM, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is false when there is no service, so the call on the
                // right runs only when audioService is set.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXTMENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXTMENU_ID_STOP, R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {
                // audioService is null here, so isPlayingCurrentTrack is false and the
                // short-circuit adds play without calling into the service.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXTMENU_ID_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXTMENU_ID_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXTMENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXTMENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears once the seek bar is past 0, whether from playback or from a restored
            // position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXTMENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the file is cached, in any of the three cases above.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, CONTEXTMENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles context menu choices. Cases that end with break (download and play, play, stream)
     * continue to the Play analytics event at the end; cases that return true log nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent svc = null;

        switch (item.getItemId()) {

            case CONTEXTMENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // RequestCodes.next supplies the request code for the PendingIntent that
                        // is handed to the cache service as the playback action for this track.
                        final int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast11067.buildPlayPendingIntent(
                                this, playlist, trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            // When bound, this is a direct call that carries the play intent. When
                            // not bound, the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY set, which also starts the cache service.
                            cacheService.downloadFile(getCurrentFile(), false, true, playPendingIntent);
                        } else {
                            // If cache service wasn't available right now, send an intent instead.
                            Intent downloadAndPlayIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAndPlayIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            downloadAndPlayIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            downloadAndPlayIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadAndPlayIntent);
                        }
                    } else {
                        // With no episode or no playlist, nothing is requested and no analytics
                        // event is logged.
                        return true;
                    }
                } else {
                    return true;
                }
            } break;

            case CONTEXTMENU_ID_DOWNLOAD: {
                if (cacheService != null) {
                    // Download only: autoplay is false in both the direct call and the AUTOPLAY
                    // extra.
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    // If cache service wasn't available right now, send an intent instead.
                    svc = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(svc);
                }
            } return true;

            case CONTEXTMENU_ID_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; without it this choice does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
            } return true;

            case CONTEXTMENU_ID_PLAY: {
                startPlayback(playMode);
            } break;

            case CONTEXTMENU_ID_STREAM: {
                // Stream forces streaming whatever the preferred play mode is.
                startPlayback(PlayerType.STREAM);
            } break;

            case CONTEXTMENU_ID_PAUSE: {
                // Pause is checked again here because the service may have moved on since the menu
                // was built.
                if (isPlayingCurrentTrack()) { pausePlayback(); }
            } return true;

            case CONTEXTMENU_ID_STOP: {
                // Stop is sent as an intent to AudioService. It acts whenever the service holds
                // this screen's playlist, not only when it is on this track.
                if (isPlaylistActive()) {
                    svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
            } return true;

            case CONTEXTMENU_ID_REWIND: {
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is set. The saved position is reset
                    // for the service's current item, which can be a different track of the same
                    // playlist; the seek bar is reset only when it shows the playing track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            } return true;

            case CONTEXTMENU_ID_DELETE:
                // Delete goes to the bound service directly, or is queued as a DELETE intent that
                // starts the service.
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    // The service might be started and the cache might be available later. We can
                    // at least send this command to the queue.
                    svc = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(svc);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through break, after a download and play, play or stream request.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11067");
        return true;
    }

    /**
     * Inflates the episode options menu and keeps the items that later helpers show or hide. Share
     * is pinned to the action bar with its own icon when shareEnabled is set, and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout as onCreate.
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch of this activity. The new intent replaces the stored one so that later
     * getIntent calls, as in onStart, see it. The playlist is swapped only if the manager has one,
     * and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast11067_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Options menu handling. Each handled case returns true, and unlike the context menu none of
     * them logs an analytics event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int messageId;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. When there is no playlist or no current
                // track, a toast says so instead.
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        loadTrack(track);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId  = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            // Same fallback as the context menu: if the cache service is not bound, the download
            // is queued as a started-service intent.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    // The service might be started and the cache might be available later. We can
                    // at least send this command to the queue.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
            } return true;

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
            } return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    // The service might be started and the cache might be available later. We can
                    // at least send this command to the queue.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.rewind: {
                // Same steps as rewind in the context menu: seek the service to 0, clear the saved
                // position of its current item, and reset the seek bar if it shows the playing
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

            } return true;

            case R.id.stop:
                // Sent only when the service holds this screen's playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.preferences: {
                // Opens PodcastPreferences, where the default play mode read in onStart is set.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            } return true;

            // Share text: the title, then artist, album and a short formatted date in parentheses
            // for those that are present, then the episode URI. Example: title T, artist A, no
            // album and a readable date give "T (A, <date>) <uri>".
            case R.id.share: {

                // content stays empty when the shown index has no item, and subject then becomes
                // that empty string. With no playlist, the subject stays the activity title.
                String content = "";
                String subject = getTitle().toString();

                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String title = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String releaseDate = episode.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", ";
                                    title += album;
                                }

                                if (hasReleaseDate) {
                                    // A release date that DateParser cannot read is left out, not
                                    // shown raw.
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasReleaseDate) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        content = title + " ";
                        content += episode.uri;
                    }

                    subject = content;
                }

                // Plain-text ACTION_SEND. The text is the listening_to string resource with the
                // subject filled in.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
            } return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is about to be shown and sets the visibility of go to current track,
     * download, cancel and delete from the current service state. refreshMenuItems applies
     * matching rules between invalidations.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go to current track is visible only when the service plays this playlist and its
                // current index is a different episode from the one shown.
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // hasFile means a remote episode that is not yet cached. Download needs hasFile plus a
            // downloadable status; cancel needs hasFile plus QUEUED or DOWNLOADING; delete needs a
            // cached remote episode.
            boolean hasFile = item != null && item.isRemote() && !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(hasFile && isDownloadable(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasFile && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) { downloadItem.setVisible(false); }
            if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
            if (deleteItem != null) { deleteItem.setVisible(false); }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The shown index is saved under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up everything onStop tears down: loads the shown track, reads the play mode, binds both
     * services, registers the three receivers and refreshes the seek bar. It runs each time the
     * screen comes to the foreground, so each step is guarded against binding or registering
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast11067_PlaylistManager when none is held. An existing
        // trackIndex, from saved state or an earlier start, takes priority over the intent's
        // TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast11067_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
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

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio bind uses only BIND_AUTO_CREATE, so the service may exist just for this
        // binding; startAudioService starts it separately when playback begins.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            cacheBindRequested = true;
            Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(svc);
            bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11067_cache.dat");
        }

        // Each receiver is created and registered only when it is null. onStop unregisters each
        // one and sets it to null, so every registration has a matching unregistration.
        if (audioReceiver == null) {
            IntentFilter initFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            initFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, initFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter initFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            initFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, initFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter initFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            initFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            initFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, initFilter);
            }
        }

        // This helps if we refresh the activity
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache state is saved while cacheService is still set, before the unbind below clears
        // it.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding and clearing both flags lets the next onStart bind again. The receivers below
        // are unregistered so that no broadcast reaches the stopped screen.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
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

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the helpers look the views up again instead of keeping them across the stop.
        statusView = null;
        seekBar = null;
    }

    /**
     * Null-safe call to get at the seek bar instance
     * @return the seek bar instance if available, null otherwise
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the file so it over-rides other status updates.
     *
     * @param file        the filename of item
     * @param cachedState the state to use if the cache service has no status for the file
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState cachedState) {
        // Example: if the cache service reports DOWNLOADED, that is returned. If it reports NONE
        // or is not bound, the caller's state, such as PLAYING, is returned instead.
        final CacheItem.CacheState status =
                (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;

        return (status != CacheItem.CacheState.NONE) ? status : cachedState;
    }

    /**
     * A color of -1 takes the text color of the theme named by the toolbar_theme attribute; if no
     * such theme is set, tintColor keeps its earlier value. The tint is then applied as an SRC_IN
     * filter to the play and pause icons, which replaces their color, and as the text color of the
     * time, status, track and date views.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            // Get the correct tint setting from the theme
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView playTint = (ImageView) findViewById(R.id.play);
        if (playTint != null) {
            playTint.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseTint = (ImageView) findViewById(R.id.pause);
        if (pauseTint != null) {
            pauseTint.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTint = (TextView) findViewById(R.id.time_current);
        if (currentTimeTint != null) {
            currentTimeTint.setTextColor(tintColor);
        }

        TextView statusTextTint = (TextView) findViewById(R.id.status_text);
        if (statusTextTint != null) {
            statusTextTint.setTextColor(tintColor);
        }

        TextView totalTimeTint = (TextView) findViewById(R.id.time_total);
        if (totalTimeTint != null) {
            totalTimeTint.setTextColor(tintColor);
        }

        TextView titleTextTint = (TextView) findViewById(R.id.track_text);
        if (titleTextTint != null) {
            titleTextTint.setTextColor(tintColor);
        }

        TextView detailsTextTint = (TextView) findViewById(R.id.date_text);
        if (detailsTextTint != null) {
            detailsTextTint.setTextColor(tintColor);
        }
    }

    /**
     * Shows exactly one of play and pause, and points taps on the buttons area at the matching
     * listener, so a tap anywhere in it toggles playback.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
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
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's and restores the seek bar and the paused blinking. A screen with no playlist of its
     * own adopts the service's playlist if it belongs to this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service. If it yields null, the screen stays
            // unconnected and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            updateSeekBar();

            // Hand our playlist to the service unless it is busy with another one
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The playlist is handed over together with player type 2, the value that the
                // intents and the STATE_CHANGED check here also use.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service playlist is empty or if the service was off
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // If service playlist is different
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Service playlist is not actively being played
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Service and activity playlists are the same
                    playlist = servicePlaylist;
                }

                // Refresh menu items with this context
                supportInvalidateOptionsMenu();

                // If the service has this track paused, we blink the current time text.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {

                    AudioItem item = playlist.getCurrentItem();
                    boolean matchedUpdateItem = item != null && item.isSameAs(audioService.getCurrentItem());
                    if (matchedUpdateItem) {
                        startBlink();
                    }
                }

            } else  {
                // No playlist is pending, so we check if we have to do something with what we found in the service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // A playlist is adopted only if it was started with player type 2 and its
                    // className equals this activity's class name or its classNameFragment is part
                    // of it. The playlist's current index then becomes the shown track.
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast11067_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.className) ||
                                activityClassName.contains(servicePlaylist.classNameFragment)) {
                            // If the service playlist is from the right class
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags and the reference are cleared; the screen keeps its last display
            // until a reconnect.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the progress and status cache files and
     * shows the shown episode's status. Unless the audio service is on this very track, it also
     * moves the seek bar to the saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // cacheConnected is set even when the reference is null, which stops onStart from
            // binding again until onStop or a disconnect clears it.
            cacheConnected = true;

            if (cacheService != null) {

                // Load file progress/status cache
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11067_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // When the service is on this track, its live position should drive the
                        // seek bar, so restoreProgress is skipped.
                        boolean keepProgress = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                keepProgress = true;
                            }
                        }
                        if (!keepProgress) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Refresh menu items with this context
                    refreshMenuItems();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    // Toggles the current time view so it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is known only after setCurrentTimeText has looked it up; until then,
            // ticks change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view as well. It stops the timer and forces the view back to visible, so
     * stopping in mid-blink never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive, because the service must also be on trackIndex. When it
     * returns true, audioService is non-null.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Any cache status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download,
     * for example NONE, CANCELLED or ERROR. Without the cache service nothing is downloadable.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null) { return false; }

        CacheItem.CacheState state = cacheService.getStatus(fromUri);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(String fromUri) {
        if (cacheService == null) { return false; }

        CacheItem.CacheState state = cacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Cancel is possible while the item is waiting in the queue or is downloading.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) { return false; }

        CacheItem.CacheState state = cacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
    }

    /**
     * URI of the shown episode. It is the key for every cache service call and for matching
     * broadcasts, and it is an empty string when nothing is loaded.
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
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * add is skipped for an ID that is already present, so a branch that would add the same entry
     * twice leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringResId) {
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, 0, stringResId);
        }
    }

    private CacheItem.CacheState getCacheStatus(String fromUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Changes the visibility and invalidates the options menu only when the computed value
     * differs, so repeated Playing broadcasts do not rebuild the menu.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                newVisible = true;
            }
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete visibility rules to the stored items, and
     * invalidates the menu once if any of them changed. With no cache service or no playlist, all
     * three are hidden.
     */
    private void refreshMenuItems() {
        boolean refreshMenu = false;

        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean hasFile = item != null && item.isRemote() && !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = hasFile && isDownloadable(fromUri);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = hasFile && isDownloading(fromUri);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the state directly from the bound service and applies the same per-state steps as the
     * STATE_CHANGED broadcast, so a freshly loaded track matches the player without waiting for a
     * broadcast.
     */
    private void syncWithService() {

        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlaybackButtons(isPlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheStatus(
                        getCurrentFile(), CacheItem.CacheState.PLAYING));

            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                showCacheStatus(resolveCacheStatus(
                        getCurrentFile(), CacheItem.CacheState.STOPPED));

            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the episode at position. It sets trackIndex and fills in the title, the "x of y" text,
     * the date, the description, the cache status, the total time and the saved position. It then
     * brings the menus and playback controls in line with the services and logs a Show Track
     * event. An index with no item changes nothing.
     */
    private void loadTrack(int position) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;

                String title = item.title;
                String description = item.description;
                String details = "";

                // A readable date is shown relative to now, at minute resolution with abbreviated
                // units. A date that cannot be parsed is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        details = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        details = item.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) { textView.setText(title); }

                textView = (TextView)findViewById(R.id.track_text);
                String trackText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so trackIndex 0 in a playlist of 12 passes 1 and 12
                    // to the x_of_y string.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (!(details == null) && details.length() > 0) {
                    if (textView != null) {
                        textView.setText(details);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = (View)findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistString = "";
                if (artistString.length() > 0) {
                    if (artistHeadingText != null) { artistHeadingText.setVisibility(View.VISIBLE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) { artistHeadingText.setVisibility(View.GONE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                refreshCacheStatus(item.uri);

                // The download bar is kept only while the cache reports DOWNLOADING for this
                // episode, so it does not stay on from a previous track.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is in seconds and the seek bar in milliseconds, so 300 s gives a
                // maximum of 300000. With no duration, the earlier maximum and total time stay
                // until updateSeekBar reads them from the prepared player.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000); // the item duration is in seconds but the playback time is in millis
                    }
                }

                // restoreProgress moves the seek bar only for a positive saved position, so 0
                // leaves the earlier value; syncWithService below may then override it.
                restoreProgress(item.uri);

                updateGotoTrackItem();
                refreshMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsCategoryId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Changes nothing without the cache service; cacheConnection calls this again once it
     * connects.
     */
    private void refreshCacheStatus(String fromUri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fromUri));
        }
    }

    /**
     * Resets only the display; the position saved in the cache service is not changed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A saved position of 0 or less counts as none and leaves the seek bar as it is.
     */
    private void restoreProgress(String fromUri) {
        if (cacheService != null) {
            int cachedProgress = cacheService.getProgress(fromUri);
            if (cachedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedProgress));
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks up the seek bar again each time. When the player is prepared on this exact track, it
     * takes the maximum, position and total time from the player and starts the one-second updater
     * if it is playing; otherwise it shows the episode's saved position. It also installs the drag
     * listener and sets the play or pause button. With no bound audio service, nothing changes.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {

                boolean isSameTrack = false;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {

                    isSameTrack = true;
                }

                if (audioService.isPrepared() && isSameTrack) {
                    seekBar.setMax(audioService.getDuration());

                    int cachedProgress = audioService.getPosition();
                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        setCurrentTimeText(TimeFormatter.formatMillis(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime > 0) {
                        setTotalTimeText(TimeFormatter.formatMillis(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which posts itself again every second
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && item != null) {
                        int cachedProgress = cacheService.getProgress(item.uri);
                        if (cachedProgress > 0) {
                            seekBar.setProgress(cachedProgress);
                            setCurrentTimeText(TimeFormatter.formatMillis(cachedProgress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // A user drag always updates the time text and the saved position, but seeks the
                // player only when it is on this track. A drag on another episode therefore sets
                // where startPlayback will begin, through getSeekPosition.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes progress set by code, such as position broadcasts and
                        // the updater, so those changes never trigger a seek.
                        if (fromUser && audioService != null) {
                            boolean sameTrack = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                sameTrack = true;
                            }

                            if (sameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                });

                updatePlaybackButtons(audioService.isPlaying() && isSameTrack);
            }
        }
    }

    // Periodically update progress in the UI
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself when the screen has no seek bar, the service is gone, or
            // playback is neither playing nor paused. A paused player gets one last update but no
            // new post.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    boolean sameTrack = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                        sameTrack = true;
                    }

                    // When the service is on another track, its position stays out of this seek
                    // bar, yet the chain continues while the service plays.
                    if (sameTrack) {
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
     * Start/Continue/Resume playback of the current track.
     * Local files are played directly; remote files are played from the cache, streamed or
     * downloaded first, depending on the play mode.
     */
    private void startPlayback(final PlayerType playMode) {
        // Needs a valid trackIndex in the playlist; otherwise nothing happens. A bound service
        // first gets this playlist, player type 2 and caching enabled, so the TRACK_INDEX sent
        // with PLAY refers to this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset files play at once from the seek bar position, which is also
                // saved as the episode's cache progress. A live stream matches no branch here and
                // is not started.
                if (item.isLocal() || item.isAsset()) {
                    // File on device - just play it
                    Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                    int seekToPosition = getSeekPosition();
                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekToPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekToPosition);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(svc);

                } else if (!item.isLiveStream()) {
                    if (item.isRemote()) {
                        // Download or Stream
                        if (cacheService != null) {
                            boolean cached = cacheService.isCached(item.uri);
                            if (cached) {
                                // Cached so play locally
                                Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                int seekByPosition = getSeekPosition();
                                svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekByPosition);
                                cacheService.setProgress(item.uri, seekByPosition);

                                // If the service was already streaming this same episode, the
                                // status keeps saying STREAMING even though the file is cached;
                                // otherwise it says PLAYING.
                                CacheItem.CacheState startingCachedState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                showCacheStatus(startingCachedState);
                                startAudioService(svc);

                            } else {
                                // Not cached so just stream
                                if (playMode == PlayerType.STREAM) {
                                    Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                    int seekByPosition = getSeekPosition();
                                    svc.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekByPosition);
                                    cacheService.setProgress(item.uri, seekByPosition);

                                    CacheItem.CacheState startingCachedState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                    showCacheStatus(startingCachedState);
                                    startAudioService(svc);

                                } else {
                                    // Download and then play
                                    if (isDownloadable(item.uri)) {
                                        String url = item.uri;
                                        if (url != null && url.length() > 0) {
                                            if (StorageUtils.isStorageAvailable()) {
                                                int seekByPosition = getSeekPosition();
                                                cacheService.setProgress(item.uri, seekByPosition);
                                                if (!cacheService.downloadFile(url, true)) {
                                                    Toast.makeText(Podcast11067_Episode.this,
                                                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(Podcast11067_Episode.this,
                                                        R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote playback needs the cache service to choose between playing
                            // the cached copy, streaming and downloading.
                            Toast.makeText(Podcast11067_Episode.this,
                                    R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Current seek bar progress in milliseconds, or 0 when there is no seek bar; used as the start
     * position for playback.
     */
    private int getSeekPosition() {
        int seekByPosition = 0;
        if (getSeekBar() != null) {
            seekByPosition = seekBar.getProgress();
        }
        return seekByPosition;
    }

    /**
     * Acts only when the service is on this exact track. The cache status is set to PAUSED first,
     * then the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent svc = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(svc);
        }
    }

    private void startAudioService(Intent svc) {
        // Start the service on its own so it outlives this activity, then bind to it
        // so we can follow its state changes
        startService(svc);
        // Binds only when not already connected. A connected screen just refreshes the seek bar,
        // because later state changes arrive through audioReceiver.
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
}
