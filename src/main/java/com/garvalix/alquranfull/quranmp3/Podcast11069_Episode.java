/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. onStart loads the playlist and the episode, binds AudioService for
 * playback and AudioCacheService for downloads and saved positions, and registers three local
 * broadcast receivers; onStop saves the cache and undoes all of it. The shared state is the pair
 * of playlist and trackIndex, which showTrack sets. Receivers and service callbacks act only on
 * messages about the episode on screen, matched through getCurrentFile. The service connections
 * decide whether the activity adopts the audio service's playlist or hands the service its own.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Builds on AndromoActivity and overrides its hooks for layout, toolbar, analytics names and
 * parent navigation. It reuses one layout for any track of the playlist, switching between tracks
 * through showTrack rather than starting a new activity.
 */
public class Podcast11069_Episode extends AndromoActivity {
    /**
     * Kept as one shared instance so that updateControls can swap the buttons container's click
     * handler between this listener and the pause listener without allocating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Plays in playerMode, which onStart reloads from PodcastPreferences on every start, and then
     * logs a play event. Context menu items 14 and 15 follow the same route but can force
     * streaming.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Play in the preferred mode - stream or download
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11069");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Delegates to pausePlayback, which does nothing unless the audio service is on this playlist
     * and on the track shown here.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {
        @Override
        public final void onClick(android.view.View view) {
            Podcast11069_Episode.this.pausePlayback();
        }
    }

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both names are handed to the cache service on every bind and on every later onStart: the
     * first is selected, then the second is merged into it. The LOADED branch of the cache
     * receiver reacts only to these two names.
     */
    private static final String PERSISTENT_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast11069" + "_cache.dat";

    /**
     * Static and never reassigned in this class. When false, onPrepareOptionsMenu hides all three
     * download items and the context menu leaves out the two download entries.
     */
    private static boolean downloadsAllowed = true;

    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so all broadcasts reach them only inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;

    /**
     * Stays -1 until onCreate looks up the activity index. showTrack then uses it to build the
     * podcast name for analytics.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack and
     * onCreate's restore from saved state assign it, and onSaveInstanceState writes it under
     * "Track".
     */
    private int trackIndex = -1;

    /**
     * Always true here, so onCreateOptionsMenu always keeps the share item and pins it to the
     * toolbar with its icon.
     */
    private boolean showShareItem = true;

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * which is why every visibility update checks them for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Found lazily through findViewById and cached. updateControls and onCreate both fill them in
     * if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * onStop clears seekBar and statusText. getSeekBar, updateSeekBar, resetProgress and
     * setStatusText look them up again on next use, so no stale view reference survives a stop.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Starts as STREAM and is overwritten in onStart from the stored preference. It decides
     * whether an uncached remote track is streamed or downloaded first.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Last toolbar swatch color received, applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * Default icon and text tint. applyTint replaces it in onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper. The
     * DELETED handler uses it to restore the status line after a pause.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null only between onStart and onStop. The null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * audioBinding is set as soon as a bind is requested, so onStart does not bind again while a
     * connection is pending. audioConnected becomes true only once the service object is
     * available. onStop clears both.
     */
    private boolean audioConnected;
    private boolean audioBinding;
    /**
     * Null whenever the activity is not connected. Every method that touches the service checks it
     * first.
     */
    private AudioService audioService;
    /**
     * When connected, the callback reconciles the activity's playlist with the service's: it hands
     * over its own, adopts the service's, or leaves it alone, as the cases below decide.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef,
            // which can yield null. That case is caught below before any flag is set.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            if (audioService == null) {
                // Something went wrong - unable to bind to the service
                return;
            }

            // Set only after a live service is obtained, so startAudioService will not skip
            // binding on the strength of a failed connection.
            audioConnected = true;

            // Called at once so the seek bar and play/pause buttons reflect the service's current
            // position and state for the shown track.
            updateSeekBar();

            // A playlist is already loaded
            if (playlist != null) {
                // Check whether service holds a playlist and whether it's the same
                Playlist servicePlaylist = audioService.getPlaylist();
                // Case 1: the service is empty, so it receives this playlist. Player type 2 is the
                // value this activity sends in every intent and checks in every broadcast.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't hold a playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    // Player type 2 on the service is what lets the receiver below accept its
                    // STATE_CHANGED broadcasts. It also lets a later bind without a local playlist
                    // adopt the service's playlist.
                    audioService.playerType = 2;
                } else {
                    // Case 2: same playlist. The service's instance is adopted so that its current
                    // index and playback state are shared with this screen instead of a separate
                    // copy being kept.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the current state of the shared playlist
                        playlist = servicePlaylist;
                    } else {
                        // The service already has a playlist, don't override unless stopped
                        PlaybackState serviceState = servicePlaylist.playbackState;

                        // Case 3: a different playlist that is Preparing, Playing or Paused is
                        // left running. Any other state, such as Stopped, lets this activity's
                        // playlist replace it.
                        if (serviceState == AudioService.PlaybackState.Preparing ||
                            serviceState == AudioService.PlaybackState.Playing ||
                            serviceState == AudioService.PlaybackState.Paused) {
                            // Don't override AudioService's playlist
                        } else {
                            // Use our playlist in AudioService
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update menu items since we'll possibly need to build the goto current track menu item
                supportInvalidateOptionsMenu();

                // If we're displaying the track that's currently selected in the service and that track is paused,
                // update the UI to indicate as much
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // Reached only when the service is paused on the playlist's current track and
                    // that is the shown track. If it is the same item the service reports,
                    // stopBlinking starts the blink timer so the time text flashes while paused.
                    AudioItem ai = playlist.getCurrentItem();

                    if (ai != null) {
                        if (ai.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // There's no playlist loaded. Check to see whether the service has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no playlist of its own, the activity adopts the service's playlist only if
                // the service is non-empty and uses player type 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Load the service's playlist if it is for this activity
                        String className = getClass().getName();
                        // The playlist must belong to this activity, either by its exact class
                        // name or by a name fragment contained in this class name. The activity
                        // then shows the service's current track.
                        if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later service call fall back to its null branch
            // until the next bind.
            audioConnected = false;
            audioService = null;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    /**
     * When connected, the callback opens the cache files, then refreshes the status, the saved
     * position and the download menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            // Set even when the service turns out null, so onStop still unbinds this connection.
            cacheServiceBound = true;

            if (cacheService != null) {
                // Selecting the persistent file first and then merging the per-podcast file keeps
                // both sets of cached entries visible to the status and progress lookups below.
                cacheService.selectFile(PERSISTENT_CACHE_FILENAME);
                cacheService.loadAndMerge(CACHE_FILENAME);

                if (playlist != null) {
                    // Skipped when onStart has not yet loaded a playlist. In that case showTrack
                    // and updateSeekBar fill these values later.
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // Shows the cache state of the shown track, for example its DOWNLOADED or
                        // PAUSED label.
                        updateStatus(ai.uri);

                        // Restore the saved position unless the service is on this track
                        if (audioService == null ||
                            !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
                            // The saved position is restored only when the audio service is not on
                            // this exact track. When it is, updateSeekBar already shows the live
                            // position, and the saved value would overwrite it.
                            restoreSeekProgress(ai.uri);
                        }
                    }

                    // The cache service is now available, so the download, cancel and delete items
                    // can be shown; before this they were all hidden.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * True only while the cache reports DOWNLOADING. A queued file does not count, which is the
     * difference from isQueuedOrDownloading.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getStatus(fromUri) == CacheState.DOWNLOADING);
    }

    /**
     * Matches both QUEUED and DOWNLOADING. Without a cache service it returns false, so no cancel
     * option is offered.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(fromUri);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    /**
     * Any state other than the four listed, NONE included, counts as downloadable. Without a cache
     * service nothing is downloadable.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fromUri);

        // Don't try to queue or download anything that:
        //   1) Is already queued or currently downloading
        //   2) Has already been downloaded
        //   3) Is currently playing
        if (status == CacheState.QUEUED ||
            status == CacheState.DOWNLOADING ||
            status == CacheState.DOWNLOADED ||
            status == CacheState.PLAYING) {
           return false;
        }

        return true;
    }

    /**
     * Prefers the cache's state over the caller's fallback. For example, while playing a
     * downloaded file the cache says DOWNLOADED, so that label is shown instead of PLAYING. NONE,
     * or having no cache service, yields the fallback.
     */
    private CacheState resolveStatus(String uri, CacheState fallback) {
        CacheState status = CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }

        if (status != CacheState.NONE) {
            return status;
        }

        return fallback;
    }

    /**
     * Chooses one of four routes by item type: local or asset, live stream, cached remote, or
     * uncached remote. Uncached remote items are either streamed or downloaded according to the
     * mode passed in. Nothing happens without a playlist or with an invalid trackIndex.
     */
    private void playTrack(PlayerType playerMode) {
        // Check track
        if (playlist == null ||
            !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed over before the PLAY intent is sent, so the TRACK_INDEX extra
        // refers to this playlist inside the service. Cache use is enabled on the service for this
        // playback.
        if (audioService != null) {
            // Give AudioService our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        // getItem can still return null after the index check. In that case no route is taken and
        // nothing plays.
        AudioItem ai = playlist.getItem(trackIndex);

        if (ai != null) {
            // Local and asset items need no cache, so they play directly from the seek bar's
            // position.
            if (ai.isLocal() || ai.isAsset()) {
                Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                // Start playing where we left off
                int seekProgress = getSeekPosition();

                // The start position is also written to the cache, so the same position is
                // restored if playback does not begin before the screen closes.
                i.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                if (cacheService != null) {
                    cacheService.setProgress(ai.uri, seekProgress);
                }
                // Set optimistically. The STATE_CHANGED broadcasts that follow replace it with the
                // actual state.
                setStatusText(CacheState.PLAYING);

                // Sent through startAudioService, which also binds if the activity is not yet
                // connected.
                startAudioService(i);
            } else if (ai.isLiveStream()) {
                // Do nothing
            } else if (ai.isRemote()) {
                // Make sure cache is available
                if (cacheService != null) {
                    // Check to see if the item is cached already
                    if (cacheService.isCached(ai.uri)) {
                        // Play the file from cache
                        Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // This branch plays a remote item that is already in the cache, so it goes
                        // through the same PLAY intent as a local file.
                        i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                        // Start playing where we left off
                        int seekProgress = getSeekPosition();

                        i.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                        cacheService.setProgress(ai.uri, seekProgress);

                        // STREAMING is shown only if the service is already on this uri and
                        // streaming it. Otherwise the cached copy is reported as PLAYING.
                        CacheState playingState = audioService != null &&
                                         isCurrentFile(audioService.getCurrentItem().uri) &&
                                         audioService.isStreaming() ?
                                            CacheState.STREAMING :
                                            CacheState.PLAYING;
                        setStatusText(playingState);

                        startAudioService(i);
                    } else {
                        // Streaming mode for an uncached remote file: it plays directly from the
                        // network, resuming at the seek bar position.
                        if (playerMode == PlayerType.STREAM) {
                            // Stream
                            Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                            // Start playing where we left off
                            int seekProgress = getSeekPosition();

                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(ai.uri, seekProgress);

                            // The reverse of the cached case. PLAYING is shown only when the
                            // service is on this uri with local playback; otherwise STREAMING.
                            CacheState playingState = audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isLocalPlayback() ?
                                                CacheState.PLAYING :
                                                CacheState.STREAMING;
                            setStatusText(playingState);

                            startAudioService(i);
                        } else {
                            // Download
                            if (isDownloadable(ai.uri)) {
                                // Download URI
                                String href = ai.uri;

                                // A null or empty uri quietly skips the download. The
                                // isDownloadable check above has already skipped files that are
                                // queued, downloading, downloaded or playing.
                                if (href != null && href.length() > 0) {
                                    // Storage is checked before the download starts. If it is not
                                    // available, only a toast is shown.
                                    if (StorageUtils.isStorageAvailable()) {
                                        // Download file and have it played upon completion
                                        cacheService.setProgress(ai.uri, getSeekPosition());
                                        // The seek position is saved first so that autoplay after
                                        // the download starts where the user left off. A false
                                        // return from downloadFile means the download did not
                                        // start.
                                        if (!cacheService.downloadFile(href, true)) {
                                            Toast.makeText(Podcast11069_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast11069_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A remote item cannot be played, streamed or downloaded until the cache
                    // service is bound, so the user is told the cache is unavailable.
                    Toast.makeText(Podcast11069_Episode.this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * startService keeps the audio service running independently of this binding, so playback
     * continues after onStop unbinds.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        // Bind to AudioService
        if (!audioConnected) {
            // Binds only when not yet connected. onServiceConnected then calls updateSeekBar.
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already connected, so no connect callback will fire. The seek bar is refreshed here
            // instead, which also restarts the once-per-second updater if the service is playing.
            updateSeekBar();
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The container behind them gets the
     * listener that matches: pause while playing, play otherwise.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The container's click handler changes with the state, so tapping anywhere on the buttons
        // area toggles playback.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * WHITE is treated as a request to use the toolbar theme's text color. Any other color is
     * stored and used as given.
     */
    private void applyTint(int tintColor) {
        if (tintColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute, the id is 0 and this.tintColor is left at its
            // previous value. On the first call from onCreate that is the field's default.
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                this.tintColor = tintColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            // The color is applied to the play and pause icons with SRC_IN, which keeps each
            // icon's shape and replaces its color, and to the five text views below.
            this.tintColor = tintColor;
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentTv = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTv != null) {
            timeCurrentTv.setTextColor(this.tintColor);
        }
        TextView statusTv = (TextView) findViewById(R.id.status_text);
        if (statusTv != null) {
            statusTv.setTextColor(this.tintColor);
        }
        TextView timeTotalTv = (TextView) findViewById(R.id.time_total);
        if (timeTotalTv != null) {
            timeTotalTv.setTextColor(this.tintColor);
        }
        TextView trackTv = (TextView) findViewById(R.id.track_text);
        if (trackTv != null) {
            trackTv.setTextColor(this.tintColor);
        }
        TextView dateTv = (TextView) findViewById(R.id.date_text);
        if (dateTv != null) {
            dateTv.setTextColor(this.tintColor);
        }
    }

    // AudioService broadcasts messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's five broadcast actions. Only STATE_CHANGED and
         * POSITION_CHANGED change the playback UI, and both first confirm that the message
         * concerns the track shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");

                // A missing extra reads as 0, which the check below treats the same as a foreign
                // player type.
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                // A broadcast from any other player type means this screen's track is not the one
                // playing, so the controls return to the play button and the time text is
                // steadied.
                if (playerType != 2) {
                    // Updates from other player types reset the UI controls
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                    return;
                }

                // Check that the current track is the one being broadcasted
                AudioItem currentTrack = (AudioItem) intent.getParcelableExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // Shows the state only when the playlist's current index is the shown track and
                // the broadcast item is that same item. A broadcast about another track of the
                // same playlist resets the controls instead.
                if (playlist == null ||
                    currentTrack == null ||
                    playlist.getCurrentIndex() != trackIndex || !currentTrack.isSameAs(playlist.getCurrentItem())) {
                    // This is not the current track. Reset the UI controls to indicate as much
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                    return;
                }

                // valueOf needs stateName to be the exact name of a PlaybackState constant; a null
                // or unknown name throws.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);

                boolean playing = (playbackState == PlaybackState.Playing);
                updateControls(playing);

                // updateSeekBar picks up the live position and schedules progressUpdater. The
                // status prefers a cache label such as DOWNLOADED over PLAYING.
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();

                    setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
                } else if (playbackState == PlaybackState.Paused) {
                    // Pausing starts the blink timer, so the current time flashes until playback
                    // resumes or stops.
                    stopBlinking();

                    setStatusText(CacheState.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    // Stopping puts the seek bar and time text back to zero. The status falls back
                    // to STOPPED, which setStatusText turns into an empty line.
                    resetProgress();
                    startBlinking();

                    setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
                } else if (playbackState == PlaybackState.Preparing) {
                    // "Buffering" is shown only for remote items that are not cached, since cached
                    // and local files load without the network.
                    startBlinking();

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);
                        if (current != null) {
                            if (current.isRemote() &&
                                 (cacheService == null ||
                                  !cacheService.isCached(current.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                playbackState = PlaybackState.valueOf(stateName);
                // Once playback is confirmed, the goto-current menu item may need to change
                // visibility.
                if (playbackState == PlaybackState.Playing) {
                    updateMenuVisibility();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored. For the shown file, the seek bar,
                // the time text and the cache's saved progress all move together.
                String fn = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                if (isCurrentFile(fn)) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    // Saving each position update to the cache lets restoreSeekProgress resume
                    // from here after the activity or the service is gone.
                    if (cacheService != null) {
                        cacheService.setProgress(fn, seekPosition);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only when the service is playing this
                // activity's playlist. An index equal to the shown one needs no redraw.
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound. The label comes from
                // CacheState.ERROR.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Except for LOADED, each branch acts only when the
     * broadcast's file matches the shown track, and each returns once handled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED names the cache file that finished loading. Only the two files this activity
            // opens cause the download menu to refresh.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                if (fileName != null) {
                    if (fileName.equals(PERSISTENT_CACHE_FILENAME) ||
                        fileName.equals(CACHE_FILENAME)) {
                        updateDownloadMenu();
                    }
                }

                return;
            }

            // A download starting for the shown file changes which download items apply.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateDownloadMenu();
                    }
                }

                return;
            }

            // A finished download and a file that was already cached are handled alike: the
            // progress bar is hidden, the menu refreshed and DOWNLOADED shown.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();

                    setStatusText(CacheState.DOWNLOADED);

                    if (fromUri != null) {
                        if (cacheService != null &&
                            playlist != null) {
                            // When the service is on this track, its current position is saved along with
                            // the DOWNLOADED state, so playback of the local copy can resume where
                            // streaming reached. -1 means no service on this track, and only the state is
                            // stored.
                            int progress = -1;
                            if (isPlayingCurrent()) {
                                progress = audioService.getPosition();
                            }

                            if (progress != -1) {
                                cacheService.setProgressAndStatus(fromUri, progress, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

                return;
            }

            // Deletion of the shown file shows a deleted message for 4.5 seconds, and a toast. The
            // delayed task then replaces the message with a label derived from the service or the
            // cache.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Notify user
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playing and paused states of the service take priority over the
                                // cache's stored state, so the restored label matches what the
                                // user hears.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast11069_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

                return;
            }

            // A cancelled download shows CANCELLED and hides the cancel item through
            // updateDownloadMenu.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateDownloadMenu();
                }

                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    // The service's own error text, if any, is wrapped in the error_message
                    // string. Otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    updateDownloadMenu();
                }

                return;
            }

            // Unlike the other branches, STATUS_CHANGE carries the file under the FILE extra
            // rather than FROM_URI.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fn = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                if (fn != null && fn.length() > 0) {
                    if (fn.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");

                        if (statusName != null) {
                            // valueOf needs the exact name of a CacheState constant; a null is
                            // ruled out just above, but an unknown name throws.
                            CacheState status = CacheState.valueOf(statusName);
                            setStatusText(status);
                            updateDownloadMenu();
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the shown file. The
     * DOWNLOADED action is in its filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                    // A known total gives an "x of y" message and a determinate progress bar.
                    // Without a total, only the bytes received so far are shown.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values go through TimeFormatter.toKilobytes before reaching the
                        // progress bar, so max and progress share the same unit.
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int totalSize = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while the converted progress is below the
                            // converted total and hides once they are equal, so the final update
                            // hides it.
                            downloadProgress.setVisibility(progress < totalSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // The total is missing or zero here, so only the running byte count is
                        // shown and the progress bar is left as it is.
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenu();
                }

                return;
            }

            // A cancellation for the shown file hides the progress bar along with showing the
            // CANCELLED label.
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Display message in the status area
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }

                return;
            }

            // Same message rules as the cache error, and the progress bar is hidden as well.
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenu();
                }

                return;
            }
        }
    }

    /**
     * Sets the download, cancel and delete items from the cache state of the shown track. The menu
     * is rebuilt only if at least one visibility actually changed, since this runs on every
     * download progress broadcast.
     */
    private void updateDownloadMenu() {
        boolean invalidateOptions = false;

        if (cacheService != null && playlist != null) {
            String fn = getCurrentFile();

            AudioItem ai = playlist.getItem(trackIndex);
            // This local shadows the method of the same name and means remote and not yet cached.
            // The method then adds the queue and playback checks.
            boolean isDownloadable = (ai != null && ai.isRemote() && !cacheService.isCached(fn));

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = (isDownloadable && isDownloadable(fn));

                // Comparing with the current visibility avoids needless
                // supportInvalidateOptionsMenu calls, which would rebuild the whole menu.
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);

                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = (isDownloadable && isDownloading(fn));

                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);

                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete applies only to remote items with a cached copy. Local and asset files
                // are never offered for deletion.
                boolean visible = (ai != null && ai.isRemote() && cacheService.isCached(getCurrentFile()));

                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);

                    invalidateOptions = true;
                }
            }
        } else {
            // Disable the download menu items since a CacheService instance is not bound
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
        }

        // A single rebuild covers any number of the three changes above.
        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Only a positive saved position is applied. Zero or missing progress leaves the seek bar
     * where it is, so a reset done by showTrack or resetProgress stands.
     */
    private void restoreSeekProgress(String fn) {
        // See if seek progress has been saved and if so, use it
        if (cacheService != null) {
            int seekProgress = cacheService.getProgress(fn);
            if (seekProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Clearing the line for STOPPED and READY leaves it empty in the idle case, for
            // example after playback stops on a file that was never downloaded.
            if (cacheStatus == CacheState.STOPPED ||
                cacheStatus == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Used for free text such as buffering, byte progress and error messages, which have no
     * CacheState.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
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
     * Returns null when the layout has no seek bar. Callers test the result and then use the field
     * it filled.
     */
    private SeekBar getSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the uri of the shown track, or an empty string when there is no playlist or no such
     * item.
     */
    private String getCurrentFile () {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                return ai.uri;
            }
        }

        // isCurrentFile rejects empty names, so broadcasts without a file can never match while
        // nothing is shown.
        return "";
    }

    /**
     * Reads the position in milliseconds, the same unit the seek bar max uses. With no seek bar,
     * playback starts from 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * With no cache service bound, the status is reported as NONE.
     */
    private CacheState getDownloadStatus(String fn) {
        if (cacheService != null) {
            return cacheService.getStatus(fn);
        }

        return CacheState.NONE;
    }

    /**
     * Sends PAUSE only when the service is on this playlist and this track, so pausing from here
     * never stops another episode.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                // Mark the downloaded file as paused
                if (cacheService != null) {
                    // The cache is marked PAUSED before the intent is sent, so the stored state is
                    // already PAUSED when the service's broadcasts arrive.
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);

                startService(i);
            }
        }
    }

    /**
     * Null or empty names never match, even when getCurrentFile itself returns empty.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return fileName.equals(getCurrentFile());
        }

        return false;
    }

    /**
     * True when the playlist's own current index is the shown track. It says nothing about whether
     * the service is playing it.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the track check to isPlayingPlaylist: the service must be on the shown track.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Stops the blink timer and forces the current time text visible, leaving a steady display.
     * The text may still be invisible from a blink tick, so the visibility is set back explicitly.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so repeated calls do not duplicate
     * entries. Group and order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Mirrors the STATE_CHANGED branches of the audio receiver, but reads the state directly from
     * the service instead of from a broadcast. showTrack uses it to align a freshly shown track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            PlaybackState ps = audioService.getPlaybackState();

            CacheState cachedCacheState;

            if (ps == PlaybackState.Playing) {
                // Make sure the seek bar position gets updated
                updateSeekBar();
                startBlinking();

                // As in the receiver, a cache label such as DOWNLOADED takes precedence over
                // PLAYING.
                cachedCacheState = resolveStatus(getCurrentFile(), CacheState.PLAYING);

                setStatusText(cachedCacheState);
            } else if (ps == PlaybackState.Paused) {
                stopBlinking();

                cachedCacheState = CacheState.PAUSED;

                setStatusText(cachedCacheState);
            } else if (ps == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();

                cachedCacheState = resolveStatus(getCurrentFile(), CacheState.STOPPED);

                setStatusText(cachedCacheState);
            } else if (ps == PlaybackState.Preparing) {
                // Preparing keeps the time steady and shows "buffering" only for remote, uncached
                // files.
                startBlinking();

                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        if (current.isRemote() &&
                             (cacheService == null ||
                              !cacheService.isCached(current.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws every field for the given index, then refreshes status, duration, saved position,
     * menus and service state. Analytics is logged last.
     */
    private void showTrack(int newTrackIndex) {

        if (playlist == null) {
            return;
        }

        // An index the playlist has no item for leaves trackIndex and the whole display untouched.
        AudioItem ai = playlist.getItem(newTrackIndex);

        if (ai == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String trackName = ai.title;
        String description = ai.description;

        Date publicationDate;
        String trackDate = "";
        // A parsable date becomes a span relative to now, at minute granularity with abbreviated
        // units and months. A date DateParser cannot parse is shown as stored.
        if (ai.date != null && ai.date.length() > 0) {
            publicationDate = DateParser.parse(ai.date);

            Date now = new Date();

            if (publicationDate != null) {
                trackDate = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                trackDate = ai.date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(trackName);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based. For example, trackIndex 0 in a 12-track playlist
            // gives the arguments 1 and 12 for the x_of_y string.
            String trackDetails = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackDetails);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (trackDate != null && trackDate.length() > 0) {
            if (tv != null) {
                tv.setText(trackDate);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // A null description shows the no_description text instead, so the previous track's
            // description never lingers.
            if (description != null) {
                tv.setText(description);
            } else {
                tv.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);

        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        String fn = ai.uri;

        updateStatus(fn);

        // The progress bar is hidden unless this file is downloading, so a bar left over from
        // another track does not stay on screen.
        CacheState status = getDownloadStatus(fn);
        if (status != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        int duration = ai.duration;

        // The item duration is in seconds, while the seek bar works in milliseconds. For example,
        // 300 seconds sets max to 300000. A zero duration keeps the old max.
        if (duration > 0) {
            String durationStr = TimeFormatter.formatSeconds(duration);
            setTotalTime(durationStr);

            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Done after setMax, because the progress bar clamps progress to its max and a saved
        // position past the old max would otherwise be cut short.
        restoreSeekProgress(fn);

        // These refreshes run after trackIndex changes, because both menus depend on the shown
        // track. syncWithService then overrides the controls and status with the live state of the
        // service.
        updateMenuVisibility();
        updateDownloadMenu();

        // Get the playback state of the track selected in the UI
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this,
                podcastId) + ")", "Show Track", trackName);

    }

    /**
     * Without a cache service the status line is left as it is.
     */
    private void updateStatus(String fileName) {
        if (cacheService != null) {
            CacheState cacheStatus = cacheService.getStatus(fileName);
            setStatusText(cacheStatus);
        }
    }

    /**
     * The goto-current item is visible when the service is bound, a track is shown, the service
     * holds this playlist and the playlist's current track is not the one displayed.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            // Example: the service plays track 3 of this playlist while track 5 is displayed, so
            // the item appears and lets the user jump back to track 3.
            boolean visible = (audioService != null &&
                    trackIndex != -1) &&
                    isPlayingPlaylist() &&
                    !isCurrentTrack();

            if (wasVisible != visible) {
                gotoCurrentItem.setVisible(visible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns whatever the shared parent checker reports for this activity under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The list of parent activity class names comes from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Unlike getSeekBar, this always looks the view up again. The live branch applies when the
     * service is prepared on this track; otherwise the saved cache position is shown. Nothing
     * happens without a seek bar or a service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = (audioService.trackIndex == trackIndex);
            boolean playing = (samePlaylist && sameTrack);

            // Live branch. Max and position come straight from the service in milliseconds,
            // replacing the item-based max set by showTrack.
            if (audioService.isPrepared() && playing) {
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

                if (audioService.isPlaying()) {
                    // A tick is scheduled only while playing. progressUpdater reposts itself every
                    // second for as long as the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Offline branch: the seek bar shows the saved progress from the cache, or 0 if
                // there is none or no cache service.
                AudioItem ai = null;

                if (playlist != null) {
                    ai = playlist.getItem(trackIndex);
                }

                if (cacheService != null && ai != null) {
                    String fn = ai.uri;

                    // For example, a saved 90000 ms puts the bar at 90000 and the time text at the
                    // formatted 90 seconds, matching restoreSeekProgress.
                    int seekProgress = cacheService.getProgress(fn);
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, the time text is left unchanged; only the
                    // bar is reset.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. It reacts only to user drags, because
            // programmatic setProgress calls from the updater and receivers report fromUser as
            // false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Drags are ignored entirely while the audio service is unbound: no time text
                    // and no saved progress change.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean sameTrack = (audioService.trackIndex == trackIndex);
                            boolean playing = (samePlaylist && sameTrack);

                            // Only seek in the service when it is on this track
                            if (playing) {
                                // The service seeks only when it is on this track. Dragging on
                                // another track only records a new start position in the cache.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            // Update the downloaded file's seek position
                            if (cacheService != null) {
                                // Saving the dragged position means the next playTrack, which
                                // reads getSeekPosition, starts from here.
                                cacheService.setProgress(getCurrentFile(), progress);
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
            });

            // The play button shows unless the service is playing this exact track. For example,
            // if the service plays another playlist, playing is false and the play button shows.
            boolean enablePlayButton = !audioService.isPlaying() || !playing;

            updateControls(!enablePlayButton);
        }
    }

    /**
     * Resets only the bar and the time text. The max and the total time are left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blink timer, so the current time text toggles on each tick. startBlinking is the
     * call that stops it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Flipped on every blink tick. Its value only matters while the timer runs.
     */
    private boolean timeVisible;

    // Toggles the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // INVISIBLE rather than GONE keeps the text's space in the layout, so nearby views
                // do not shift on each blink.
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Progress updater used to keep the seek bar in sync with the audio as it plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polling continues only while the service plays or is paused. A paused service gets
            // this one last update and then no new tick.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean sameTrack = (audioService.trackIndex == trackIndex);
                boolean playing = (samePlaylist && sameTrack);

                // The bar moves only for the shown track, but the next tick is still scheduled
                // while the service plays another track. The bar then catches up if the user
                // switches back.
                if (playing) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Each run schedules at most one successor, so one chain of one-second updates
                // continues until playback stops.
                if (audioService.isPlaying()) {
                    // Schedule next update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Inflates the episode menu, keeps references to the items other methods toggle, and passes to
     * the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references stay valid for this menu instance. updateDownloadMenu and
        // updateMenuVisibility rely on them after invalidation.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The true argument and the inflater are passed to the base class's own menu handling.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Sets up the views and button wiring and the ad banner. Playlist loading and service binding
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11069_activity_title);

        // The controls are inflated from episode_controls into the music_controls stub. If
        // inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With no inflated id, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container each open the context menu built in
        // onCreateContextMenu on long press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once, since the field keeps its value for the life of the instance.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11069");
        }

        if (savedInstanceState != null) {
            // Restores the index saved under "Track" in onSaveInstanceState. onStart then shows
            // that track once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            // Fix the title text and active track state
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11069_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner is loaded into contentAdLayout. onDelayedAdLoad repeats this later.
        AdLoader.loadBanner(this, adLayout);

        // Volume keys on this screen adjust the music stream, the one playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // WHITE asks applyTint to use the toolbar theme's text color for icons and text.
        applyTint(Color.WHITE);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The layout supplied here must contain the music_controls stub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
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
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The title here matches the one set in onCreate. The play listeners call this method and
     * discard its result.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved so onCreate can restore the shown track after recreation, for example on rotation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows a track, binds both services, registers the receivers and
     * refreshes the seek bar, in that order. Each step is guarded so that a repeated onStart does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
    	super.onStart();

        // Loaded from the shared playlist manager, so this screen works on the same playlist as
        // the list that opened it.
        if (playlist == null) {
            playlist = Podcast11069_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A kept or restored trackIndex wins over the launching intent's TRACK_INDEX. An
            // intent value of -1 shows nothing.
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

        // Reloaded on each start so a change made in PodcastPreferences takes effect when the user
        // returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

    	// Bind to AudioService
        if (!audioConnected && !audioBinding) {
            // The audio service is bound here but not started. It only becomes started once
            // playback begins in startAudioService, so simply viewing an episode does not start
            // it.
            audioBinding = true;

            Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // Player type 2 goes along with the bind intent, the same value sent in every play
            // intent.
            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads keep running after onStop
        // unbinds. BIND_IMPORTANT marks the binding as important to the client.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);

            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile(PERSISTENT_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // All five audio actions share one filter. The null guard ensures a single registration
        // until onStop clears the field.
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

        // Registered for the downloader's four actions. FileDownloaderReceiver handles three of
        // them.
        if (fileDownloaderReceiver == null) {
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

        // Registered for six cache actions. The receiver's LOADED branch is outside this filter's
        // action list.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Update the seek bar with the current position in case the application was restarted while still playing
        updateSeekBar();
    }

    /**
     * The cache is saved first, while cacheService still refers to the bound instance, so saved
     * positions survive. Both services are then unbound, their references dropped, all receivers
     * unregistered, and the cached status and seek bar views cleared.
     */
    @Override
    public void onStop() {
    	super.onStop();

        // Save the download cache so as not to lose the playback progress
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from AudioService
        if (audioConnected) {
            // The flags are cleared together with unbinding, so the next onStart binds again from
            // scratch.
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
            audioService = null;
        }

        // Unbind from CacheService
        if (cacheServiceBound) {
            // Clearing cacheServiceBinding as well lets the next onStart start and bind the cache
            // service again.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Each receiver is unregistered and set to null, so onStart builds and registers a new
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These two views are cleared so they are looked up again after the next start.
        statusText = null;
    	seekBar = null;
    }

    /**
     * Reuses this instance for a new episode request. The playlist manager's current playlist
     * replaces the field when there is one, and the track in the intent is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast11069_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }

            // A missing TRACK_INDEX leaves the current display as it is, though the playlist may
            // already have been swapped.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Recomputes all four managed items before each menu display. updateDownloadMenu and
     * updateMenuVisibility toggle the same items between displays.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Shown only when the service holds this playlist, it has a current track, and
                // that track is not the one displayed. For example, current 2 and shown 2 hides
                // the item.
                boolean visible = samePlaylist && currentTrack != -1 && currentTrack != trackIndex;

                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Downloads, when allowed, depend on a bound cache service and a loaded playlist.
        // Otherwise all three download items are hidden.
        if (downloadsAllowed) {
            if (cacheService != null && playlist != null) {
                String fn = getCurrentFile();

                AudioItem ai = playlist.getItem(trackIndex);
                boolean isDownloadable = (ai != null && ai.isRemote() && !cacheService.isCached(fn));

                if (downloadItem != null) {
                    downloadItem.setVisible(isDownloadable && isDownloadable(fn));
                }
                if (cancelDownloadItem != null) {
                    // Here cancel covers queued files as well, since isQueuedOrDownloading accepts
                    // both states.
                    cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fn));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible((ai != null && ai.isRemote() && cacheService.isCached(getCurrentFile())));
                }
            } else {
                // Disable the download menu items since a CacheService instance is not bound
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
        } else {
            // Disable the download menu items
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

    /**
     * Each branch returns true once handled. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.stop:
                // Stop acts only when the service holds this playlist, even if it is on another
                // track, so another playlist's playback is never stopped from here.
                if (isPlayingPlaylist()) {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(i);
                }
                return true;
            // Shows the playlist's current track. It toasts when there is no current track or no
            // playlist.
            case R.id.goto_current_track:
                int resourceId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        resourceId = R.string.no_current_track;
                    }
                } else {
                    resourceId = R.string.error_no_playlist;
                }
                if (resourceId != 0) {
                    Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // With the cache service bound, the download is queued directly without autoplay.
                // Otherwise a DOWNLOAD intent with AUTOPLAY false starts the service to do it.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancelling needs the bound service. Without it nothing happens.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // Deletes through the bound service, or through a DELETE intent when unbound. The
                // result comes back as the DELETED broadcast.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.rewind:
                // Rewinds the service's current track, which may differ from the shown one. The
                // saved progress of that current item is reset to 0.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }
                    // The visible bar is reset only if the service is on the shown track.
                    // Otherwise it still shows that other track's saved position.
                    if (getSeekBar() != null &&
                        isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (author, album, date) uri" from whichever parts are present. For
            // example, a title of "Ep 4" by author "A" with no album or date gives "Ep 4 (A) "
            // followed by the uri.
            case R.id.share:
                String message = "";

                String playTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        String trackName = ai.title;
                        String author = ai.artist;
                        String album = ai.album;
                        String trackDate = ai.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null&& album.length() > 0);
                        boolean hasDate  = (trackDate != null && trackDate.length() > 0);

                        // Author comes first, then album, then a date formatted with abbreviated
                        // date parts. Separating commas appear only between parts that are
                        // present, and dates DateParser cannot parse are dropped.
                        if (hasAuthor || hasAlbum || hasDate) {
                            trackName += " (";
                            Date published = null;

                            if (hasAuthor) {
                                trackName += author;
                                if (hasAlbum) {
                                    trackName += ", " + album;
                                }
                                if (hasDate) {
                                    published = DateParser.parse(trackDate);
                                    if (published != null) {
                                        trackName = trackName + ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackName += album;
                                if (hasDate) {
                                    published = DateParser.parse(trackDate);
                                    if (published != null) {
                                        trackName = trackName + ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                published = DateParser.parse(trackDate);
                                if (published != null) {
                                    trackName = trackName + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackName = trackName + ')';
                        }

                        message = trackName + ' ';
                        String href = ai.uri;
                        message = message + href;
                    }
                } else {
                    // Without a playlist, the activity title is shared instead of an episode.
                    message = playTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // Set text to share
                shareIntent.setType("text/plain");
                // The message is wrapped in the listening_to string and offered to any app that
                // handles plain-text sends.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            // Download and play: the file is downloaded with a PendingIntent attached, which opens
            // this playlist at the current track once the download completes.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String itemTitle = ai.title;

                        // Each pending intent gets the request code returned by
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = Podcast11069.createPlaylistPendingIntent(
                            this, playlist, trackIndex, itemTitle,
                            requestCode);

                        if (cacheService != null) {
                            // Download file and have it played upon completion
                            cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            // The unbound fallback passes AUTOPLAY true and the pending intent as
                            // extras, so the service can start playback itself.
                            i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast11069");
                    }
                }
                return true;
            // Plain download without autoplay, the same as the options menu's download item.
            case 12:
                // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Always streams, ignoring the preferred play mode.
            case 14:
                // Stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11069");
                return true;
            // Plays in the preferred mode, exactly like tapping the play button.
            case 15:
                // Play
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11069");
                return true;
            // Pause is sent only when the service is on the shown track. pausePlayback repeats
            // that check.
            case 16:
                // Pause
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            // Stop needs only the same playlist, like the options menu's stop item.
            case 17:
                // Stop
                if (isPlayingPlaylist()) {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(i);
                }
                return true;
            // Same behaviour as the options menu's rewind item.
            case 18:
                // Rewind
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            cacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null &&
                        isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Same as the options menu's delete, including the fallback intent when the cache
            // service is unbound.
            case 19:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                            getCurrentFile());
                    startService(i);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * finish is called before the base handling, so the activity closes even if the base class
     * would otherwise navigate elsewhere.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Long-press menu for the play, pause and buttons views. Its items depend on whether the file
     * is remote and uncached, on the service state, and on the seek position. With no cache
     * service or no playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Everything below needs both the cache service and the playlist; without them the menu
        // shows only its title.
        if (cacheService != null &&
            playlist != null) {
            String fn = getCurrentFile();

            AudioItem ai = playlist.getItem(trackIndex);
            // This branch is for remote, uncached files, which can be downloaded, cancelled or
            // streamed. Cached, local and asset files take the else branch with plain play
            // controls.
            boolean isDownloadable = (ai != null && ai.isRemote());

            if (isDownloadable && !cacheService.isCached(fn)) {
                // The two download entries appear only when downloads are allowed and the file is
                // in none of the QUEUED, DOWNLOADING, DOWNLOADED or PLAYING states.
                if (downloadsAllowed) {
                    if (isDownloadable(fn)) {
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);

                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered whether or not downloads are allowed, as long as a download is
                // queued or running.
                if (isQueuedOrDownloading(fn)) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheState cacheStatus = getDownloadStatus(fn);

                // Stream is offered only when the file is idle in the cache's view. Any streaming,
                // downloading, downloaded, playing or paused state hides it.
                boolean canStream = (cacheStatus != CacheState.STREAMING &&
                        cacheStatus != CacheState.DOWNLOADING &&
                        cacheStatus != CacheState.DOWNLOADED &&
                        cacheStatus!= CacheState.PLAYING &&
                        cacheStatus != CacheState.PAUSED);

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and Stop appear only while the service is on the shown track, and Stop
                // also while it is paused.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With the service bound, Play shows unless this track is already playing, while
                // Pause and Stop follow the same rules as above.
                if (audioService != null) {
                    // With no service, isPlayingCurrent is false, so the Play condition holds by
                    // short circuit and Play is the only entry offered.
                    if (!isPlayingCurrent() ||
                                (!audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isPlayingCurrent() ||
                        (!audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind is offered only when the seek bar shows a position past 0. A seek bar not yet
            // looked up counts as no position.
            if (seekBar != null &&
                seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached copy of the shown file exists, for local items
            // as well.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * A swatch of -1 leaves the backgrounds alone. The title text color is always passed to
     * applyTint, so icons and text follow the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int availableSwatch, int titleTextColor) {
        // The swatch color goes to both music_controls and episode_header, so the controls blend
        // with the toolbar.
        if (availableSwatch != -1) {
            toolbarColor = availableSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // A title color of WHITE makes applyTint look up the toolbar theme's text color instead of
        // using plain white.
        applyTint(titleTextColor);
    }
}
