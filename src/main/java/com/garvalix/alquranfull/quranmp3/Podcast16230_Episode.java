/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. playlist and
 * currentIndex are the shared state: loadTrack sets the index and redraws the screen, and the
 * receivers drop any event whose URI differs from getCurrentFile(). The playback position is
 * written per URI to the cache service and read back into the seek bar. Player type 2 is the value
 * this screen gives the audio service when it hands over its playlist, and the value it expects
 * back in state broadcasts.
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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast16230_Episode extends AndromoActivity {
    /**
     * Turns cache-service broadcasts into status text and menu changes for the episode on screen.
     * Most branches compare the URI extra with getCurrentFile() after rejecting null or empty
     * URIs, so no event matches before a track is loaded, when getCurrentFile() returns an empty
     * string.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // LOADED names a cache file rather than an episode, so menus refresh only for the
                // two files the cache connection selects and merges: the shared cache file and
                // this podcast's own file.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast16230_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        refreshMenuItems();
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatus(CacheState.DOWNLOADED);
                        // The playback position is stored together with the DOWNLOADED status, so
                        // a download finishing during playback does not lose the resume point. A
                        // progress of -1 means the audio service is not on this track, and then
                        // only the status is set.
                        if (cacheService != null && playlist != null) {
                            int progress = -1;
                            // isCurrentTrackPlaying only checks that the service holds this
                            // playlist at this track index, so a paused episode also has its
                            // current position saved with the new status.
                            if (isCurrentTrackPlaying()) {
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
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // The deleted text is shown at once, and the real status is put back 4500
                        // ms later, so the user has time to read the message before it is
                        // replaced.
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed task reads the fields again when it runs,
                                    // because onStop may have cleared audioService or cacheService
                                    // in the meantime; playing or paused comes from the audio
                                    // service, and any other case from the cache status.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatus(CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatus(CacheState.PAUSED);
                                        else {
                                            if(cacheService != null) {
                                                // getCurrentFile() is called when the delay ends, so
                                                // if the user has moved to another episode in those
                                                // 4.5 seconds, that episode's cache status is the
                                                // one shown.
                                                setStatus(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if(cacheService != null) {
                                            setStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears immediately, while the status line change above only
                        // lasts until the delayed task runs.
                        Toast.makeText(Podcast16230_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // Unlike the downloader's CANCELLED broadcast, this branch leaves the byte
                        // progress bar as it is and only changes the status and the menus.
                        setStatus(CacheState.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // A non-empty error message from the service is shown inside the formatted
                        // error string; a missing or empty one falls back to the plain ERROR label
                        // of the state.
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheState.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        String name = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                        if(name != null) {
                            // The STATUS extra must be the exact name of a CacheState constant;
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            // This branch reads the FILE extra rather than FROM_URI.
                            CacheState state = CacheState.valueOf(name);
                            setStatus(state);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's playback state, position and track changes into the play and
     * pause buttons, the seek bar and the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Any mismatch makes the screen show an idle player: a player type other than 2,
                // no playlist, no item in the broadcast, the playlist's current index differing
                // from the shown index, or a different item. For example, viewing episode 3 while
                // the playlist's current index is 5 resets the seek bar to 0 and shows the play
                // button.
                if (extraPlayerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != currentIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                } else {
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    // The pause button is shown only in the Playing state; Paused, Stopped and
                    // Preparing all show the play button.
                    setPlayPauseVisible(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        syncSeekBar();
                        startBlink();
                        String file = getCurrentFile();
                        // resolveState lets a known cache status win over PLAYING; if the cache
                        // reports DOWNLOADING for this file, the status line shows downloading
                        // even while audio plays, and PLAYING is shown only when the cache status
                        // is NONE.
                        setStatus(resolveState(file, CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        // Paused is the one state that stops the blinking of the current time
                        // text; Playing, Stopped and Preparing all start it.
                        stopBlink();
                        setStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String file = getCurrentFile();
                        setStatus(resolveState(file, CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        // The buffering text appears only for a remote item that the cache does
                        // not hold, or when the cache service is not bound, because a cached or
                        // local file needs no buffering.
                        startBlink();
                        if (playlist != null) {
                            audioItem = playlist.getItem(currentIndex);
                            if (audioItem != null) {
                                boolean downloadable = audioItem.isRemote();
                                if (downloadable && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The state string is parsed a second time here so that the
                    // go-to-current-track option is checked again each time playback starts.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        refreshOptionsVisibility();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text and are also stored per file in
                // the cache, which is where restoreCacheProgress and syncSeekBar read them back
                // when the episode is shown again.
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service plays this
                // screen's playlist; the extra defaults to -1 when absent.
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != currentIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // A player error is shown only while bound, since the broadcast carries no file to
                // check against the shown episode.
                if (audioService != null) {
                    setStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte-level download progress for the shown episode and hides the progress bar when a
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        long pb = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                        long tb = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                        // With a known total, both byte counts go through the same toKilobytes
                        // conversion, so the bar's max and progress share one unit and fit in an
                        // int; the bar hides once progress reaches the total, e.g. when both
                        // values equal the full size.
                        if(tb > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, pb, tb, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toKilobytes(pb);
                            int total = TimeFormatter.toKilobytes(tb);
                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // A total of 0 or less means the size is unknown, so only the bytes
                            // received so far are shown and the progress bar is left untouched.
                            setStatusText(TimeFormatter.formatByteProgress(context, pb, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        setStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Click handler for the pause button, and for the buttons area while something plays; see
     * setPlayPauseVisible.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button, and for the buttons area while idle; it plays in the play
     * mode read from preferences in onStart and logs the play for analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            String category = "Podcast Episode";
            Analytics.logEvent(category, "Play", "Podcast16230");
        }
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download and download-and-play entries of the context menu and all
     * download-related options in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Each service has a requested flag and a bound flag: requested stops onStart from binding
     * twice while a connection is pending, and bound marks a live connection; onStop clears both
     * so the next onStart binds again.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean audioBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * -1 means no episode is shown yet; getCurrentFile() then returns an empty string, which no
     * URI check matches.
     */
    private int currentIndex;
    /**
     * May be replaced by the audio service's own playlist instance when the service turns out to
     * be playing the same playlist.
     */
    private Playlist playlist;
    private boolean shareEnabled;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playMode;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean blinkOn;
    private ProgressBar downloadProgress;
    private int toolbarColor;
    private int tintColor;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; only the
     * delayed status restore after a delete uses it.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    private ServiceConnection cacheConnection;
    private ServiceConnection audioConnection;

    /**
     * -1 until onCreate looks up the index of the podcast activity; loadTrack passes it to
     * AppUtils.getActivityName for the analytics category.
     */
    int fallbackTitleRes;
    /**
     * Runs once per second while the service plays, moving the seek bar and time text; it is
     * started from syncSeekBar.
     */
    private Runnable progressUpdater;

    /**
     * Sets every field to its idle value and builds the two service connections, the blink task
     * and the progress poller, all of which close over this instance's fields.
     */
    public Podcast16230_Episode() {
        super();

        fallbackTitleRes = -1;
        audioBound = false;
        cacheBound = false;
        audioBindRequested = false;
        audioService = null;
        cacheBindRequested = false;
        cacheService = null;
        localBroadcast = null;
        audioReceiver = null;
        cacheReceiver = null;
        downloaderReceiver = null;
        gotoCurrentMenuItem = null;
        downloadMenuItem = null;
        cancelDownloadMenuItem = null;
        deleteMenuItem = null;
        playlist = null;
        currentIndex = -1;
        shareEnabled = true;
        blinkOn = false;
        downloadProgress = null;
        playMode = PlayerType.STREAM;
        handler = new Handler();
        // Kept as the tint when applyColor finds no toolbar theme attribute.
        tintColor = -536870913;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // On connect, a playlist already held here is reconciled with the service's playlist; with
        // none held here, the service's playlist is adopted if it belongs to this screen.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The binder's serviceRef may yield no service, which is why the whole setup below
                // is skipped on null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (audioService != null) {
                    Playlist activePlaylist;
                    audioBound = true;
                    syncSeekBar();
                    if (playlist != null) {
                        activePlaylist = audioService.getPlaylist();
                        // The service has a non-empty playlist: if it is the same one, the
                        // service's instance is adopted so both sides share its current index and
                        // playback state.
                        if(activePlaylist != null && activePlaylist.size() != 0) {
                            if(playlist.isSamePlaylist(activePlaylist)) {
                                playlist = activePlaylist;
                            } else {
                                // A different playlist is replaced only when it is not preparing,
                                // playing or paused, so another screen's active playback keeps
                                // running.
                                if(activePlaylist.playbackState != PlaybackState.Preparing && activePlaylist.playbackState != PlaybackState.Playing && activePlaylist.playbackState != PlaybackState.Paused) {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                        // When the service is paused on the very episode shown here, the blink is
                        // stopped, matching how a Paused broadcast is handled.
                        if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.playbackState == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    } else {
                        // Without a playlist of its own, the screen takes the service's playlist
                        // only if the service is of player type 2 and the playlist's class name
                        // equals this class's name or the class name contains the playlist's
                        // classNameFragment, then shows the playlist's current track.
                        activePlaylist = audioService.getPlaylist();
                        if(activePlaylist != null && activePlaylist.size() > 0) {
                            if(audioService.getPlayerType() == 2) {
                                String activityName = getClass().getName();
                                if(activityName.equals(activePlaylist.className) || activityName.contains(activePlaylist.classNameFragment)) {
                                    playlist = activePlaylist;
                                    loadTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                audioBound = false;
                audioService = null;
            }
        };

        // Once the cache service connects, it selects the shared cache file, merges this podcast's
        // file into it, then shows the cached status and menus for the current episode.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // Set even when serviceRef yields no service, so onStart will not request a second
                // bind.
                cacheBound = true;
                if (cacheService != null) {
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast16230_cache.dat");
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentIndex);
                        if (currentItem != null) {
                            refreshStatus(currentItem.uri);
                            boolean isAudioServicePlaying = false;
                            if (audioService != null) {
                                final boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                                final int audioCurrentIndex = audioService.trackIndex;
                                if (matches && audioCurrentIndex == currentIndex) {
                                    isAudioServicePlaying = true;
                                }
                            }
                            // A saved position is restored into the seek bar only when the audio
                            // service is not on this episode; otherwise syncSeekBar shows the live
                            // position instead.
                            if (!isAudioServicePlaying) {
                                restoreCacheProgress(currentItem.uri);
                            }
                        }
                        refreshMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                cacheBound = false;
                cacheService = null;
            }
        };

        // Each tick flips the current time text between visible and invisible; ticks do nothing
        // until currentTimeView has been looked up by setCurrentTime.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // Moves the seek bar only while the service is on this playlist and track; positions of 0
        // or below show 0:00. While the service plays anything it keeps rescheduling itself every
        // 1000 ms, and pausing ends the loop after one last update.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean matchesPlaylist = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        matchesPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    }
                    boolean matchesCurrentIndex = matchesPlaylist && audioService.trackIndex == currentIndex;
                    if(matchesCurrentIndex) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Looks the seek bar up lazily, because onStop clears the field and views may not exist before
     * onCreate.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status and falls back to defaultState only when the cache reports NONE
     * or is not bound; e.g. DOWNLOADED plus default PLAYING gives DOWNLOADED, NONE plus default
     * STOPPED gives STOPPED.
     */
    private CacheState resolveState(String uri, CacheState defaultState) {
        CacheState state = CacheState.NONE;
        if(cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        if(state != CacheState.NONE) {
            defaultState = state;
        }
        return defaultState;
    }

    /**
     * A color of -1 means use the text color of the toolbar theme attribute; any other value is
     * used as given. Only tintColor is applied below, so with -1 and no theme the previous tint
     * stays.
     */
    private void applyColor(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Each view is looked up and tinted separately, and views missing from the layout are
        // skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if(status != null) {
            status.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onStop.
     * When already bound, onServiceConnected will not fire again, so the seek bar is synced here
     * instead.
     */
    private void startAudio(final Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Adds an item only if its id is absent, so running the menu builder twice cannot list the
     * same action twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringResource);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatus(CacheState state) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            if(state == CacheState.STOPPED || state == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown episode: assets and local files play directly, live streams
     * are not started here, and remote files play from the cache, stream, or start a download
     * depending on cache state and playMode. Nothing happens without a playlist or with an invalid
     * index.
     */
    private void playTrack(PlayerType playMode) {
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            if(audioService != null) {
                // The PLAY intent carries only a track index, so the bound service is first given
                // this playlist, player type 2 and caching, making the index refer to this
                // screen's items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem currentItem = playlist.getItem(currentIndex);
            if (currentItem != null) {
                // The seek bar position becomes the start position and is also saved as the file's
                // progress, so reopening the episode shows the same point.
                if (currentItem.isAsset() || currentItem.isLocal()) {
                    Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, seekPosition);
                    }
                    setStatus(CacheState.PLAYING);
                    startAudio(playIntent);
                } else if (currentItem.isLiveStream()) {
                    // external files are not played from here
                } else if (currentItem.isRemote()) {
                    if (cacheService != null) {
                        // A cached remote file plays like a local one; the status reads STREAMING
                        // only if the service is already on this file and reports that it is
                        // streaming.
                        if (cacheService.isCached(currentItem.uri)) {
                            Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentIndex);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(currentItem.uri, seekPosition);
                            setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudio(playIntent);
                        } else if(playMode == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentIndex);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(currentItem.uri, seekPosition);
                            setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudio(playIntent);
                        } else {
                            // In any other mode the file is downloaded instead of played, but only
                            // if it is not already queued, downloading, downloaded or playing.
                            if(isDownloadable(currentItem.uri)) {
                                // file is neither queued, downloading nor downloaded, go ahead and download it
                                String fromUri = currentItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        // The seek position is saved before the download starts,
                                        // so the point the user chose survives until the file is
                                        // played.
                                        cacheService.setProgress(currentItem.uri, getSeekProgress());
                                        if (!cacheService.downloadFile(fromUri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * true means audio is playing: the pause button is shown and the whole buttons area pauses;
     * false shows the play button and makes the area start playback.
     */
    private void setPlayPauseVisible(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the cache status is anything but QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, e.g.
     * NONE, CANCELLED or ERROR; always false while the cache service is not bound.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;
        if(cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state != CacheState.QUEUED &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Makes index the shown episode and redraws everything about it. An index with no item leaves
     * currentIndex and the screen unchanged. After the text fields it restores the saved position,
     * updates menus and then applies live playback state, and finally logs the view for analytics.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                String title = "";
                String description = "";
                String dateText = "";

                currentIndex = index;
                description = currentItem.description;
                title = currentItem.title;

                // A parseable date is shown relative to now in abbreviated form with minute
                // resolution; a date DateParser cannot read is shown as the raw string.
                if(currentItem.date != null && currentItem.date.length() > 0) {
                    Date date = DateParser.parse(currentItem.date);
                    Date currentDate = new Date();
                    if(date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = currentItem.date;
                    }
                }

                // display episode title in header
                TextView episodeTitleView = (TextView) findViewById(R.id.title_text);
                if(episodeTitleView != null) {
                    episodeTitleView.setText(title);
                }

                // display episode #x of #y string
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if(currentIndex != -1 && playlist != null) {
                    // The position is shown 1-based, so index 0 in a 12-item playlist is passed as
                    // 1 and 12.
                    String episodeNumText = getString(R.string.x_of_y, currentIndex+1, playlist.size());
                    if(trackView != null) {
                        trackView.setText(episodeNumText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // display episode date
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0) {
                    if(dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                // display episode description, if any
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if(descriptionView != null) {
                    // Only a null description gets the placeholder text; an empty one is shown as
                    // empty.
                    String message = description == null ? getString(R.string.no_description) : description;
                    descriptionView.setText(message);
                }

                // the artist text is empty, so the artist fields are hidden
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = (View)findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                int dummy_heading_artist = "".length();
                if (dummy_heading_artist > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null) {
                        String artistText = "";
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                refreshStatus(currentItem.uri);
                // The byte progress bar is hidden unless the new episode is itself downloading, so
                // a bar left over from another episode does not stay on screen.
                if (getCacheState(currentItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Durations are in seconds while the seek bar works in milliseconds like the
                // service's positions; 1800 s gives a max of 1,800,000. A duration of 0 leaves the
                // previous max and total time in place.
                if(currentItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    if(getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // Order matters: the saved position is applied first, and syncPlaybackState runs
                // last so that live playback of this episode overrides it.
                restoreCacheProgress(currentItem.uri);
                refreshOptionsVisibility();
                refreshMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String catName = "Podcast (" + AppUtils.getActivityName(this, fallbackTitleRes) + ")";
                String catAction = "Show Track";
                String catLabel = title;
                Analytics.logEvent(catName, catAction, catLabel);
            }
        }
    }

    /**
     * True when both sides exist and the service plays this screen's playlist, whatever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        boolean result = audioService != null && playlist != null;
        if(result) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private boolean isDownloading(String uri) {
        boolean result = false;
        if(cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares the playlist's own current index with the shown one, without asking the audio
     * service.
     */
    private boolean isCurrentTrack() {
        boolean result = playlist != null;
        if(result) {
            result = playlist.getCurrentIndex() == currentIndex;
        }
        return result;
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;
        if(cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True whenever the service holds this playlist and its trackIndex equals the shown index,
     * whether the audio is playing, paused or neither.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = audioService != null && playlist != null;
        if(result) {
            result = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex;
        }
        return result;
    }

    /**
     * Null or empty names never match, even though getCurrentFile() returns an empty string when
     * nothing is loaded.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheState getCacheState(String file) {
        CacheState cacheState = CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(file);
        }
        return cacheState;
    }

    /**
     * Pauses only if the service is on this very episode; the cache gets PAUSED first, then the
     * PAUSE action is sent as a service start intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean matchesCurrentIndex = matchesPlaylist && audioService.trackIndex == currentIndex;
            if (matchesCurrentIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE",
                        null,
                        this.getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekPosition = 0;
        if(getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void setStatusText(String text) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * The URI of the shown episode, or an empty string without a playlist or item; all URI checks
     * in the receivers compare against this.
     */
    private String getCurrentFile() {
        String result = "";
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(currentIndex);
            if(currentItem != null) {
                result = currentItem.uri;
            }
        }
        return result;
    }

    private void refreshStatus(String file) {
        if(cacheService != null) {
            setStatus(cacheService.getStatus(file));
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
     * Only a positive saved progress is applied; 0 leaves the seek bar and time text as they were.
     */
    private void restoreCacheProgress(String file) {
        int progress = 0;
        if (cacheService != null) {
            progress = cacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * The go-to-current option is shown only when the service plays this playlist and the
     * playlist's current track differs from the one shown; the menu is invalidated only when
     * visibility actually changes.
     */
    private void refreshOptionsVisibility() {
        if(gotoCurrentMenuItem != null) {
            boolean oldVisible = gotoCurrentMenuItem.isVisible();
            boolean newVisible = audioService != null && currentIndex != -1 ?
                    isPlaylistActive() && !isCurrentTrack() : false;
            if (oldVisible != newVisible) {
                gotoCurrentMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the download, cancel and delete options from cache state and invalidates the options
     * menu once if any of them changed. Without a cache service or playlist all three are hidden.
     */
    private void refreshMenuItems() {
        boolean optionsChanged = false;
        if(cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem currentItem = playlist.getItem(currentIndex);
            boolean remoteDownload = false;
            // Download and cancel only make sense for a remote item that is not yet cached; local
            // and cached items never show them.
            if(currentItem != null && currentItem.isRemote() && !cacheService.isCached(fromUri)) {
                remoteDownload = true;
            }
            if(downloadMenuItem != null) {
                boolean oldVisible = downloadMenuItem.isVisible();
                boolean newVisible = remoteDownload && isDownloadable(fromUri);
                if (oldVisible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }
            if(cancelDownloadMenuItem != null) {
                boolean oldVisible = cancelDownloadMenuItem.isVisible();
                // Cancel is offered only while the status is DOWNLOADING, and delete only for a
                // remote item that is cached.
                boolean newVisible = remoteDownload && isDownloading(fromUri);
                if (oldVisible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }
            if(deleteMenuItem != null) {
                boolean oldVisible = deleteMenuItem.isVisible();
                boolean newVisible = currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }
        } else {
            if(downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if(cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if(deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    optionsChanged = true;
                }
            }
        }
        // Invalidating once after all three checks avoids rebuilding the menu for each item.
        if(optionsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies the service's current state to the buttons, seek bar and status, using the same
     * rules as the STATE_CHANGED broadcast, but only when the service is on this episode.
     */
    private void syncPlaybackState() {
        if (isCurrentTrackPlaying()) {
            PlaybackState state = null;
            setPlayPauseVisible(audioService.isPlaying());
            state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                syncSeekBar();
                startBlink();
                String file = getCurrentFile();
                CacheState cacheStatus = resolveState(file, CacheState.PLAYING);
                setStatus(cacheStatus);
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                setStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                String file = getCurrentFile();
                CacheState cacheStatus = resolveState(file, CacheState.STOPPED);
                setStatus(cacheStatus);
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        boolean downloadable = currentItem.isRemote();
                        if (downloadable && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            // The service is on another episode or playlist, so the play button is shown.
            setPlayPauseVisible(false);
        }
    }

    /**
     * Puts the seek bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the live position when the service is prepared and on this episode, otherwise the
     * position saved in the cache. The seek bar is looked up afresh on each call, and nothing
     * happens until the audio service is bound.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean playlistActive = false;
            boolean currentFile = false;
            if(playlist != null) {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            currentFile = playlistActive && audioService.trackIndex == currentIndex;
            // The live case also takes the seek bar max and total time from the service's duration
            // in milliseconds and starts the once-per-second progress poller while playing.
            if(audioService.isPrepared() && currentFile) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int timeTotal = audioService.getDuration();
                setTotalTime(timeTotal > 0 ? TimeFormatter.formatMillis(timeTotal) : "0:00");
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a cache service or item the bar goes to 0 but the time text is left
                // unchanged.
                AudioItem currentItem = null;
                if(playlist != null) {
                    currentItem = playlist.getItem(currentIndex);
                }
                if(cacheService != null && currentItem != null) {
                    int progress = cacheService.getProgress(currentItem.uri);
                    if(progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call. A drag seeks the service only when it is on
            // this episode, but the time text and saved progress always follow the drag, so the
            // next play starts from there through getSeekProgress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean playlistActive = false;
                        if(playlist != null) {
                            playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        boolean currentFile = playlistActive && audioService.trackIndex == currentIndex;
                        if (currentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if(cacheService != null) {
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
            // The pause button is shown only if the service is playing this very episode.
            setPlayPauseVisible(audioService.isPlaying() && currentFile);
        }
    }

    /**
     * Stopping leaves the time text in whatever visibility the last tick gave it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeView to be looked up already, which setCurrentTime does; the text is made
     * visible at once when blinking starts.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    /**
     * Uses the shared static checker with the "material" key to decide whether the parent activity
     * can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast16230_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu; ids 11 to 19 are the ones added
     * there, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean playlistActive = false;
        Intent i;
        switch (id) {
            default: {
                return super.onContextItemSelected(item);
            }
            // Stream always plays in STREAM mode, whatever the play mode preference says.
            case 14: {
                // stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                String category = "Podcast Episode";
                Analytics.logEvent(category, "Play", "Podcast16230");
                break;
            }
            case 15: {
                // play
                playTrack(playMode);
                getActivityTitleForAnalytics();
                String category = "Podcast Episode";
                Analytics.logEvent(category, "Play", "Podcast16230");
                break;
            }
            // Pause and stop are checked again here because the state may have changed since the
            // menu was built.
            case 16: {
                // pause
                if(isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            }
            case 17: {
                // stop
                playlistActive = isPlaylistActive();
                if(playlistActive) {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            }
            // Rewind seeks the service to 0 and saves 0 as the progress of the playlist's current
            // item, but moves the seek bar only if the service is on the shown episode.
            case 18: {
                // rewind
                playlistActive = isPlaylistActive();
                if (playlistActive) {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            int seekPosition = 0;
                            cacheService.setProgress(currentItem.uri, seekPosition);
                        }
                    }
                    if (getSeekBar() != null) {
                        if(isCurrentTrackPlaying()) {
                            int position = 0;
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            // Download and play passes a PendingIntent that plays this playlist at the shown index
            // when the download finishes.
            case 11: {
                // download and play
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if(currentItem != null) {
                        // A fresh request code for each PendingIntent keeps Android from merging
                        // it with an earlier one for another episode.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayPendingIntent = Podcast16230.getPlayPendingIntent(this, playlist, currentIndex, currentItem.title, requestCode);
                        if(cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, autoplayPendingIntent);
                        } else {
                            // Without a bound cache service the same request is sent to
                            // AudioCacheService as a DOWNLOAD intent with the autoplay extras.
                            Intent iDownload = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            iDownload.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            iDownload.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            iDownload.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(iDownload);
                        }
                        getActivityTitleForAnalytics();
                        String category = "Podcast Episode";
                        Analytics.logEvent(category, "Play", "Podcast16230");
                    }
                }
                break;
            }
            case 12: {
                // download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            }
            case 13: {
                // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case 19: {
                // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Inflates the episode controls, wires the buttons and their long-press menus, resolves the
     * analytics title index, and loads the banner ad; playlist loading and service binding happen
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16230_activity_title);

        // The controls layout is swapped into the stub; if inflation gives no view the stub is
        // hidden.
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            if (inflated == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons area all open the same context menu on long press.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once; an existing value other than -1 is kept.
        if(fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast16230");
        }

        // The index saved under "Track" in onSaveInstanceState is kept in currentIndex, and
        // onStart loads it once a playlist is available.
        if(savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Track");
            if(playlist != null && currentIndex != -1) {
                loadTrack(currentIndex);
            }
        }

        if(playlist != null && currentIndex == -1) {
            Intent i = this.getIntent();
            if(i != null) {
                int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16230_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);

        // Hardware volume keys on this screen change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyColor for the toolbar theme's text color.
        applyColor(-1);
    }

    /**
     * Built fresh on each long press from the current cache and playback state; nothing is added
     * unless both the cache service and a playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if(menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // One branch serves a remote item that is not cached; the other serves cached files and
        // local items.
        if(cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(currentIndex);

            if(currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
                // not yet downloaded
                if(downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if(cacheService != null) {
                    CacheState state = cacheService.getStatus(getCurrentFile());
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean showPlay = state != CacheState.STREAMING &&
                            state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED &&
                            state != CacheState.PLAYING &&
                            state != CacheState.PAUSED;
                    if (showPlay) {
                        // can be streamed
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // can be paused
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // can be stopped
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // cached, or not a remote item
                if(audioService == null || !isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // can be played
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // can be paused
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // can be stopped
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar shows a position above 0, even if the
            // service is on another track.
            if(seekBar != null && seekBar.getProgress() > 0) {
                // can be rewound
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whichever branch ran above.
            if(cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility other
     * methods toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if(shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass overload with inflater and true finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the stored one and reloads the shared playlist, keeping the old
     * playlist if the manager has none.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast16230_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }
            // An intent without TRACK_INDEX leaves the shown episode as it was.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Handles toolbar options; ids not listed go to the superclass, and every handled id returns
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean playlistActive = false;
        Intent i;
        switch (id) {
            default: {
                return super.onOptionsItemSelected(item);
            }
            // Opens the podcast preferences, where the play mode read in onStart is set.
            case (R.id.preferences): {
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;
            }
            case (R.id.stop): {
                playlistActive = isPlaylistActive();
                if(playlistActive) {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            }
            // Same rewind steps as the context menu entry.
            case (R.id.rewind): {
                playlistActive = isPlaylistActive();
                if (playlistActive) {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            int seekPosition = 0;
                            cacheService.setProgress(currentItem.uri, seekPosition);
                        }
                    }
                    if (getSeekBar() != null) {
                        if(isCurrentTrackPlaying()) {
                            int position = 0;
                            this.seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            // Jumps to the playlist's current track; a current index of -1 or a missing playlist
            // gives a toast instead.
            case (R.id.goto_current_track): {
                int currentTrack = -1;
                if(playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(Podcast16230_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast16230_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case (R.id.download): {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            }
            case (R.id.cancel_download): {
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case (R.id.delete): {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                break;
            }
            // Builds "title (details) uri" for the share text, where details join artist, album
            // and a formatted date with commas. For example, artist A and album B give "Ep (A, B)
            // uri", and album B alone gives "Ep (B) uri".
            case (R.id.share): {
                String shareText = "";
                int hasArtist = 0;
                int hasAlbum = 0;
                int hasDate = 0;
                boolean hasTrackAndArtist = false;

                String titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        String trackName = currentItem.title;
                        String artistName = currentItem.artist;
                        String albumName = currentItem.album;
                        String date = currentItem.date;
                        hasArtist = artistName != null && artistName.length() > 0 ? 1 : 0;
                        hasAlbum = albumName != null && albumName.length() > 0 ? 1 : 0;
                        hasDate = date != null && date.length() > 0 ? 1 : 0;
                        // Parentheses are added only if at least one of artist, album or date is
                        // present; otherwise the text is just the title and the URI.
                        hasTrackAndArtist = hasArtist != 0 || hasAlbum != 0 || hasDate != 0;
                        if (hasTrackAndArtist) {
                            String details = trackName + " (";
                            if(hasArtist != 0) {
                                details += artistName;
                                if(hasAlbum != 0) {
                                    details += ", " + albumName;
                                }
                                if (hasDate != 0) {
                                    Date dateValue = DateParser.parse(date);
                                    if(dateValue != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if(hasAlbum != 0) {
                                details += albumName;
                                if (hasDate != 0) {
                                    Date dateValue = DateParser.parse(date);
                                    if(dateValue != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate != 0) {
                                Date dateValue = DateParser.parse(date);
                                if(dateValue != null) {
                                    details += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackName = details + ")";
                        }
                        shareText = trackName + " " + currentItem.uri;
                    }
                    // With a playlist, the share text replaces the window title; without one the
                    // window title is shared.
                    titleText = shareText;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");

                // The chosen text is wrapped in the listening_to string and sent as plain text
                // through ACTION_SEND.
                String myShareText = getString(R.string.listening_to, titleText);

                i.putExtra(android.content.Intent.EXTRA_TEXT, myShareText);

                startActivity(i);
                break;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is about to show, and sets visibility again from the current state
     * instead of relying on refreshMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentMenuItem != null) {
            boolean playlistActive = false;
            int currentTrack = -1;

            if(playlist != null && audioService != null) {
                playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                // The go-to-current option needs the service to play this playlist at a current
                // track other than the shown one.
                gotoCurrentMenuItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != currentIndex);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        boolean currentFileDownloadable = false;
        // Download options appear only when downloads are enabled, the cache is bound and the
        // shown item is remote and not yet cached; delete appears when it is remote and cached.
        if(downloadsEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFile();
            if(playlist != null) {
                AudioItem currentItem = playlist.getItem(currentIndex);
                if(currentItem != null && currentItem.isRemote() && !cacheService.isCached(fileUri)) {
                    currentFileDownloadable = true;
                }
            }
            if(downloadMenuItem != null) {
                downloadMenuItem.setVisible(currentFileDownloadable && isDownloadable(fileUri));
            }
            if(cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(currentFileDownloadable && isQueuedOrDownloading(fileUri));
            }
            if(deleteMenuItem != null) {
                deleteMenuItem.setVisible(playlist.getItem(currentIndex) != null && playlist.getItem(currentIndex).isRemote() && cacheService.isCached(getCurrentFile()));
            }
        } else {
            if(downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if(cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if(deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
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
     * Saves the shown index so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentIndex);
    }

    /**
     * Loads the shared playlist and the shown track, reads the play mode, binds both services,
     * registers the three receivers, and syncs the seek bar last.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An index from saved state takes priority over the TRACK_INDEX extra of the launching
        // intent.
        if(playlist == null) {
            playlist = Podcast16230_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            if(currentIndex != -1) {
                loadTrack(currentIndex);
            } else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        // Read on each start, so a change made in the preferences screen applies when the user
        // comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with a START action and player type 2; it is
        // started as a service by startAudio when playback begins.
        if(!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, marked important so it is treated as
        // important to this screen.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound) {
            // When the connection survived, the cache files are selected and merged again, just as
            // on first connect.
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast16230_cache.dat");
            }
        }
        // Each receiver is registered only if its field is null, and onStop clears the fields, so
        // one registration is active per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Runs before the service connects; until then audioService is null and the call does
        // nothing.
        syncSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers and clears cached views,
     * undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before the unbind below, while cacheService may still be set.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Both flags are cleared with the unbind, so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy lookups find the views again on the next start.
        statusView = null;
        seekBar = null;
    }

    /**
     * A background of -1 means no swatch color, so only the foreground is applied; otherwise the
     * controls and header take the toolbar background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // A foreground of -1 makes applyColor use the toolbar theme's text color.
        applyColor(foregroundColor);
    }

    /**
     * Supplies the main layout that holds the stub and views used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
