/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete its audio. The screen binds to AudioService for playback and to
 * AudioCacheService for downloaded files and saved positions. Three local broadcast receivers feed
 * service events back into the seek bar, play/pause buttons, status text and menu items. The
 * fields playlist and trackIndex decide which episode every handler acts on. onStart binds the
 * services and registers the receivers; onStop saves the cache, unbinds and unregisters, and the
 * next onStart sets everything up again.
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
 * Most handlers first check that the service playlist matches this screen's playlist and that its
 * track index equals trackIndex, so events for other episodes or other players leave the screen
 * unchanged.
 */
public class Podcast11059_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate looks up this screen's activity index. showTrack passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int sourceId = -1;

    /**
     * Shared by all instances. When false, onPrepareOptionsMenu hides download, cancel and delete,
     * and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker; isParentReachable asks it whether the parent screen can be reached for the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Index into playlist of the episode on screen, or -1 before any is shown. Only showTrack
     * changes it, and only when the playlist has an item at that index. It is saved to the
     * instance state under "Track".
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon. When false,
     * it removes the item.
     */
    private boolean showShareOption = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * boolean to know if we're connected to the service
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService so a second onStart does not bind again while a connection is
     * still on its way. Only onStop clears it, together with audioServiceBound.
     */
    private boolean audioBindPending;
    /**
     * Set in cacheConnection's onServiceConnected even when the binder gives back no service.
     * While true, onStart reloads the cache files instead of starting the service again.
     */
    private boolean cacheBound;
    /**
     * Guards against starting and binding the cache service twice before it connects. onStop
     * clears it.
     */
    private boolean cacheStartPending;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Episode list shown on this screen. It can be replaced by the service's own Playlist object
     * when both describe the same list, so current index and playback state are read from one
     * shared instance.
     */
    private Playlist playlist;
    /**
     * Menu item references are null until onCreateOptionsMenu runs, so every use checks for null
     * first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;
    /**
     * Play mode used by the play button and context item 15. onStart reloads it from
     * PodcastPreferences each time, so a change made in the preferences screen applies on return.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Visibility the blinker applies to the current-time text on its next tick. It flips after
     * each tick.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler used to restore the status text a few seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Colour for control icons and texts until applyAccentColor replaces it from the toolbar theme
     * or swatch.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looks the seek bar up lazily and caches it. Callers use the seekBar field directly once this
     * returns non-null. onStop clears the field so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own status for the file and falls back only when the service is
     * unbound or reports NONE. For example, while playing a file the cache marks DOWNLOADED, the
     * result is DOWNLOADED; for a file with no cache entry it is the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null
                ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11059_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource. The base activity uses
        // them for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        // finish() is called before the base handling, so the activity finishes even if the base
        // class would otherwise handle back in some other way.
        finish();

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs when AudioService binds. It reconciles this screen's playlist with the one the service
     * is already playing, so the screen neither takes over nor ignores a playback that is in
     * progress.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service. If that reference is empty, the
            // connection is ignored and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            // Called before the playlist checks, so the seek bar listener is installed and the bar
            // shows either the live position or the saved position as soon as the service is
            // available.
            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases. If the service has no list, it takes this one with player type 2.
                // If it holds the same list, this screen adopts the service's instance. If the
                // lists differ, the service is switched only when it is not preparing, playing or
                // paused, so a playback already under way keeps running.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // playlist obviously matches what the service is already playing,
                    // switch to it
                    playlist = serviceList;
                } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
                        && serviceList.playbackState != AudioService.PlaybackState.Playing
                        && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so "go to current track" reflects the playlist that
                // was just chosen.
                supportInvalidateOptionsMenu();

                // When the shown track is the service's current one and it is paused, blinking
                // stops so the paused time stays visible.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // no playlist, but check to see if the service is already
                // playing a podcast, and if so listen for updates
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, the screen takes over the service's list only if it
                // is a type 2 player and was created for this class, matched either by its full
                // class name or by its stored name fragment. It then shows the track being played.
                if (serviceList != null && serviceList.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(serviceList.className)
                            || activityClassName.contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears both fields so later null checks treat the service as gone. audioBindPending
        // stays set until onStop.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when AudioCacheService binds. It chooses the cache files, refreshes the status of the
     * shown episode and restores its saved position.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and then this podcast's own cache file
                // is merged in. onStart repeats the same two calls when the service is already
                // bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11059_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // If the audio service is already on this exact track, the seek bar
                        // follows its live position. Restoring the saved position would overwrite
                        // it.
                        boolean serviceHasFile = false;
                        if (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex) {
                            serviceHasFile = true;
                        }

                        if (!serviceHasFile)
                            restoreProgress(item.uri);
                    }

                    // Menu visibility depends on the cached state of the file, which only became
                    // available with this connection.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, making the time blink
     * while playback is not paused. Ticks before the text view has been found do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the AudioService broadcasts that onStart registers: state changes, position updates,
     * now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The intent carries the state name, player type and current item. These drive the
            // buttons, the blinking time and the status text.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // State updates apply only when the sender is a type 2 player, this screen shows
                // the playlist's current track and the broadcast item is that same track. In every
                // other case the else branch resets the bar, shows the play button and starts
                // blinking.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the extra to hold an exact PlaybackState constant name. A
                    // missing or unknown name throws instead of being ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String file = getCurrentFileUrl();
                        // While playing, the status shows the file's cache state when it has one
                        // (for example DOWNLOADED), and PLAYING otherwise.
                        showCacheState(resolveCacheState(file, CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stop resets the bar to 0:00 but keeps the time blinking. The status
                        // falls back to STOPPED, which showCacheState displays as empty text.
                        resetProgress();
                        startBlinking();
                        showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // The buffering message appears only for downloadable items with no cached
                        // copy, because a cached file needs no network buffering.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()
                                    && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                String message = getString(R.string.buffering);
                                setStatusText(message);
                            }
                        }
                    }

                    // The state name is parsed a second time here so the go-to-current-track item
                    // is refreshed after the status has been set, and only for Playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when they are for the file shown here. The
                // position is mirrored onto the bar and time text, and also stored in the cache so
                // it can be restored later.
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(time);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the field is reached through
                // Podcast11059_Episode.this. The screen follows the service to the new track only
                // while the playlists match.
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast11059_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Only shown while the audio service is bound. The broadcast is not checked
                // against the shown file.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress, cancel and error broadcasts. Each is applied only when its
     * FROM_URI equals the shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows "x of y" and the bar is scaled in the
                    // units returned by TimeFormatter.toKilobytes. For example, 300 of 1000 keeps
                    // the bar visible and 1000 of 1000 hides it.
                    if (totalBytes > 0) {
                        String status = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);
                        {
                            int kbProgress = TimeFormatter.toKilobytes(progressBytes);
                            int kbTotal = TimeFormatter.toKilobytes(totalBytes);

                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(kbTotal);
                                downloadProgressBar.setProgress(kbProgress);

                                downloadProgressBar.setVisibility(kbProgress < kbTotal
                                        ? ProgressBar.VISIBLE
                                        : ProgressBar.GONE);
                            }
                        }
                    } else {
                        // With no total size (0 or less), only the byte count is shown and the
                        // progress bar is left as it was.
                        String status = TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }

                    updateMenuItems();
                }
                // Each action returns after its branch, so one broadcast is handled by exactly one
                // block.
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A non-empty error message is shown as formatted text. Without one, the
                    // generic ERROR label is shown. In both cases the bar is hidden.
                    String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        String status = context.getString(R.string.error_message, error);
                        setStatusText(status);
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts about cache loading, downloads, deletes, cancels,
     * errors and status changes for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                // Only the two cache files this screen loads (the shared one and this podcast's
                // own) trigger a menu refresh.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast11059_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
                return;
            }

            // A finished download and a file already in the cache are treated the same. The bar is
            // hidden, delete becomes available, and the current position, if the service is on
            // this track, is saved with the DOWNLOADED status.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    saveCurrentProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    // "Deleted" is shown at once. After 4500 ms the runnable replaces it with
                    // PLAYING or PAUSED if the service is in that state, or otherwise with the
                    // cache's status for the file.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The runnable reads the fields when it runs, not when it was
                                // posted. If onStop has cleared the services in between, only the
                                // menu refresh takes effect.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusFor(getCurrentFileUrl());
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        updateStatusFor(getCurrentFileUrl());
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast11059_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        String status = context.getString(R.string.error_message, error);
                        setStatusText(status);
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }

            // Status changes arrive with a FILE extra rather than FROM_URI. The status must be an
            // exact CacheState name for valueOf to accept it.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                    String sStatus = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (sStatus != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(sStatus);
                        showCacheState(status);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Puts the bar and the time back at zero, for example after a stop or a broadcast for another
     * episode.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service. When the service is prepared and on this track, the
     * live duration and position are used; otherwise the position saved in the cache is shown. The
     * seek bar listener is installed again on every call.
     */
    private void updateSeekBar() {

        // The view is always looked up again here rather than through getSeekBar, so a stale
        // reference is never used.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
            // Live values are used only when both hold. For a different track, the service's
            // duration and position would belong to the wrong episode.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less, for example before the media reports one, shows "0:00".
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop. That loop reschedules itself
                    // only while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                // Without the cache service or an item, only the bar is zeroed and the time text
                // keeps its previous value.
                if (audioCacheService != null && item != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // set progress while instructing the service
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count; setProgress calls from code arrive with
                    // fromUser false and are ignored here. The service seeks only when it is on
                    // this track, but the position is always saved, so a later play starts from it
                    // through SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                // do nothing on start and on stop
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            updateControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * startService makes the service keep running after this screen unbinds. Binding happens only
     * when not already bound, and then the seek bar is refreshed by onServiceConnected instead of
     * here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // updateSeekBar is invoked in ServiceConnection.onServiceConnected()
        } else
            updateSeekBar();
    }

    /**
     * True when the service holds this playlist and sits on this track index, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        boolean thisPlayer = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
        return thisPlayer;
    }

    /**
     * The PAUSED status is written to the cache before the pause intent is sent, so the status
     * text is right even before the state broadcast arrives.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                String file = getCurrentFileUrl();
                audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE");
            serviceIntent.setClass(getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Chooses how to start the shown episode. Local and asset items play at once. Remote
     * downloadable items that are not live streams play the cached copy if there is one, stream
     * when type is STREAM, or otherwise start a download when canDownload allows it.
     */
    private void playTrack(PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and player type 2 before the PLAY intent, so
                // TRACK_INDEX in that intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            // play the downloaded copy
                            if (audioCacheService.isCached(item.uri)) {
                                Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY");
                                serviceIntent.setClass(getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                                // The start position comes from the seek bar, so a position
                                // restored or dragged earlier is where playback resumes. It is
                                // also stored in the cache.
                                int seekPosition = getSeekBarProgress();
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The status shows STREAMING only when the service is already on
                                // this file and streaming it. A fresh start from the cached copy
                                // shows PLAYING.
                                showCacheState(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(serviceIntent);
                                return;
                            }

                            // stream from the remote url
                            if (type == PlayerType.STREAM) {
                                Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY");
                                serviceIntent.setClass(getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekBarProgress();
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // Mirror image of the cached case: PLAYING only when the service
                                // is already on this file and playing it locally; otherwise
                                // STREAMING.
                                showCacheState(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isLocalPlayback()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(serviceIntent);
                                return;
                            }

                            // download first
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        // The position is saved before the download starts so that
                                        // playback after the download can resume from it.
                                        audioCacheService.setProgress(item.uri, getSeekBarProgress());
                                        if (!audioCacheService.downloadFile(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Remote downloadable items cannot be handled without the cache
                            // service, so the user is told and nothing starts.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets go to the service directly, with no cache checks.
                    // Saving the position here is optional because the cache service may be
                    // unbound.
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY");
                    serviceIntent.setClass(getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekBarProgress();
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. Zero or an unknown file leaves the bar where it
     * was.
     */
    private void restoreProgress(String fileUrl) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(fileUrl);
            if (savedPosition > 0 && getSeekBar() != null) {
                String currentTime = TimeFormatter.formatMillis(savedPosition);
                seekBar.setProgress(savedPosition);
                setCurrentTime(currentTime);
            }
        }
    }

    /**
     * Returns 0 when the seek bar is not in the layout, so playback then starts from the
     * beginning.
     */
    private int getSeekBarProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String status) {

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void setTotalTime(String status) {

        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setText(status);
        }
    }

    private void setCurrentTime(String status) {

        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setText(status);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Blinking starts only after the current-time text has been found by an earlier
        // setCurrentTime. The text is forced visible so it never stays hidden from a previous
        // tick.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null and empty URLs never match. The "" returned by getCurrentFileUrl when nothing is shown
     * therefore never matches either.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    /**
     * Checks DOWNLOADING only. updateMenuItems uses this test, while onPrepareOptionsMenu and the
     * context menu use isQueuedOrDownloading, which also counts QUEUED.
     */
    private boolean isDownloading(String url) {
        return audioCacheService != null
                && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Download is offered for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
     * never while the cache service is unbound.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The URL comparisons in the
     * receivers treat this as "no file".
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }


    /**
     * Shows "go to current track" only when the service is bound, an episode is shown, the
     * playlists match and the shown episode is not the current one. The menu is invalidated only
     * when the visibility actually changes.
     */
    private void updateGoToTrackItem() {

        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();

            boolean shouldShow = audioService != null && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();

            if (isVisible != shouldShow) {
                goToCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        return playlist != null
                && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * -1 stands for "no position known" because the audio service is not on this track. In that
     * case only the status is stored, and the saved position is left untouched.
     */
    private void saveCurrentProgress(String file, CacheItem.CacheState state) {
        if (file != null && audioCacheService != null && playlist != null) {
            int seekPosition;
            // The live position is read only when the service is on this track. Any other position
            // would belong to another episode.
            if (isCurrentTrackPlaying()) {
                seekPosition = audioService.getPosition();
            } else {
                seekPosition = -1;
            }

            if (seekPosition != -1) {
                audioCacheService.setProgressAndStatus(file, seekPosition, state);
                return;
            }
            audioCacheService.setStatus(file, state);
        }
    }

    /**
     * Switches between the play and pause buttons and retargets the whole buttons area. With
     * isPlaying true, the pause button shows, the play button is gone, and a tap anywhere in the
     * area pauses.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
        if (buttonsView != null) {
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the shown episode in the mode saved in preferences and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11059");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Both listeners are created once with the activity and shared by the buttons and the buttons
     * area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A colour of -1 means "derive it": the text colour of the toolbar theme is used when that
     * theme attribute resolves, and otherwise the current accentColor is kept. The colour is then
     * applied to seven views: the play and pause icons and the five text views.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int previousToolbarColor, int toolbarColor) {
        // The two panel backgrounds change only when a previous toolbar colour is known, and they
        // take that previous value. The accent colour always comes from the new toolbarColor
        // parameter, which shadows the field.
        if (previousToolbarColor != -1) {
            this.toolbarColor = previousToolbarColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyAccentColor(toolbarColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11059_activity_title);

        // The stub is inflated with the episode controls before the button lookups below, so those
        // lookups also see the inflated views. NO_ID keeps the inflated root's own id instead of
        // the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated layout keeps its own root id instead of
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the audio context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11059");

        // Only the index is restored here. onStart shows it once it has loaded the playlist from
        // Podcast11059_PlaylistManager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11059_PlaylistManager.getCurrentPlaylist();

                showTrack(intentTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts from the toolbar theme's text colour; onToolbarSwatchReady can replace it later.
        applyAccentColor(-1);
    }

    /**
     * Shows the track at the specified index. This will load the tracks textual content, play date,
     * and update the status including any text, controls, and displays the correct state
     * of the cached file so that the user can see whether it has been downloaded, is currently
     * downloading, or is only available for streaming playback (e.g. hasn't been downloaded
     * to the local device).
     *
     * @param trackIndex index of the track to display
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // trackIndex changes only for an index the playlist resolves. An out-of-range
                // index leaves the earlier episode on screen.
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    // A date that DateParser can read is shown relative to now, in abbreviated
                    // form with minute resolution. An unreadable date is shown as the raw string.
                    Date playDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (playDate != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(playDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // display track at x of y count
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so index 0 in a 12-item list is passed to x_of_y as
                    // 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // display relative date
                textView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null)
                        description = getString(R.string.no_description);
                    textView.setText(description);
                }

                // hide or show any artist text
                textView = (TextView) findViewById(R.id.artist_heading);
                View underlineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (textView != null)
                        textView.setVisibility(View.VISIBLE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    if (underlineView != null)
                        underlineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                String file = item.uri;
                updateStatusFor(file);

                // The download bar stays only while the file is downloading. Without the cache
                // service the state is NONE and the bar is hidden.
                CacheItem.CacheState cacheState = getCacheState(file);
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // display total duration of the track
                int duration = item.duration;
                if (duration > 0) {
                    String displayDuration = TimeFormatter.formatSeconds(duration);
                    setTotalTime(displayDuration);
                    // item.duration is in seconds and the bar works in milliseconds, so 125
                    // seconds gives a maximum of 125000. The int product stays in range up to
                    // 2147483 seconds.
                    int durationMilliseconds = duration * 1000;
                    if (getSeekBar() != null) {
                        seekBar.setMax(durationMilliseconds);
                    }
                }

                // Runs after setMax because a SeekBar clamps progress to its maximum. A restored
                // position larger than the old maximum would otherwise be cut short.
                restoreProgress(file);

                updateGoToTrackItem();
                updateMenuItems();
                // Runs last so the buttons, blinking and status reflect the service state. Without
                // a bound service, the cache status set above stays.
                updatePlaybackState();

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * NONE when the cache service is unbound, which showTrack treats as "not downloading".
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    private void updateStatusFor(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            showCacheState(status);
        }
    }

    private void showCacheState(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText == null)
            return;

        // STOPPED and READY clear the status line. Every other state shows the label CacheState
        // gives for this context.
        boolean hideStatus = state == CacheItem.CacheState.STOPPED
                || state == CacheItem.CacheState.READY;
        setStatusText(hideStatus ? "" : state.getLabel(this));
    }

    /**
     * Same state handling as the STATE_CHANGED broadcast, but read directly from the service. It
     * does not check that the service is on this track.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            boolean canPlay = audioService.isPlaying();
            updateControls(canPlay);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String file = getCurrentFileUrl();
                showCacheState(resolveCacheState(file, CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()
                            && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        String message = getString(R.string.buffering);
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Refreshes bar and time once a second. When paused, it updates once and does not reschedule;
     * when stopped, or when the service or bar is gone, it does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            // The bar is updated only for this track. Rescheduling depends only on the service
            // playing, so the loop keeps going while another track plays.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String sPosition = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(sPosition);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // repeat this task in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the long-press menu from the current cache and playback state. Downloadable items
     * without a cached copy get the download, cancel and stream choices. Other items get play,
     * pause and stop. Rewind and delete are added for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()
                    && !audioCacheService.isCached(getCurrentFileUrl())) {
                // Both download entries need downloadEnabled and a file state that canDownload
                // allows.
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String file = getCurrentFileUrl();
                CacheItem.CacheState fileState;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null
                        && (fileState = audioCacheService.getStatus(file)) != CacheItem.CacheState.STREAMING
                        && fileState != CacheItem.CacheState.DOWNLOADING
                        && fileState != CacheItem.CacheState.DOWNLOADED
                        && fileState != CacheItem.CacheState.PLAYING
                        && fileState != CacheItem.CacheState.PAUSED;

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar is past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if its id is not in the menu yet, so repeated checks cannot add the same
     * action twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * Carries out the context menu choices by id. Download, delete and stop go to the services
     * directly when they are bound, or as start intents otherwise. Ids 11, 14 and 15 leave the
     * switch through break and log a Play event. The others return right away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent fileIntent;
        int itemId = item.getItemId();

        switch (itemId) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String playName = audioItem.title;
                        // Each download-and-play request gets a fresh request code, so its
                        // completion PendingIntent does not replace one from an earlier request.
                        int requestCode = RequestCodes.next();
                        PendingIntent completeIntent = Podcast11059.createPlayPendingIntent(this, playlist, trackIndex, playName, requestCode);
                        if (audioCacheService != null) {
                            // The completion intent is handed to the cache service so that
                            // playback of this track can start once the download ends.
                            audioCacheService.downloadFile(getCurrentFileUrl(), false, true, completeIntent);
                        } else {
                            fileIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD");
                            fileIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", completeIntent);

                            startService(fileIntent);
                        }
                    } else
                        return true;
                } else
                    return true;
            }
            break;
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    fileIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD");
                    fileIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

                    startService(fileIntent);
                }

                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case 14:
                // Stream forces the STREAM mode, while id 15 uses the mode from preferences, which
                // may instead download first.
                PlayerType playerType = PlayerType.STREAM;
                playTrack(playerType);
                break;
            case 15:
                playerType = this.playerType;
                playTrack(playerType);
                break;
            case 16: {
                if (isCurrentTrackPlaying())
                    pausePlayback();

                return true;
            }
            case 17: {
                // The stop intent is sent only while the service holds this playlist.
                if (isPlaylistActive()) {
                    fileIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP");
                    fileIntent.setClass(getApplicationContext(), AudioService.class);
                    startService(fileIntent);
                }
            }
            return true;
            case 18: {
                if (isPlaylistActive()) {
                    // Seeks the service to the start and saves 0 for the playlist's current item.
                    // The shown bar is reset only when the service is on this track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    fileIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE");
                    fileIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    fileIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());

                    startService(fileIntent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11059");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so later visibility updates can change them without the menu being
        // passed in.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        // Passes the inflater and a true flag to the base class overload, which finishes building
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Brings download, cancel and delete in line with the cache state of the shown file. Each item
     * changes only when its visibility differs, and the menu is invalidated at most once.
     */
    private void updateMenuItems() {

        boolean refresh = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items that are not cached yet. Delete
            // needs a cached copy.
            boolean downloadable = item != null && item.isDownloadable()
                    && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean updateVisible = downloadable
                        && canDownload(file);
                if (visible != updateVisible) {
                    downloadItem.setVisible(updateVisible);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean updateVisible = downloadable
                        && isDownloading(file);
                if (visible != updateVisible) {
                    cancelDownloadItem.setVisible(updateVisible);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean updateVisible = item != null && item.isDownloadable()
                        && audioCacheService.isCached(getCurrentFileUrl());
                if (visible != updateVisible) {
                    deleteItem.setVisible(updateVisible);
                    refresh = true;
                }
            }
        } else {
            // With no cache service or no playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }

        if (refresh)
            supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());

                    startService(intent);
                }

                return true;
            case R.id.goto_current_track: {
                // Starts as the "no playlist" message and becomes "no current track" when the
                // playlist exists but its current index is -1.
                int messageId = R.string.error_no_playlist;

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP");
                    intent.setClass(getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            case R.id.share:
                // Shares "title (artist, album, date) uri", leaving out missing parts. For
                // example, with an artist and a readable date but no album, the text is the title,
                // then the artist and the formatted date in parentheses, then the URL.
                String trackInfo = "";

                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;

                                if (haveAlbum) {
                                    title += ", " + album;
                                }

                                if (haveDate) {
                                    Date shareDate = DateParser.parse(date);
                                    if (shareDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                shareDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;

                                if (haveDate) {
                                    Date shareDate = DateParser.parse(date);
                                    if (shareDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                shareDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date displayDate = DateParser.parse(date);
                                if (displayDate != null) {
                                    String displayDateText = DateUtils.formatDateTime(this,
                                            displayDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                    title += displayDateText;
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += currentItem.uri;

                        trackInfo = title;
                    }

                    // With a playlist but no item at trackIndex, the shared text holds an empty
                    // title instead of the activity title.
                    activityTitle = trackInfo;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text goes into the listening_to string and is sent as a plain-text
                // share.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes every visibility each time the menu is prepared. "Go to current" shows when the
     * playlists match and the playlist's current index is valid and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            boolean sameSet = playlist != null && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            int nowPlayingIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            boolean showGotoNowPlaying = sameSet && nowPlayingIndex != -1
                    && nowPlayingIndex != trackIndex;
            goToCurrentItem.setVisible(showGotoNowPlaying);
        }

        // All download-related items depend on downloadEnabled here as well as on the cache
        // service and playlist.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable()
                    && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable
                        && canDownload(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable
                        && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable()
                        && audioCacheService.isCached(getCurrentFileUrl()));
            }
        } else {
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

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so later getIntent calls (for example in
            // onStart) read its TRACK_INDEX.
            setIntent(intent);

            Playlist intentPlaylist = Podcast11059_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            // The index is applied only when the intent carries one. The playlist is replaced only
            // when the manager has one.
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only fills a missing playlist. A list adopted from the service while bound is kept
        // across restarts.
        if (playlist == null) {
            playlist = Podcast11059_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                // Runs before the services connect, so the cache status and saved position are
                // applied again by cacheConnection once it binds.
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone creates the service for as long as this screen is bound. It is also
        // started only when playback begins through startAudioService.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START");
            serviceIntent.setClass(getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartPending) {
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds in onStop.
            cacheStartPending = true;
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START");
            serviceIntent.setClass(getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11059_cache.dat");
            }
        }

        // Each receiver is registered only if the field is null. onStop unregisters it and clears
        // the field, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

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
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Without a bound service this only looks up the seek bar. The full sync happens in
        // onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved first, while audioCacheService still refers to the bound service. The
        // field is cleared further down.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            // The pending flags are cleared along with the bound flags so the next onStart binds
            // again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are looked up again by their lazy getters after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout as onCreate once a delayed ad load is
        // signalled.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }
}
