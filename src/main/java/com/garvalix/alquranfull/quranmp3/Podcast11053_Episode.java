/*
 * Shows one podcast episode from a playlist supplied by Podcast11053_PlaylistManager, with play
 * and pause controls, a seek bar, status text, and download, cancel and delete actions for the
 * episode's audio file. onStart binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Playback and download requests go to the services as intents or direct calls, and the
 * screen is refreshed when the services answer with broadcasts such as STATE_CHANGED,
 * POSITION_CHANGED, PROGRESS or DOWNLOADED. Most handlers act only when a broadcast names the
 * displayed track's URI, or when the service's playlist and track index match playlist and
 * trackIndex.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * The fields below are shared by the lifecycle methods, the service connections and the receivers.
 * Any of the service references, the playlist and the cached views can be null at a given moment,
 * so nearly every method checks them before use.
 */
public class Podcast11053_Episode extends AndromoActivity
{
    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu to allow or hide the download actions.
     * Nothing in this class changes it, and because it is static it applies to every instance.
     */
    private static boolean downloadAllowed = true;
    /**
     * A single checker shared by all instances. isParentReachable passes it this activity and the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Ids of the context menu items added by addMenuItem and handled in onContextItemSelected.
     * They must stay distinct, because addMenuItem skips any id that is already in the menu.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex. onCreate reads it back under
     * the same key.
     */
    private static final String KEY_TRACK = "Track";

    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getActivityIndex, and
     * showTrack passes it to AppUtils.getActivityName to build the analytics category.
     */
    int     themeColor              = -1;
    /**
     * Index of the displayed track in playlist, or -1 when none is shown. showTrack sets it only
     * after playlist.getItem returns an item, while onCreate copies it straight from the saved
     * bundle.
     */
    private int     trackIndex              = -1;
    /**
     * Always true in this class, so onCreateOptionsMenu keeps the share item and pins it to the
     * toolbar.
     */
    private boolean showShare               = true;
    /**
     * Play mode used by the play button and by the Play context item. onStart overwrites it with
     * PodcastPreferences.getDefaultPlayMode. In startPlayback, STREAM makes an uncached
     * downloadable item stream instead of being downloaded.
     */
    private PlayerType playerType              = PlayerType.STREAM;
    /**
     * Used only to post the delayed status revert after a DELETED broadcast, so the revert runs
     * 4.5 seconds later on this handler's thread.
     */
    private final Handler handler                 = new Handler();
    /**
     * Starting color for the icons and texts. applyIconColor overwrites it with an explicit color,
     * or with the toolbar theme's text color when passed -1.
     */
    private int     iconColor               = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * May be the very instance held by AudioService: onServiceConnected adopts the service's
     * playlist when isSamePlaylist matches, so getCurrentIndex then reflects the service's current
     * track.
     */
    private Playlist playlist;

    // UI references.
    private MenuItem       gotoCurrentTrackItem;     // Goto Current Track menu item.
    /**
     * The four menu item references are captured in onCreateOptionsMenu. They stay null until the
     * options menu is built, so updateGotoItem, updateDownloadMenuItems and onPrepareOptionsMenu
     * all check them before use.
     */
    private MenuItem       downloadItem;             // Download menu item.
    private MenuItem       cancelDownloadItem;       // Cancel Download menu item.
    private MenuItem       deleteItem;               // Delete menu item.
    /**
     * statusText and seekBar are looked up lazily. onStop sets them back to null, and the next
     * lookup fetches them again from the current view tree.
     */
    private TextView       statusText;               // Status text.
    private ProgressBar    downloadProgress;         // Download progress bar.
    private ImageButton    playButton;               // Play button.
    private ImageButton    pauseButton;              // Pause button.
    private SeekBar        seekBar;                  // Seek bar.
    /**
     * Current playback time label. setCurrentTime looks it up lazily, and blinkTimer toggles its
     * visibility while playback is paused.
     */
    private TextView       currentTimeView;
    private TextView       totalTimeView;            // Total time.
    private View           buttonsView;              // Play/pause buttons view. Used for context menu.

    /**
     * audioServiceBound becomes true only after onServiceConnected gets a non-null service.
     * audioBindRequested stops onStart from calling bindService a second time while a bind is
     * already pending. onStop resets both when it unbinds.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    // Service connections.
    private AudioService         audioService;
    /**
     * The same pair of flags for AudioCacheService. Unlike the audio service, cacheBound is set to
     * true even when the binder yields a null service reference.
     */
    private boolean              cacheBound;
    private boolean              cacheBindRequested;
    private AudioCacheService    audioCacheService;

    // Service receivers.
    private FileDownloaderReceiver   fileDownloaderReceiver;
    private AudioServiceReceiver     audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Flipped on each tick of the blink runnable. The label is made visible on one tick and
     * invisible on the next.
     */
    private boolean    blinkVisible;

    /**
     * Toolbar background color from onToolbarSwatchReady, copied onto the controls and the episode
     * header. It stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Click listeners.
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Starts playback with the mode from preferences, then logs a Play analytics event for
         * this podcast.
         */
        @Override public final void onClick(View v)
        {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11053");
        }
    }

    /**
     * A single instance of each click listener is kept, so updatePlayPauseButtons can switch
     * buttonsView between them as the playing state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // pausePlayback does nothing unless the service is currently on this screen's playlist
            // and track.
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Updates the seek bar current position.
    private Runnable progressUpdater = new Runnable()
                    {
                        // Polls the service once per second and copies its position into the seek
                        // bar and the time label. The loop is restarted by setupSeekBar whenever
                        // playback is found to be playing.
                        @Override
                        public final void run()
                        {
                            // Returns without rescheduling when the seek bar or service is gone,
                            // or when the service is neither playing nor paused. This is how the
                            // polling loop ends after a stop or an unbind.
                            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                                return;

                            // Only the service's position for this exact track may move this seek
                            // bar. If another track of the same playlist is playing, the position
                            // is skipped, but the loop still reschedules itself.
                            boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.trackIndex == trackIndex);

                            if (isActivePlaylist)
                            {
                                int position = audioService.getPosition();

                                // A position of 0 or below shows 0:00. For example, 65000 ms is
                                // formatted by TimeFormatter.formatMillis, while -1 becomes 0:00.
                                if (position > 0)
                                {
                                    seekBar.setProgress(position);
                                    setCurrentTime(TimeFormatter.formatMillis(position));
                                }
                                else
                                {
                                    seekBar.setProgress(0);
                                    setCurrentTime("0:00");
                                }
                            }

                            // Rescheduled only while playing. In the paused state one update is
                            // applied and the loop stops, so no callbacks pile up during a long
                            // pause.
                            if (audioService.isPlaying())
                            {
                                // Check again after 1 second.
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    };

    /**
     * Each run flips currentTimeView between visible and invisible, so the current time flashes.
     * stopBlink starts the timer (used for Paused), and startBlink stops it and forces the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Skipped while currentTimeView has not yet been looked up, so no flashing is seen
                // before setCurrentTime first runs.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Service connection events.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // If serviceRef.get() yields null the connection is ignored, audioServiceBound stays
            // false, and the UI keeps its current state.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            if (audioService == null)
                return;

            // Set before setupSeekBar, so startAudioService from now on treats the service as
            // bound and only refreshes the seek bar.
            audioServiceBound = true;

            // Initialize the now playing item.
            setupSeekBar();

            // With a playlist of its own, the activity either hands it to an idle service or
            // adopts the service's copy when both describe the same playlist. A different playlist
            // that is preparing, playing or paused is left untouched.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // We're not playing anything. Set the playlist.

                    audioService.setPlaylist(playlist);
                    // The service receives this playlist together with player type 2, the same
                    // value that the play intents and the STATE_CHANGED filter use.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The audio service is already playing our playlist. Use its track list.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // The audio service holds another playlist that is not active. Change it to our playlist.

                    audioService.setPlaylist(playlist);
                    // Reached only when the service's own playlist is not preparing, playing or
                    // paused, so playback of another playlist is never replaced here.
                    audioService.playerType = 2;
                }

                // Make sure the Play menu options are updated.
                supportInvalidateOptionsMenu();

                // If we are currently playing this track, then restore the blink state.

                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // Restores the flashing time when the service is paused on the item this track
                    // shows. stopBlink is the call that starts blinkTimer.
                    if (audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        // Get the AudioItem for the track and check if that item is
                        // being played.
                        AudioItem audioItem = playlist.getCurrentItem();

                        // Returns early, but supportInvalidateOptionsMenu has already been
                        // requested above.
                        if (audioItem == null)
                            return;

                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (audioItem.isSameAs(nowPlaying))
                        {
                            // It's the current item in AudioService.
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // Without a playlist, the activity may take over the service's playlist, for
                // example when it is reopened from playback that is already running.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2)
                {
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // for player type 2. The class name must equal className or contain
                    // classNameFragment.
                    String activityName = Podcast11053_Episode.this.getClass().getName();

                    // Example: if this class's name equals className, or contains
                    // classNameFragment, the service's playlist is adopted and its current index
                    // is shown.
                    if (activityName.equals(servicePlaylist.className) || activityName.contains(
                            servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Leaves audioBindRequested as it is. Only onStop resets the bind flags.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // cacheBound becomes true even if the service reference is null. Everything else below
            // waits for a non-null audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Selects the shared cache file, then merges in this podcast's own cache file.
                // onStart repeats the same pair when the service is already bound, and the LOADED
                // branch reacts to either of these two names.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11053_cache.dat");

                if (playlist != null)
                {
                    // Restore track status.

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Status and saved position are only restored once the cache service is
                        // available, because both are read from it.
                        updateStatus(audioItem.uri);

                        // The saved position is restored only when the service is not on this
                        // track. Otherwise setupSeekBar and progressUpdater already show the live
                        // position.
                        boolean isCurrentTrackPlaying = (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));

                        if (!isCurrentTrackPlaying)
                        {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    // The Download, Cancel and Delete items depend on the cache state, which
                    // becomes known only at this point.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Clearing the reference makes every cache-dependent method fall back to its not-bound
            // behaviour until the next bind.
            audioCacheService = null;
        }
    };

    // Event receiver for messages from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from AudioService, as
         * registered in onStart. NOW_PLAYING_TEXT_CHANGED is received too, but its branch does
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handled fully only when the broadcast is for player type 2 and for this screen's
            // displayed track. Otherwise the controls are reset to an idle look.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                // The current playback state of AudioService has changed.
                // For example, it's playing now or stopped.

                String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                // Defaults to 0 when the extra is missing, which fails the player-type-2 check and
                // sends the event to the reset branch.
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                AudioItem nowPlaying = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // Only handle events for this player type and the current track.
                if (playerType == 2 &&
                        playlist != null && nowPlaying != null &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        nowPlaying.isSameAs(playlist.getCurrentItem()))
                {
                    // It's for us.
                    boolean isPlaying = (AudioService.PlaybackState.valueOf(
                            stateString) == AudioService.PlaybackState.Playing);

                    // PlaybackState.valueOf throws if the state extra is missing or is not a
                    // constant name, so the service must always send a valid state name.
                    updatePlayPauseButtons(isPlaying);

                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Playing: setupSeekBar reads the service's duration and position and
                        // starts the one-second polling. startBlink makes the time steady.
                        case Playing:
                        {
                            // Initialize the seek bar.
                            setupSeekBar();

                            startBlink();

                            // The cache state wins when known. For example, DOWNLOADED is shown as
                            // is, while NONE or an unbound cache falls back to PLAYING.
                            CacheItem.CacheState cacheState = resolveCacheState(
                                    getCurrentFile(), CacheItem.CacheState.PLAYING);

                            setStatusText(cacheState);

                            break;
                        }

                        // Stopped: the bar returns to 0 and 0:00 before the status is chosen, with
                        // STOPPED as the fallback, which setStatusText renders as empty text.
                        case Stopped:
                        {
                            resetProgress();
                            startBlink();

                            CacheItem.CacheState cacheState = resolveCacheState(
                                    getCurrentFile(), CacheItem.CacheState.STOPPED);

                            setStatusText(cacheState);

                            break;
                        }

                        // Paused: the time starts flashing, and the status shows PAUSED regardless
                        // of the cache state.
                        case Paused:
                        {
                            stopBlink();

                            setStatusText(CacheItem.CacheState.PAUSED);

                            break;
                        }

                        // Preparing: the time is made steady, and the status text changes only for
                        // downloadable items that are not yet cached.
                        case Preparing:
                        {
                            startBlink();

                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(trackIndex);

                                if (audioItem != null)
                                {
                                    // Only show "Buffering" for items that are not cached.

                                    if (audioItem.isDownloadable() &&
                                            (audioCacheService == null ||
                                                    !audioCacheService.isCached(audioItem.uri)))
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }

                            break;
                        }
                    }

                    // Only a transition to Playing can change whether the Goto Current Track item
                    // should be visible.
                    if (AudioService.PlaybackState.valueOf(stateString) ==
                            AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // The event concerns another track or player type, so this screen shows Play,
                    // zero progress and a steady time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // AudioService calls this to notify us of a change in the media position.

                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                // Position updates are matched by file URI, not by track index, so an empty or
                // different URI is ignored.
                if (isCurrentFile(fileName))
                {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    // getSeekBar may look the view up again after onStop cleared it, so the seek
                    // bar field is refreshed before use.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Saving every reported position lets restoreProgress and the next
                    // startPlayback resume from the last point heard.
                    if (audioCacheService != null)
                    {
                        // Store the current file progress.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // AudioService calls this to notify us of a change in the current track.

                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only while this screen shows the service's
                // own playlist. Indices for which getItem returns null are ignored inside
                // showTrack.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                {
                    showTrack(newTrackIndex);
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // Shown only while the service is bound. The broadcast is not checked against the
                // displayed track.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Event receiver for messages from FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles PROGRESS, CANCELLED and ERROR from the file downloader. Each branch acts only
         * when FROM_URI equals the displayed track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // The download is in progress. Update the status text with the current bytes.

                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // getCurrentFile returns an empty string when no track is shown, and the length
                // check keeps an empty URI from ever matching.
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile()))
                {
                    long downloadBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows "x of y" and a progress bar. With a
                    // total of 0, only the downloaded amount is shown and the bar is left as it
                    // is.
                    if (totalBytes > 0)
                    {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);

                        setStatusMessage(TimeFormatter.formatByteProgress(context,
                                        downloadBytes, totalBytes, format));

                        // Show a progress bar.
                        int currentProgress = TimeFormatter.toKilobytes(downloadBytes);
                        // Both byte counts go through the same TimeFormatter.toKilobytes
                        // conversion, so the bar's max and progress are in the same unit.
                        int maxProgress = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            // The bar hides itself once progress reaches max. For example,
                            // converted values of 2048 of 4096 keep it visible, and 4096 of 4096
                            // hides it.
                            downloadProgress.setVisibility((currentProgress < maxProgress) ?
                                    View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // Size unknown: only the bytes received so far are formatted into the
                        // message.
                        String format = context.getString(R.string.downloading_x_bytesize);

                        setStatusMessage(TimeFormatter.formatByteProgress(context, downloadBytes, format));
                    }

                    // A running download can change which of Download and Cancel Download is
                    // visible.
                    updateDownloadMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile()))
                {
                    // The status shows CANCELLED and the progress bar is hidden in the same step,
                    // so no stale percentage stays on screen.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile()))
                {
                    // A non-empty message from the downloader is shown inside
                    // R.string.error_message. Otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra(
                            "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    // After an error the bar is hidden and the menu items are recomputed, so
                    // Download can be offered again.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Event receiver for messages from AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache-service events, each matched against the displayed track's URI, except
         * LOADED, which is matched against the two cache file names.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The STATUS extra must be a CacheState constant name, because valueOf throws on any
            // other string. A null status is skipped.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A cached file status has changed.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile())))
                {
                    String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");

                    if (statusString != null)
                    {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);

                        setStatusText(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A file has started downloading.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // Only the menu items change when a download starts. The status text follows from
                // the later broadcasts.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    updateDownloadMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                // A file has finished downloading.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // The download finished: the progress bar is hidden, the menus are refreshed and
                // DOWNLOADED is shown, then the DOWNLOADED state is written back to the cache
                // service.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    // Set status.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // At this point we know the download succeeded.

                    if (fromUri != null && audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            // -1 marks "service not bound or not on this track". In that case only
                            // the DOWNLOADED status is stored and the saved position stays as it was.
                            int seekPosition = -1;

                            // The live position is taken only when the service is playing this
                            // exact track, so another track's position is never stored for this
                            // file.
                            if (isPlayingThisTrack())
                            {
                                // This is the service's position for this track.
                                seekPosition = audioService.getPosition();
                            }

                            // Example: if the service is at 42000 ms on this track, both 42000 and
                            // DOWNLOADED are stored. If it is unbound or on another track, only
                            // the status is stored.
                            if (seekPosition != -1)
                            {
                                // Update both the progress and the status.

                                audioCacheService.setProgressAndStatus(fromUri,
                                        seekPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                // Update only the status.
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // The file we are trying to download is already in cache.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // Handled like DOWNLOADED, because the requested file is already cached.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    // Set status.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            int seekPosition = -1;

                            // Here the position is taken whenever the service is bound, without
                            // checking which track it is on.
                            if (audioService != null)
                            {
                                seekPosition = audioService.getPosition();
                            }

                            if (seekPosition != -1)
                            {
                                // Update both the progress and the status.

                                audioCacheService.setProgressAndStatus(fromUri,
                                        seekPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                // Update only the status.
                                audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // A downloaded file has been deleted.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // Shows a deleted message, schedules a revert of the status text 4.5 seconds
                // later, and shows a toast.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore the status after 4.5 seconds.

                    if (handler != null)
                    {
                        // Priority: PLAYING if the service is playing, PAUSED if it is paused,
                        // otherwise the cache status for the displayed file. If both services are
                        // unbound, only the menu items are refreshed.
                        Runnable revertStatus = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                // Switch back to the current status.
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
                                    else if (audioCacheService != null)
                                    {
                                        // Get the status message from AudioCacheService.
                                        CacheItem.CacheState cacheState =
                                                audioCacheService.getStatus(getCurrentFile());
                                        setStatusText(cacheState);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    // Get the status message from AudioCacheService.
                                    CacheItem.CacheState cacheState =
                                            audioCacheService.getStatus(getCurrentFile());
                                    setStatusText(cacheState);
                                }

                                updateDownloadMenuItems();
                            }
                        };

                        // The delay is fixed at 4500 ms. A second delete within that time
                        // schedules a second revert.
                        handler.postDelayed(revertStatus, 4500);
                    }

                    // The toast is shown at once, independent of the delayed status revert.
                    Toast.makeText(Podcast11053_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // The cancellation of a file has been processed.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // The status shows CANCELLED and the menus are refreshed, so Download can
                // reappear.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // An error occurred for a file.

                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                // Same message rule as the downloader error: a non-empty message is shown,
                // otherwise the generic ERROR label. The progress bar is not touched here.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra(
                            "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                // Refreshes the menu items when either cache file selected in onServiceConnected
                // reports that it has loaded, because cached states may have changed.
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11053_cache.dat")))
                {
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Displays a single track.
    private void showTrack(int selectedTrackIndex)
    {
        // Fills the header, date, description and status for one track, sets up the seek bar from
        // the item's duration and saved position, then syncs menus and controls with the service.
        // It returns without changes when there is no playlist or no item at the index.
        if (playlist == null)
            return;

        // An index for which getItem returns null leaves trackIndex and every view unchanged.
        AudioItem audioItem = playlist.getItem(selectedTrackIndex);

        if (audioItem == null)
            return;

        // trackIndex is assigned before any view is filled, because getCurrentFile and the menu
        // updates below read it.
        trackIndex = selectedTrackIndex;

        // Episode

        String title = audioItem.title;
        String description = audioItem.description;

        String dateString = "";

        // The date is shown relative to now with minute resolution and abbreviated units. A string
        // DateParser cannot parse is shown verbatim, and an empty or null date hides the date
        // line.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            Date date = DateParser.parse(audioItem.date);
            Date nowDate = new Date();

            if (date != null)
            {
                // Turn the date into relative time, i.e. "3 days ago".
                CharSequence dateChars = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                dateString = dateChars.toString();
            }
            else
            {
                // Not a valid date format. Use the date string as is.
                dateString = audioItem.date;
            }
        }

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(title);
        }

        TextView trackText = findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null)
        {
            // Display numbers are 1-based. For example, trackIndex 0 in a 12-item playlist passes
            // 1 and 12 to R.string.x_of_y.
            String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null)
            {
                trackText.setText(trackNumberText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);

        // dateString is never null here. An empty value hides the date view instead of showing a
        // blank line.
        if (dateString != null && dateString.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
            {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            // A null description shows R.string.no_description, while an empty string is shown as
            // it is.
            if (description == null)
            {
                description = getString(R.string.no_description);
            }

            descriptionText.setText(description);
        }

        // Artist
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        // With artistInfo set to an empty string, the check below takes the else branch, and the
        // artist heading, divider line and text are hidden.
        String artistInfo = "";

        if (artistInfo.length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null)
            {
                artistText.setText(artistInfo);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }

        // Shows the cache status of the new item, or does nothing while the cache service is
        // unbound.
        updateStatus(audioItem.uri);

        // The progress bar stays visible only when the new item is still downloading, so further
        // PROGRESS broadcasts keep updating it.
        if (getCacheState(audioItem.uri) !=
                CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Add the total time to seek bar.

        if (audioItem.duration > 0)
        {
            // The item's duration is in seconds and the bar works in milliseconds. For example,
            // 125 s gives a max of 125000, with total time formatSeconds(125).
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

            // Update the track duration in the seek bar.

            if (getSeekBar() != null)
            {
                seekBar.setMax(audioItem.duration * 1000); // Seconds
            }
        }

        // The saved position is applied after the new duration sets the bar's max. ProgressBar
        // clamps progress to the max it has at that moment.
        restoreProgress(audioItem.uri);

        // The Goto and Download items depend on the new trackIndex, so they are recomputed after
        // it changes.
        updateGotoItem();
        updateDownloadMenuItems();

        // Update the UI depending on the audioService state.
        updatePlaybackUi();

        // Logs a Show Track event whose category includes the activity name looked up with
        // themeColor, and whose label is the track title.
        getActivityTitleForAnalytics();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeColor) + ")",
                "Show Track", title);
    }

    // Shows the 'Current Track' option?
    private boolean isPlaylistActive()
    {
        // True whenever the service holds this playlist, whichever of its tracks is current. Stop
        // and Rewind rely on this looser check.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Is the requested audio file being downloaded?
    private boolean isDownloading(String fromUri)
    {
        // False while the cache service is unbound. QUEUED does not count as downloading here.
        if (audioCacheService == null)
            return false;
        else
            return (audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
    }

    // Is the displayed track the current track of the playlist?
    private boolean isCurrentTrack()
    {
        // Compares against the playlist's current index, which matches the service's current track
        // when the playlist was adopted from the service.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    // Is the Download option applicable for the requested audio file?
    private boolean canDownload(String fromUri)
    {
        // Download is allowed for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING. For example, NONE, CANCELLED or ERROR return true, and an unbound cache returns
        // false.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);

        return ((cacheState != CacheItem.CacheState.QUEUED) &&
                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                (cacheState != CacheItem.CacheState.PLAYING));
    }

    // Is the requested audio file queued or being downloaded?
    private boolean isQueuedOrDownloading(String fromUri)
    {
        // Cancel Download in the options menu and the context menu uses this check.
        // updateDownloadMenuItems uses the narrower isDownloading.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);

        return ((cacheState == CacheItem.CacheState.QUEUED) ||
                (cacheState == CacheItem.CacheState.DOWNLOADING));
    }
    
    // Is the current track being played?
    private boolean isPlayingThisTrack()
    {
        // Strictest check: same playlist and the service's track index equals the displayed one.
        // It is false whenever the service is unbound.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    // Checks if the current file is the reference passed to the method.
    private boolean isCurrentFile(String fileName)
    {
        // Because getCurrentFile returns an empty string when nothing is shown, and empty names
        // are rejected first, an empty file name never counts as current.
        return (fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFile()));
    }

    // Returns the CacheState of the file.
    private CacheItem.CacheState getCacheState(String fileName)
    {
        // NONE stands for an unbound cache, so callers treat an unbound cache like an unknown
        // file.
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fileName);
        }
        else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    // Tries to pause audio playback.
    private void pausePlayback()
    {
        // Only the service's current track on this playlist can be paused from here. Otherwise the
        // call does nothing.
        if (audioService == null || playlist == null)
            return;

        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);

        if (isActivePlaylist)
        {
            if (audioCacheService != null)
            {
                // The cache records PAUSED before the pause intent is sent, so the stored status
                // matches before the service's state broadcast arrives.
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            // Ask AudioService to pause the current item.

            Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            // The pause request goes through startService with the PAUSE action, not through a
            // direct call on the bound service.
            startService(audioServiceIntent);
        }
    }

    // Updates the seek bar.
    private SeekBar getSeekBar()
    {
        // The view is looked up again after onStop set the field to null.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    // Returns the current position of seek bar.
    private int getSeekPosition()
    {
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    // Adds a context menu item if it isn't there yet.
    static private void addMenuItem(ContextMenu contextMenu, int menuId, int resourceStringId)
    {
        // Looks up by id first, so a second call for the same id leaves a single entry.
        MenuItem menuItem = contextMenu.findItem(menuId);
        if (menuItem == null)
        {
            contextMenu.add(0, menuId, 0, resourceStringId);
        }
    }

    // Tries to resume playback or starts a new Play intent depending on the playability of the audio item.
    private void startPlayback(PlayerType playerType)
    {
        // Create a new Play intent and pass the current seek position.

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Picks one of four ways to play the displayed track: play a local or asset item directly,
        // play a cached file, stream an uncached file, or start a download. Each play path passes
        // the seek bar position as SEEK_TO and also stores it in the cache.
        int seekPosition;

        // The service gets this playlist before the intent is sent, so the TRACK_INDEX extra
        // refers to this playlist's items.
        if (audioService != null)
        {
            // Make AudioService aware of the changes to the playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        // Items that are neither local nor asset, and that are a live stream or not downloadable,
        // match neither branch below, and the call does nothing for them.
        if (audioItem == null)
            return;

        // Check whether the file needs to be downloaded.
        if (audioItem.isLocal() || audioItem.isAsset())
        {
            // These items are played directly without caching.

            Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);

            // Extras used by every PLAY intent: the track index, player type 2, and the start
            // position in milliseconds taken from the seek bar.
            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            // The user's seek bar position decides where playback starts. For example, a bar at
            // 30000 resumes at 30 s, and a bar that cannot be found starts at 0.
            seekPosition = getSeekPosition();
            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);

            if (audioCacheService != null)
            {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }

            // PLAYING is shown at once, before the service's state broadcast arrives.
            setStatusText(CacheItem.CacheState.PLAYING);

            // Start and bind the audio service.
            startAudioService(audioServiceIntent);
        }

        else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
        {
            if (audioCacheService != null)
            {
                // A cached file is played through the same PLAY action. The status shows STREAMING
                // only if the service is already streaming this same file.
                if (audioCacheService.isCached(audioItem.uri))
                {
                    // The item is cached. Play the file from the cache.

                    // Create an intent and pass it to the service.

                    Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                    seekPosition = getSeekPosition();
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);

                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;

                    // getCurrentItem is dereferenced directly here, so the service must hold a
                    // current item whenever it is bound and this branch runs.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming())
                    {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }

                    setStatusText(cacheState);

                    // Start and bind the audio service.
                    startAudioService(audioServiceIntent);
                }
                else if (playerType == PlayerType.STREAM)
                {
                    // Create an intent and pass it to the service.

                    Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    // Streaming mode plays the file without downloading it first.
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                    seekPosition = getSeekPosition();
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);

                    CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;

                    // If the service is already playing this file locally, the status says PLAYING
                    // instead of STREAMING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isLocalPlayback())
                    {
                        cacheState = CacheItem.CacheState.PLAYING;
                    }

                    setStatusText(cacheState);

                    // Start and bind the audio service.
                    startAudioService(audioServiceIntent);
                }
                else if (canDownload(audioItem.uri))
                {
                    // Not cached yet. Download it for future use.

                    String fileName = audioItem.uri;

                    // Download mode: nothing is played here. The chosen position is saved and
                    // downloadFile starts the download, and the download and cache broadcasts
                    // drive the UI.
                    if (fileName != null && fileName.length() > 0)
                    {
                        // Checked before each download. Without storage, only a toast is shown and
                        // the cache is left unchanged.
                        if (StorageUtils.isStorageAvailable())
                        {
                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());

                            // Start by downloading. The FileDownloader listeners will handle the UI.
                            if (!audioCacheService.downloadFile(fileName, true))
                            {
                                // downloadFile returns false when it could not start. The user
                                // sees a toast and the status text is not changed.
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            {
                // Unable to access the AudioCacheService.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Updates the status text with the given cacheState.
    private void setStatusText(CacheItem.CacheState cacheState)
    {
        // STOPPED and READY clear the text, and every other state shows its label from getLabel.
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Stops blinkTimer and leaves the current time visible. If currentTimeView has not been found
     * yet, nothing happens and the timer keeps its state.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts blinkTimer, which makes the current time flash. It is used for the Paused state.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // Hides the download progress bar.
    private void hideDownloadProgress()
    {
        // Looked up lazily, because the bar may not have been found by a PROGRESS broadcast yet.
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Restores the saved progress for the given fileName.
    private void restoreProgress(String fileName)
    {
        // Applies the position saved in the cache for this file. A saved value of 0 or less leaves
        // the seek bar and time label unchanged.
        if (audioCacheService == null)
            return;

        // Restore the current position for the track.

        int progress = audioCacheService.getProgress(fileName);

        if (progress > 0)
        {
            if (getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    // Shows or hides the 'Goto Current Track' option.
    private void updateGotoItem()
    {
        // Visible only when the service holds this playlist, a track is displayed, and that track
        // is not the playlist's current one. The menu is invalidated only when visibility actually
        // changes.
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack());

            if (gotoCurrentTrackItem.isVisible() != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up lazily. A missing view makes the call do nothing.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }
    
    /**
     * Looked up lazily. The blink runnable and startBlink use the same field.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    // Updates the status of the menu items depending on the state of the file.
    private void updateDownloadMenuItems()
    {
        // Computes the Download, Cancel and Delete visibility and invalidates the menu only if at
        // least one item changed. For example, going from downloading to cached hides Cancel,
        // shows Delete, and triggers one invalidation.
        boolean needInvalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFile();

            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                // Downloadable means the item supports download and is not cached yet. Both
                // Download and Cancel need it.
                downloadable = audioItem.isDownloadable() &&
                        !audioCacheService.isCached(fileName);
            }

            // Download menu item
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                // Download shows only when the file is downloadable and canDownload allows it. A
                // QUEUED file hides it.
                boolean needVisible = downloadable && canDownload(fileName);

                if (isVisible != needVisible)
                {
                    downloadItem.setVisible(needVisible);
                    needInvalidate = true;
                }
            }

            // Cancel Download menu item
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // This method shows Cancel only while DOWNLOADING. onPrepareOptionsMenu also shows
                // it for QUEUED.
                boolean needVisible = downloadable && isDownloading(fileName);

                if (isVisible != needVisible)
                {
                    cancelDownloadItem.setVisible(needVisible);
                    needInvalidate = true;
                }
            }

            // Delete menu item
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                // Delete needs a downloadable item that is already cached.
                boolean needVisible = audioItem != null && audioItem.isDownloadable() &&
                        audioCacheService.isCached(getCurrentFile());

                if (isVisible != needVisible)
                {
                    deleteItem.setVisible(needVisible);
                    needInvalidate = true;
                }
            }
        }
        else
        {
            // Not bound yet. Hide everything.

            if (downloadItem != null && downloadItem.isVisible())
            {
                // While the cache service is unbound or there is no playlist, all three items are
                // hidden.
                downloadItem.setVisible(false);
                needInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        // One invalidation covers all changes made in this call.
        if (needInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Brings the controls in line with the service's current state by reading it directly instead
     * of from a broadcast. The branches mirror the STATE_CHANGED handling.
     */
    private void updatePlaybackUi()
    {
        // Update the UI depending on the audioService state.
        if (audioService != null)
        {
            // The buttons follow audioService.isPlaying(), whichever track the service is on.
            boolean isPlaying = audioService.isPlaying();

            // Update play/pause buttons.
            updatePlayPauseButtons(isPlaying);

            // Check the audioService state.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Playing)
            {
                // Initialize the seek bar.

                setupSeekBar();

                startBlink();

                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.PLAYING);

                setStatusText(cacheState);
            }

            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlink();

                setStatusText(CacheItem.CacheState.PAUSED);
            }

            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();

                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(),
                        CacheItem.CacheState.STOPPED);

                setStatusText(cacheState);
            }

            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Only show "Buffering" for items that are not cached.
                        if (audioItem.isDownloadable() && (audioCacheService == null ||
                                !audioCacheService.isCached(audioItem.uri)))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state when it is known, otherwise the fallback. For example, DOWNLOADED
     * is returned as is, and NONE or an unbound cache yields defaultValue.
     */
    private CacheItem.CacheState resolveCacheState(String fileName,
                                            CacheItem.CacheState defaultValue)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
        {
            cacheState = audioCacheService.getStatus(fileName);
        }

        if (cacheState == CacheItem.CacheState.NONE)
            cacheState = defaultValue;

        return cacheState;
    }

    // Returns the file name of the current media item.
    private String getCurrentFile()
    {
        // Returns the displayed item's URI, or an empty string when there is no playlist or item.
        // Callers compare URIs against this value.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                return audioItem.uri;
            }
        }

        return "";
    }

    // Updates the status text with the cached state of the file.
    private void updateStatus(String fileName)
    {
        // Does nothing while the cache service is unbound, so the status text keeps its previous
        // content.
        if (audioCacheService != null)
        {
            // Get the status message from AudioCacheService.
            CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
            setStatusText(cacheState);
        }
    }

    // Updates the status text with the given message.
    private void setStatusMessage(String message)
    {
        // Shows free text such as buffering, error or deleted messages. It bypasses the state
        // labels used by setStatusText.
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    // Resets the seek bar thumb position.
    private void resetProgress()
    {
        // Reset the progress indicators.

        if (getSeekBar() != null)
        {
            // The time label is reset even when the seek bar cannot be found.
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Initializes the seek bar with the current playback position and duration.
    private void setupSeekBar()
    {
        // Always looks the view up again instead of using getSeekBar. A missing view or an unbound
        // service ends the call before any listener is attached.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
            return;

        boolean isActivePlaylist = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex));

        // When the service is prepared on this track, the bar uses the service's duration and
        // position in milliseconds and replaces the max set from the item's duration in showTrack.
        if (audioService.isPrepared() && isActivePlaylist)
        {
            seekBar.setMax(audioService.getDuration());

            // Initialize the seek bar position.

            int position = audioService.getPosition();

            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of 0 or less shows 0:00 as the total time.
            int duration = audioService.getDuration();
            String durationString = "0:00";

            if (duration > 0)
            {
                durationString = TimeFormatter.formatMillis(duration);
            }

            setTotalTime(durationString);

            // Starts the once-per-second polling. progressUpdater keeps rescheduling itself while
            // the service keeps playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Otherwise the position comes from the cache. For example, a saved 90000 shows
            // 1:30-style text via formatMillis, and no saved position shows 0:00.
            AudioItem audioItem = null;

            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioCacheService != null && audioItem != null)
            {
                // Initialize the playback position as received from the audio cache.

                int position = audioCacheService.getProgress(audioItem.uri);

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // With no cache or no item, only the bar is zeroed and the time label is left as
                // it was.
                seekBar.setProgress(0);
            }
        }

        // Add the listener for the SeekBar.

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags are handled, and only while the service is bound. Programmatic
                // setProgress calls from the polling loop do not come back here as seeks.
                if (fromUser && (audioService != null))
                {
                    // The service seeks only if it is on this track. Otherwise just the label and
                    // the cache change, and the next play starts from the dragged position.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex))
                    {
                        // Only update AudioService if the current track is being played.

                        audioService.seekTo(progress);
                    }

                    // Update the UI.
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    // The dragged position is stored even when this track is not playing, so
                    // restoreProgress and startPlayback use it later.
                    if (audioCacheService != null)
                    {
                        // Update the current progress for the file.
                        audioCacheService.setProgress(getCurrentFile(), progress);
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

        // Update the UI to reflect the current audioService state.
        updatePlayPauseButtons(audioService.isPlaying() && isActivePlaylist);
    }

    // Updates the content views for the current audioService state.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows exactly one of Play and Pause, and points buttonsView's click at the matching
        // action, so tapping the area pauses while playing and plays otherwise.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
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
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void applyIconColor(int color)
    {
        // -1 asks for the toolbar theme's text color. If the theme attribute cannot be resolved,
        // iconColor keeps its previous value.
        if (color == -1)
        {
            // No color specified. We'll use the default theme attribute.

            int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (colorAttr != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, colorAttr);
                iconColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            iconColor = color;
        }

        // The same color tints the play and pause icons with SRC_IN and colors the current time,
        // status, total time, track number and date texts.
        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null)
        {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }

        text = findViewById(R.id.status_text);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }

        text = findViewById(R.id.track_text);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }

        text = findViewById(R.id.date_text);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }
    }

    /**
     * Starts the service with the given intent, then binds if not bound yet. A started service
     * keeps running after onStop unbinds, so playback continues off screen.
     */
    private void startAudioService(Intent audioServiceIntent)
    {
        // Start the service before we can bind to it.
        startService(audioServiceIntent);

        // When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
        // directly.
        if (!audioServiceBound)
        {
            // Bind to the service. Connection events will handle the UI.
            audioBindRequested = true;
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // We are already bound. Update the UI for the service.
            setupSeekBar();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A background of -1 leaves both bars unchanged. The text color is applied in either case,
        // and applyIconColor treats -1 as use the theme.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyIconColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false for the custom window color option of the base activity.
        return false;
    }

    // Sets the custom content view.
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    // Returns whether the toolbar is enabled for the menu.
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Marks this activity as a detail activity.
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // Returns the parent class names.
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent class names come from the R.array.activity_000_classes string array.
        return res.getStringArray(R.array.activity_000_classes);
    }

    // Returns the tracking title for analytics.
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Called in several places only to fetch the title, and its result is not used there.
        return getString(R.string.Podcast11053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed analytics type, the same string used as the category in the Play events.
        return "Podcast Episode";
    }

    // -----------------------------------------------------------------------------------------
    // Activity Lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and listeners, resolves themeColor, and records a saved track
        // index. The playlist itself is fetched in onStart, which then shows the track.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11053_activity_title);

        // Inflate the content view.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
        // id given by its own layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing Play, Pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance, because the -1 check prevents a second lookup.
        if (themeColor == -1)
        {
            themeColor = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11053");
        }

        // The saved index is kept in trackIndex. onStart calls showTrack(trackIndex) once it has
        // fetched the playlist, so the restored track is displayed there.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(KEY_TRACK);

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Uses the TRACK_INDEX extra of the launching intent, with -1 when it is absent.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast11053_PlaylistManager.getCurrentPlaylist();

                showTrack(currentTrackIndex);
            }
        }

        // Loads the banner into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the default seek bar and button colors.
        applyIconColor(-1);
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    // Shows the playlist and track passed in the new intent.
    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls, such as in onStart, see the new TRACK_INDEX. The
        // playlist is replaced only when the manager returns one.
        if (intent != null)
        {
            setIntent(intent);

            // Try to set the playlist first.
            Playlist playlist = Podcast11053_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
                this.playlist = playlist;
            }

            int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (currentTrackIndex != -1)
            {
                // A missing TRACK_INDEX keeps the current track on screen.
                showTrack(currentTrackIndex);
            }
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

    // Save the activity instance state.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the displayed track index is saved. The playlist is fetched again from the manager
        // in onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save the displayed track.
        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }

    // Activity start.
    @Override
    public void onStart()
    {
        // Fetches the playlist, shows a track, reads the play mode, binds both services, registers
        // the receivers and refreshes the seek bar. onStop undoes the bindings and registrations.
        super.onStart();

        if (playlist == null)
        {
            // Try to get the playlist by default.
            playlist = Podcast11053_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // An index already set, whether restored or from an earlier start, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                // Check the Intent to see if we got one from another Activity.

                Intent intent = getIntent();

                if (intent != null)
                {
                    int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a mode changed in PodcastPreferences applies when the user
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with BIND_AUTO_CREATE but does not start the service here. The service becomes
        // started only when startAudioService sends a play intent.
        if (!audioServiceBound && !audioBindRequested)
        {
            // Bind to the audio service or start it if it's not running.
            audioBindRequested = true;

            Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the two cache files are simply selected and merged again.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Launch the AudioCacheService and bind to it.
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);

            bindService(serviceIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (audioCacheService != null))
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11053_cache.dat");
        }

        // Each receiver is registered once per start, and onStop unregisters it and resets the
        // field to null so the next start registers it again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");

            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                // Register the broadcast receiver using the local broadcast manager.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                // Register the broadcast receiver using the local broadcast manager.
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                // Register the broadcast receiver using the local broadcast manager.
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Attach the seek bar to the current audioService if applicable and update the UI.
        setupSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Activity stop.
    @Override
    public void onStop()
    {
        // The cache is saved first, while audioCacheService still points at the bound service.
        // Only after that are the connections dropped.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Both flags are reset together, so the next onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;

            // Set to null so that we know if we are bound or not just by checking the audioService var.
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;

            // Set to null so that we know if we are bound or not just by checking the audioCacheService var.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these view references makes getSeekBar, setStatusText and setStatusMessage look
        // them up again after a restart.
        statusText = null;
        seekBar = null;
    }

    // Creates a context menu.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu from the cache and playback state. Without a bound cache
        // service or a playlist, only the header title is set.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Uncached downloadable items offer download, cancel, stream, pause and stop,
            // depending on their state. Other items fall to the play-oriented branch below.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFile()))
            {
                // Download and Play and plain Download appear only when canDownload allows it, so
                // they are hidden while the file is queued, downloading, downloaded or playing.
                if (downloadAllowed)
                {
                    if (canDownload(getCurrentFile()))
                    {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered for both QUEUED and DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);

                }

                boolean canStream = false;
                String fileName = getCurrentFile();

                if (audioCacheService != null)
                {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);

                    // Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
                    // For example, NONE, QUEUED or ERROR allow it.
                    canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                            (cacheState != CacheItem.CacheState.PLAYING) &&
                            (cacheState != CacheItem.CacheState.PAUSED);
                }

                if (canStream)
                {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing this exact track, and Stop accepts either
                // playing or paused.
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Cached or non-downloadable items: Play is offered unless this track is already
                // playing.
                if (audioService != null)
                {
                    if ((!isPlayingThisTrack()) || !audioService.isPlaying())
                    {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // With the service unbound, isPlayingThisTrack is false, so the OR
                    // short-circuits before audioService is used and Play is always added.
                    if ((!isPlayingThisTrack()) || !audioService.isPlaying())
                    {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind appears only when the bar shows a position above 0. The seek bar field is
            // used directly, so the option is skipped while it is null.
            if (seekBar != null)
            {
                int seekPosition = seekBar.getProgress();

                if (seekPosition > 0)
                {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached file, whether or not the item reports itself
            // downloadable.
            if (audioCacheService.isCached(getCurrentFile()))
            {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Cases that return directly skip analytics. STREAM, PLAY, and DOWNLOAD_AND_PLAY with a
        // found item break out of the switch and log a Play event below.
        Intent audioServiceIntent = null;

        switch (menuItem.getItemId())
        {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Ask AudioCacheService to download it now and start playing
                        // when it's downloaded.

                        int requestCode = RequestCodes.next();

                        // RequestCodes.next gives each play PendingIntent its own request code, so
                        // separate requests do not share one PendingIntent.
                        PendingIntent pendingIntent = Podcast11053.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // With the service bound, the request is passed directly together with
                            // the PendingIntent that starts playback when the download completes.
                            audioCacheService.downloadFile(getCurrentFile(), false,
                                    true, pendingIntent);
                        }
                        else
                        {
                            // Ask AudioCacheService to download it and start playing.

                            audioServiceIntent = new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            // Pass the intent to the service.
                            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY and the PendingIntent as extras.
                            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);

                            // Request AudioCacheService to start downloading.
                            startService(audioServiceIntent);
                        }

                        break;
                    }
                }

                // Reached when there is no playlist or no item. Nothing is requested and no
                // analytics event is logged.
                return true;

            case MENU_STREAM:
                // Streams regardless of the play mode from preferences.
                startPlayback(PlayerType.STREAM);
                break;

            case MENU_PLAY:
                startPlayback(playerType);
                break;

            case MENU_DOWNLOAD:
                if (audioCacheService != null)
                {
                    // Download only, with autoplay false.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    // Ask AudioCacheService to download it without playing.

                    audioServiceIntent = new Intent(
                            "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

                    // Start the service.
                    startService(audioServiceIntent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case MENU_PAUSE:
                // Re-checked here because the service may have moved to another track since the
                // menu was built.
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // Stop is sent whenever the service holds this playlist, even if its current track
                // is not the displayed one.
                if (isPlaylistActive())
                {
                    audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(audioServiceIntent);
                }
                return true;

            case MENU_REWIND:
                // The service seeks to 0 and the saved progress of the playlist's current item is
                // cleared. The visible bar is reset only when that current track is the displayed
                // one.
                if (isPlaylistActive())
                {
                    // Reset the seek position to 0.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // If AudioService is playing, update the UI too.

                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case MENU_DELETE:
                // Deletes directly when bound. Otherwise a DELETE intent starts the cache service
                // to do it, and the DELETED broadcast updates the UI.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    // Ask AudioCacheService to delete it.

                    audioServiceIntent = new Intent(
                            "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());

                    // Start the service.
                    startService(audioServiceIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11053");

        return true;
    }

    // Creates the menu Items
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu and keeps the four item references that the update methods change
        // later.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar with a share icon. If the layout has no share
        // item, nothing changes.
        if (showShare)
        {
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
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands over to the base activity's three-argument overload together with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Prepares the items before showing the menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown. Goto Current Track is visible when the service holds
        // this playlist and its current index is set and differs from the displayed track.
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isVisible = isPlaylistActive && (currentIndex != -1) &&
                        (currentIndex != trackIndex);

                gotoCurrentTrackItem.setVisible(isVisible);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download, Cancel and Delete require downloadAllowed, a bound cache service and a
        // playlist. Otherwise all three are hidden.
        if (downloadAllowed && audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFile();

            // Set Download/Cancel/Delete visibility
            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                downloadable = audioItem.isDownloadable() &&
                        !audioCacheService.isCached(fileName);
            }

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(fileName));

            // Here Cancel also shows for QUEUED files, unlike in updateDownloadMenuItems.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));

            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
        }
        else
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

    // Responds to a menu item selection event.
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent audioServiceIntent = null;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // This local trackIndex hides the field. showTrack then stores the playlist's
                    // current index into the field.
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }

                    else
                    {
                        // A playlist with no current track, index -1, shows a toast instead of
                        // changing the display.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    // Same download-only request as the context menu's Download item, with
                    // autoplay false.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    // Ask AudioCacheService to download it without playing.

                    audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

                    // Pass the intent to the service.
                    startService(audioServiceIntent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    // Ask AudioCacheService to delete it.

                    audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());

                    // Start the service.
                    startService(audioServiceIntent);
                }

                return true;

            case R.id.stop:
                // Same rule as the context menu's Stop: the service only has to hold this
                // playlist.
                if (isPlaylistActive())
                {
                    audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(audioServiceIntent);
                }

                return true;

            case R.id.rewind:
                // Same rule as the context menu's Rewind: the service seeks and the current item's
                // saved progress is cleared, and the visible bar is reset only if that track is
                // displayed.
                if (isPlaylistActive())
                {
                    // Reset the seek position to 0.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // If AudioService is playing, update the UI too.

                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.share:
                {
                    // Builds "title (artist, album, date) uri" from the parts that are present.
                    // For example, title Ep with artist Ann and album Live and an unparsable date
                    // gives "Ep (Ann, Live) " followed by the uri.
                    String message = "";

                    // The window title is used only when there is no playlist. With a playlist but
                    // no item, message stays empty and replaces it.
                    CharSequence title = getTitle();
                    String shareText = title.toString();

                    if (playlist != null)
                    {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String elementTitle = audioItem.title;
                            String elementArtist = audioItem.artist;
                            String elementAlbum = audioItem.album;
                            String elementDate = audioItem.date;

                            boolean hasArtist = (elementArtist != null) &&
                                    (elementArtist.length() > 0);

                            boolean hasAlbum = (elementAlbum != null) &&
                                    (elementAlbum.length() > 0);

                            boolean hasDate = (elementDate != null) &&
                                    (elementDate.length() > 0);

                            // If only a date is present and DateParser rejects it, the parentheses
                            // are still added, giving "Ep () " before the uri.
                            if (hasArtist || hasAlbum || hasDate)
                            {
                                elementTitle += " (";

                                if (hasArtist)
                                {
                                    elementTitle += elementArtist;

                                    if (hasAlbum)
                                    {
                                        elementTitle += ", " + elementAlbum;
                                    }

                                    // If date, get the date only.
                                    if (hasDate)
                                    {
                                        Date dateOnly = DateParser.parse(elementDate);
                                        if (dateOnly != null)
                                        {
                                            elementTitle += ", " + DateUtils.formatDateTime(this,
                                                    dateOnly.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                else if (hasAlbum)
                                {
                                    elementTitle += elementAlbum;

                                    // If date, get the date only.
                                    if (hasDate)
                                    {
                                        Date dateOnly = DateParser.parse(elementDate);
                                        if (dateOnly != null)
                                        {
                                            elementTitle += ", " + DateUtils.formatDateTime(this,
                                                    dateOnly.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                else if (hasDate)
                                {
                                    // If date, get the date only.
                                    Date dateOnly = DateParser.parse(elementDate);

                                    if (dateOnly != null)
                                    {
                                        elementTitle += DateUtils.formatDateTime(this, dateOnly.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                elementTitle += ")";
                            }

                            elementTitle += " ";
                            elementTitle += audioItem.uri;

                            message = elementTitle;
                        }

                        shareText = message;
                    }

                    // The text is wrapped in R.string.listening_to and sent as a plain-text
                    // ACTION_SEND, without a chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    shareText = getString(R.string.listening_to, shareText);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                }

                return true;

            case R.id.preferences:
                {
                    // Opens PodcastPreferences. onStart re-reads the play mode when the user
                    // returns.
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }

                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Closes this activity when Back is pressed.
    @Override
    public void onBackPressed()
    {
        // finish is called before the base back handling, so the activity closes even if the base
        // class would do otherwise.
        finish();
        super.onBackPressed();
    }
}
