/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services, an audio service and an audio cache service. onStart binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds the services and unregisters
 * the receivers, so the service fields are null outside that window and their uses guard against
 * null. The playlist and the shown trackIndex are the shared state: getCurrentFileName derives the
 * shown item's uri from them, and broadcasts about a file take effect only when their uri matches
 * it. Play, pause, seek and menu actions call a bound service directly, or send it an intent when
 * it is not bound. showTrack fills the header, status, seek bar and menus for one track, then
 * syncs the controls with the service's playback state.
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

public class Podcast11056_Episode extends AndromoActivity {
    /**
     * Name of this podcast's own cache file. After the cache service binds, and on each later
     * onStart, this file is merged into the shared audio cache file. The LOADED handler accepts
     * either file name.
     */
    private static final String CACHE_FILENAME = "Podcast11056_cache.dat";

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When it is false, the
     * options menu hides its download, cancel and delete items, and the context menu leaves out
     * its two download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One checker shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Callbacks for the two bindings. They are built in onCreate before super.onCreate, so they
     * exist before onStart first binds with them.
     */
    private ServiceConnection audioConnection, cacheConnection;
    /**
     * onStart requests a bind only when neither the bound flag nor the requested flag is set. The
     * requested flags cover the gap before onServiceConnected runs, so a second onStart does not
     * bind twice. onStop clears both pairs. blinkVisible is the visibility the blink timer applies
     * next to the current time text.
     */
    private boolean audioBindRequested, cacheBindRequested, audioServiceBound, cacheBound, blinkVisible;

    /**
     * Taken from the binder in onServiceConnected and cleared on disconnect or in onStop, so it is
     * null whenever no binding is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast manager that carries the service broadcasts; it is obtained first in
     * onCreate because onStart and onStop register and unregister all three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The playlist whose item at trackIndex is shown. It can be replaced by the audio service's
     * own instance, so that both sides read the same current index and playback state.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves this activity's index. It names the podcast in the Show
     * Track analytics event.
     */
    int podcastId = -1;
    /**
     * trackIndex is the playlist position shown on screen, or -1 before any track is shown; it can
     * differ from the track the audio service is on. toolbarTextColor is the colour given to the
     * controls until applyToolbarColor replaces it.
     */
    private int trackIndex = -1, toolbarTextColor = -536870913, toolbarColor;
    private boolean showShareItem = true;
    /**
     * Play mode used by the play button and the context menu's Play entry; onStart reloads it from
     * the podcast preferences. With STREAM, an uncached remote item is streamed. With any other
     * value, startPlayback downloads it instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Main-thread handler that runs the delayed status reset after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    /**
     * Repeats the runnable built in the constructor, which toggles the current time text on each
     * tick.
     */
    private BlinkTimer blinkTimer;

    /**
     * Options menu items kept from onCreateOptionsMenu. They stay null until the menu is inflated,
     * and updateMenuItems and updateGotoItem skip them while null.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText, statusText;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * Finds the seek bar lazily. onStop clears the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Returns the cache service's state for fileName, falling back to defaultStatus when the
     * service is unbound or reports NONE. For example, a track with no cache entry that starts
     * playing shows PLAYING instead of NONE.
     */
    private CacheItem.CacheState getCacheStatus(String fileName, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheState =this.audioCacheService != null ? this.audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;

        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultStatus;
        }

        return cacheState;
    }

    public Podcast11056_Episode() {
        super();

        // On each tick the current time text takes the stored visibility, and the flag is then
        // inverted, so the text alternates between shown and hidden.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Podcast11056_Episode.this.currentTimeText != null) {
                    Podcast11056_Episode.this.currentTimeText.setVisibility((Podcast11056_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    Podcast11056_Episode.this.blinkVisible = !Podcast11056_Episode.this.blinkVisible;
                }
            }
        });

        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();

        // Polls the service once a second. It updates the seek bar and time text only when the
        // service holds this playlist and is on the shown track. It re-posts itself only while the
        // service is playing, so a pause or stop ends the loop. setupSeekBar starts it.
        this.progressUpdater = new Runnable () {
            @Override
            public void run() {
                if ((Podcast11056_Episode.this.seekBar != null) && (Podcast11056_Episode.this.audioService != null) && (Podcast11056_Episode.this.audioService.isPlaying() || Podcast11056_Episode.this.audioService.isPaused())) {
                    boolean playlistActive = ((Podcast11056_Episode.this.playlist != null) && Podcast11056_Episode.this.playlist.isSamePlaylist(Podcast11056_Episode.this.audioService.getPlaylist()));
                    boolean currentTrack = (playlistActive && (Podcast11056_Episode.this.audioService.trackIndex == Podcast11056_Episode.this.trackIndex));

                    if (currentTrack) {
                        int position = Podcast11056_Episode.this.audioService.getPosition();
                        // A position of 0 or less resets the bar and shows 0:00. A position of
                        // 65000 sets the bar to 65000 and the text to formatMillis(65000).
                        if (position > 0) {
                            Podcast11056_Episode.this.seekBar.setProgress(position);
                            Podcast11056_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                        }
                        else {
                            Podcast11056_Episode.this.seekBar.setProgress(0);
                            Podcast11056_Episode.this.setCurrentTimeText("0:00");
                        }
                    }

                    if (Podcast11056_Episode.this.audioService.isPlaying()) {
                        Podcast11056_Episode.this.seekBar.postDelayed(Podcast11056_Episode.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only updates views while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // A state change drives the controls only if four things hold: it comes from
                // player type 2, the intent's item matches the playlist's current item, and that
                // current index is the shown track. Any other state change resets progress and
                // shows the play button, because the shown track is then not the one in the
                // service.
                if ((playerType == 2) &&
                        (Podcast11056_Episode.this.playlist != null) &&
                        (item != null) &&
                        (Podcast11056_Episode.this.playlist.getCurrentIndex() == Podcast11056_Episode.this.trackIndex) &&
                        (item.isSameAs(Podcast11056_Episode.this.playlist.getCurrentItem()))) {
                    // valueOf needs the extra to be a PlaybackState constant name, and it throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    // Playing shows the pause button; every other state shows play.
                    updatePlayPauseButtons((state == AudioService.PlaybackState.Playing));

                    // While playing, the cache state is shown if there is one, such as DOWNLOADED
                    // or STREAMING, and PLAYING otherwise. The goto item is refreshed because the
                    // playing track may have changed.
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        setStatusState(cacheStatus);
                        updateGotoItem();
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        // Paused is the only state that starts the blink timer, so the time
                        // flashes; the other branches stop it and keep the time steady.
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        setStatusState(cacheStatus);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (Podcast11056_Episode.this.playlist != null) {
                            AudioItem nextItem = Podcast11056_Episode.this.playlist.getItem(Podcast11056_Episode.this.trackIndex);

                            if (nextItem != null) {
                                // Buffering is shown only for a remote item the cache service has
                                // not stored, or when no cache service is bound.
                                if (nextItem.isRemote() &&
                                        ((Podcast11056_Episode.this.audioCacheService == null) || (!Podcast11056_Episode.this.audioCacheService.isCached(nextItem.uri)))) {
                                    setStatusMessage(context.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUriText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // isCurrentFile rejects null or empty names, so no position applies while no track
                // is shown.
                boolean currentFile = Podcast11056_Episode.this.isCurrentFile(fileUriText);

                if (currentFile) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    if (Podcast11056_Episode.this.getSeekBar() != null) {
                        Podcast11056_Episode.this.seekBar.setProgress(position);
                        Podcast11056_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    // The position is also saved in the cache, so reopening this track restores it
                    // through restoreSeekProgress.
                    if (Podcast11056_Episode.this.audioCacheService != null) {
                        Podcast11056_Episode.this.audioCacheService.setProgress(fileUriText, position);
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only while this screen shows the same
                // playlist. A broadcast for the index already shown is ignored.
                if (trackIndex != Podcast11056_Episode.this.trackIndex && Podcast11056_Episode.this.isPlaylistActive()) {
                    Podcast11056_Episode.this.showTrack(trackIndex);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the audio service is bound, whichever track
                // failed.
                if (Podcast11056_Episode.this.audioService != null) {
                    Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts. Each branch except LOADED acts only when the
     * intent's uri equals the shown track's uri, and an absent or empty uri never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                if (fileName != null) {
                    // When either the shared cache file or this podcast's file finishes loading,
                    // the cached set may have changed, so the download items are recomputed.
                    if (fileName.equals("audio_cache.dat") || fileName.equals(Podcast11056_Episode.CACHE_FILENAME)) {
                        Podcast11056_Episode.this.updateMenuItems();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                        // A finished download and a file already in the cache are handled the same
                        // way: the progress bar hides, the menus are recomputed and the status
                        // reads DOWNLOADED.
                        Podcast11056_Episode.this.hideDownloadProgress();
                        Podcast11056_Episode.this.updateMenuItems();
                        Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);

                        if ((fromUri != null) &&
                                (Podcast11056_Episode.this.audioCacheService != null) &&
                                (Podcast11056_Episode.this.playlist != null)) {
                            // A progress of -1 means no audio service is on this track. Then only the
                            // DOWNLOADED status is stored and any saved position stays as it was.
                            int progress = -1;
                            // The service's live position is stored with the new state only when
                            // it is on this exact track.
                            if (Podcast11056_Episode.this.isPlayingCurrentTrack()) {
                                progress = Podcast11056_Episode.this.audioService.getPosition();
                            }

                            if (progress != -1) {
                                Podcast11056_Episode.this.audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                Podcast11056_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    // The deleted message stays for 4.5 seconds. The status is then recomputed:
                    // PLAYING or PAUSED if the audio service is in that state, otherwise the cache
                    // state for the shown file.
                    Podcast11056_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));

                    if (Podcast11056_Episode.this.handler != null) {
                        // The runnable reads the service fields when it runs, and null-checks them
                        // again, because a bind or unbind can happen during the delay.
                        Podcast11056_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Podcast11056_Episode.this.audioService != null) {
                                    if (Podcast11056_Episode.this.audioService.isPlaying()) {
                                        Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (Podcast11056_Episode.this.audioService.isPaused()) {
                                        Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (Podcast11056_Episode.this.audioCacheService != null) {
                                        Podcast11056_Episode.this.setStatusState(Podcast11056_Episode.this.audioCacheService.getStatus(Podcast11056_Episode.this.getCurrentFileName()));
                                    }
                                }
                                else if (Podcast11056_Episode.this.audioCacheService != null) {
                                    Podcast11056_Episode.this.setStatusState(Podcast11056_Episode.this.audioCacheService.getStatus(Podcast11056_Episode.this.getCurrentFileName()));
                                }

                                Podcast11056_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }

                    // A long toast confirms the deletion in addition to the temporary status text.
                    Toast.makeText(Podcast11056_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    // A cancelled cache job shows CANCELLED and brings the download item back
                    // through updateMenuItems.
                    Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    // A non-empty error text is shown inside the error_message string. Without
                    // one, the generic ERROR label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Podcast11056_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                    }

                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    String statusExtra = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");

                    if (statusExtra != null) {
                        // The extra is read by name, so the screen shows exactly the state the
                        // cache service stored, and the menus follow it.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusExtra);
                        Podcast11056_Episode.this.setStatusState(state);
                        Podcast11056_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader, acting only for the
     * shown track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown. Then only the received count is
                    // shown, and the progress bar keeps its last values.
                    if (totalSize > 0) {
                        String progressMessage = TimeFormatter.formatByteProgress(
                                context,
                                progress,
                                totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMessage);

                        // Byte counts are longs while ProgressBar takes ints, so both counts are
                        // scaled the same way by toKilobytes before they are used.
                        int progressInt = TimeFormatter.toKilobytes(progress);
                        int maxInt = TimeFormatter.toKilobytes(totalSize);

                        if (Podcast11056_Episode.this.downloadProgress == null) {
                            Podcast11056_Episode.this.downloadProgress = (ProgressBar)Podcast11056_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast11056_Episode.this.downloadProgress != null) {
                            Podcast11056_Episode.this.downloadProgress.setMax(maxInt);
                            Podcast11056_Episode.this.downloadProgress.setProgress(progressInt);
                            // The bar hides once progress reaches max; for example, 5120 of 5120
                            // hides it and 2048 of 5120 shows it.
                            Podcast11056_Episode.this.downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String progressMessage = TimeFormatter.formatByteProgress(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMessage);
                    }

                    // Each progress tick recomputes the menus, so the cancel item appears as soon
                    // as the status turns to downloading.
                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    // Cancellation from the downloader resets both the status text and the
                    // progress bar.
                    Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast11056_Episode.this.hideDownloadProgress();
                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(Podcast11056_Episode.this.getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                    // As with the cache error, a given message is shown inside error_message, and
                    // the ERROR label is shown otherwise; the bar is hidden in both cases.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Podcast11056_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast11056_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                    }

                    Podcast11056_Episode.this.hideDownloadProgress();
                    Podcast11056_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Creates the service connections, then lets the base class build the screen. It then inflates
     * the controls stub, wires the play and pause buttons, resolves the podcast index and restores
     * the shown track index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.audioConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service. If the reference is already
                // empty, the connection is not marked bound and nothing is set up.
                Podcast11056_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

                if (Podcast11056_Episode.this.audioService == null) {
                    return;
                }

                Podcast11056_Episode.this.audioServiceBound = true;
                Podcast11056_Episode.this.setupSeekBar();

                // With a playlist of its own, the screen decides which list the service uses. An
                // empty service gets this one. For the same list, the screen adopts the service's
                // instance so both share its index and state. A different list is replaced only if
                // it is not preparing, playing or paused, so running playback of another list is
                // left alone.
                if (Podcast11056_Episode.this.playlist != null) {
                    Playlist loadedPlaylist = Podcast11056_Episode.this.audioService.getPlaylist();

                    if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                        Podcast11056_Episode.this.audioService.setPlaylist(Podcast11056_Episode.this.playlist);
                        // Player type 2 is the value this screen sends with its intents, and it
                        // checks for the same value in STATE_CHANGED and in the branch below.
                        Podcast11056_Episode.this.audioService.playerType = 2;
                    }
                    else {
                        if (Podcast11056_Episode.this.playlist.isSamePlaylist(loadedPlaylist)) {
                            Podcast11056_Episode.this.playlist = loadedPlaylist;
                        }
                        else {
                            if ((loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                    (loadedPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                    (loadedPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                                Podcast11056_Episode.this.audioService.setPlaylist(Podcast11056_Episode.this.playlist);
                                Podcast11056_Episode.this.audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto-current-track item depends on the service's playlist, so the
                    // options menu is rebuilt.
                    Podcast11056_Episode.this.supportInvalidateOptionsMenu();

                    // If the service is paused on the shown track, blinking starts right away so
                    // the paused state is visible without waiting for a broadcast.
                    if ((Podcast11056_Episode.this.audioService != null) && (Podcast11056_Episode.this.playlist.getCurrentIndex() == Podcast11056_Episode.this.trackIndex)) {
                        if (Podcast11056_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem item = Podcast11056_Episode.this.playlist.getCurrentItem();

                            if ((item != null) && (item.isSameAs(Podcast11056_Episode.this.audioService.getCurrentItem()))) {
                                Podcast11056_Episode.this.stopBlink();
                            }
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen adopts the service's playlist if
                    // it is non-empty, has player type 2 and names this class, by full name or by
                    // name fragment. It then shows the service's current track.
                    Playlist loadedPlaylist = Podcast11056_Episode.this.audioService.getPlaylist();

                    if ((loadedPlaylist != null) && (loadedPlaylist.size() > 0) &&
                            (Podcast11056_Episode.this.audioService.getPlayerType() == 2)) {
                        String thisClassName = Podcast11056_Episode.this.getClass().getName();

                        if (thisClassName.equals(loadedPlaylist.className) || thisClassName.contains(loadedPlaylist.classNameFragment)) {
                            Podcast11056_Episode.this.playlist = loadedPlaylist;
                            Podcast11056_Episode.this.showTrack(Podcast11056_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                Podcast11056_Episode.this.audioServiceBound = false;
                Podcast11056_Episode.this.audioService = null;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Selects the shared cache file and merges this podcast's file into it before any
                // status or progress is read for the shown track.
                Podcast11056_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Podcast11056_Episode.this.cacheBound = true;

                if (Podcast11056_Episode.this.audioCacheService != null) {
                    Podcast11056_Episode.this.audioCacheService.selectFile("audio_cache.dat");
                    Podcast11056_Episode.this.audioCacheService.loadAndMerge(Podcast11056_Episode.CACHE_FILENAME);

                    if (Podcast11056_Episode.this.playlist != null) {
                        AudioItem item = Podcast11056_Episode.this.playlist.getItem(Podcast11056_Episode.this.trackIndex);

                        if (item != null) {
                            Podcast11056_Episode.this.refreshStatus(item.uri);

                            // The saved position is restored only when the service is not on this
                            // track. Otherwise the live position set by setupSeekBar is kept.
                            boolean playlistLoaded = ((Podcast11056_Episode.this.audioService != null) &&
                                    (Podcast11056_Episode.this.playlist.isSamePlaylist(Podcast11056_Episode.this.audioService.getPlaylist())) &&
                                    (Podcast11056_Episode.this.audioService.trackIndex == Podcast11056_Episode.this.trackIndex));

                            if ((!playlistLoaded)) {
                                Podcast11056_Episode.this.restoreSeekProgress(item.uri);
                            }
                        }

                        // The menus are recomputed only when a playlist exists, since download,
                        // cancel and delete all depend on the shown item.
                        Podcast11056_Episode.this.updateMenuItems();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                Podcast11056_Episode.this.cacheBound = false;
                Podcast11056_Episode.this.audioCacheService = null;
            }
        };

        // The base class builds the content view here, so every view lookup comes after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast11056_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub gets the episode controls layout and no inflated id, so the inflated root
            // keeps the id from its own layout. If inflation yields nothing, the stub area is
            // hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views from the controls layout
        // are in the hierarchy. Both buttons also open the context menu on long press.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        // The buttons area opens the same context menu; its click listener is chosen later by
        // updatePlayPauseButtons.
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // The index is resolved only once, keyed by the podcast's activity class name.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11056");
        }

        // A restored trackIndex is kept even when no playlist is loaded yet; onStart shows it once
        // the playlist is fetched.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null) {
                if (this.trackIndex != -1) {
                    this.showTrack(this.trackIndex);
                }
            }
        }

        // Only when a playlist exists and no track was restored is the launching intent's
        // TRACK_INDEX shown, using the manager's current playlist.
        if ((this.playlist != null) && (this.trackIndex == -1)) {
            Intent intent = this.getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast11056_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor read the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Unlike getCacheStatus, this has no fallback: it returns NONE when the cache service is
     * unbound.
     */
    private CacheItem.CacheState getDownloadStatus(String fileName) {
        return (this.audioCacheService != null) ? this.audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    /**
     * True when the service holds this playlist and is positioned on the shown track, whether or
     * not audio is playing.
     */
    private boolean isPlayingCurrentTrack() {
        return (this.audioService != null) &&
                (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        (this.audioService.trackIndex == this.trackIndex));
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * A null or empty name never counts as current, even when getCurrentFileName also returns an
     * empty string.
     */
    private boolean isCurrentFile(String fileName) {
        return ((fileName != null) && (fileName.length() > 0) && fileName.equals(this.getCurrentFileName()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label, so PAUSED shows
     * the paused label, for example.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (this.statusText == null) {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Returns the shown item's uri, which keys every cache lookup. It returns an empty string when
     * there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        String fileName = "";

        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);

            if (item != null) {
                fileName = item.uri;
            }
        }

        return fileName;
    }

    /**
     * Resets the bar and the time text to the start, but leaves the saved cache progress as it is.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Stops the blink timer and forces the current time visible, so the time is steady while
     * playing, stopped or preparing.
     */
    private void startBlink() {
        if ((this.blinkTimer != null) && (this.currentTimeText != null)) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer; it is called for the paused state, so the time text flashes.
     */
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Re-finds the seek bar every time. With a bound service, it either mirrors the prepared
     * player on the shown track or shows the cached progress. It then installs the drag listener
     * and sets the play and pause buttons.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((this.seekBar != null) && (this.audioService != null)) {
            boolean playlistActive = ((this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
            boolean currentTrack = (playlistActive && (this.audioService.trackIndex == this.trackIndex));

            if (this.audioService.isPrepared() && currentTrack) {
                // The max is the service's duration in ms, so bar progress and seekTo use the same
                // unit. It is set before progress because SeekBar clamps progress to its max.
                this.seekBar.setMax(this.audioService.getDuration());

                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of 0 or less is shown as 0:00 in the total time text.
                this.setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

                // The once-a-second progressUpdater starts only while audio is actually playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                // When the player is not prepared or is on another track, the position saved in
                // the cache is shown; a saved 120000, for example, puts the bar at 120000.
                int progress = 0;
                AudioItem item = (this.playlist != null) ? this.playlist.getItem(this.trackIndex) : null;

                if ((this.audioCacheService != null) && (item != null)) {
                    progress = this.audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {}

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. Programmatic setProgress calls also arrive here
                    // with fromUser false, and they must not seek.
                    if (fromUser) {
                        if (Podcast11056_Episode.this.audioService != null) {
                            boolean playlistActive = ((Podcast11056_Episode.this.playlist != null) && Podcast11056_Episode.this.playlist.isSamePlaylist(Podcast11056_Episode.this.audioService.getPlaylist()));
                            boolean currentTrack = (playlistActive && (Podcast11056_Episode.this.audioService.trackIndex == Podcast11056_Episode.this.trackIndex));

                            if (currentTrack) {
                                // The service seeks only when it is on the shown track. Otherwise
                                // the drag just sets the position the next play starts from,
                                // through getSeekPosition and the cache.
                                Podcast11056_Episode.this.audioService.seekTo(progress);
                            }

                            Podcast11056_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            if (Podcast11056_Episode.this.audioCacheService != null) {
                                Podcast11056_Episode.this.audioCacheService.setProgress(Podcast11056_Episode.this.getCurrentFileName(), progress);
                            }
                        }
                    }
                }
            });

            // The play/pause buttons reflect whether the service is playing this exact track, not
            // just any track.
            boolean isPlaying = (this.audioService.isPlaying() && currentTrack);

            this.updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the menu
     * only if a visibility changed. Without a cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean optionsMenuDirty = false;

        if ((this.audioCacheService != null) && (this.playlist != null)) {
            String fileName = this.getCurrentFileName();

            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Downloadable means a remote item that is not yet cached, so local items never offer
            // download or cancel.
            boolean downloadable = ((item != null) && item.isRemote() && (!this.audioCacheService.isCached(fileName)));

            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                // Download is offered only if canDownload allows the file's current state.
                boolean newVisible = downloadable && this.canDownload(fileName);

                if (visible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    optionsMenuDirty = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                // Cancel is offered here only while the file's state is DOWNLOADING.
                boolean newVisible = downloadable && this.isDownloading(fileName);

                if (visible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    optionsMenuDirty = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                // Delete is offered for a remote item that is already in the cache.
                boolean newVisible = (item != null) && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileName());

                if (visible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    optionsMenuDirty = true;
                }
            }
        }
        else {
            if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
                this.downloadItem.setVisible(false);
                optionsMenuDirty = true;
            }

            if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
                this.cancelDownloadItem.setVisible(false);
                optionsMenuDirty = true;
            }

            if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
                this.deleteItem.setVisible(false);
                optionsMenuDirty = true;
            }
        }

        // The menu is invalidated once at the end, however many items changed.
        if (optionsMenuDirty) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * The goto item is shown when the service holds this playlist and the playlist's current index
     * is not the shown track. The menu is invalidated only on a change.
     */
    private void updateGotoItem() {
        if (this.goToCurrentItem != null) {
            boolean visible = this.goToCurrentItem.isVisible();
            boolean newVisible = ((this.audioService != null) &&
                    (this.trackIndex != -1) &&
                    (this.isPlaylistActive()) && (!isCurrentTrack()));

            if (visible != newVisible) {
                this.goToCurrentItem.setVisible(newVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows exactly one of play or pause. The whole buttons area gets the matching listener, so a
     * tap anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the view up lazily, so the call is harmless before the controls exist.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * The seek bar's progress, in ms, is where the next playback starts. It is 0 when there is no
     * seek bar.
     */
    private int getSeekPosition() {
        int progress = 0;

        if (this.getSeekBar() != null) {
            progress = this.seekBar.getProgress();
        }

        return progress;
    }

    /**
     * Applies the same state handling as the STATE_CHANGED broadcast, but reads the state from the
     * service directly. It is called at the end of showTrack.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);

            // Unlike the broadcast handler, this does not check that the service's track is the
            // shown one before updating status.
            AudioService.PlaybackState state = this.audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                this.setupSeekBar();
                this.startBlink();
                CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                setStatusState(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                this.stopBlink();
                this.setStatusState(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                this.resetProgress();
                this.startBlink();
                CacheItem.CacheState cacheStatus = this.getCacheStatus(this.getCurrentFileName(), CacheItem.CacheState.STOPPED);
                this.setStatusState(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                this.startBlink();
                if (this.playlist != null) {
                    AudioItem workingItem = this.playlist.getItem(this.trackIndex);
                    if (workingItem != null) {
                        if (workingItem.isRemote() &&
                                ((this.audioCacheService == null) || (!this.audioCacheService.isCached(workingItem.uri)))) {
                            String buffering = this.getString(R.string.buffering);
                            this.setStatusMessage(buffering);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the raw cache state for fileName; nothing is done while the cache service is unbound.
     */
    private void refreshStatus(String fileName) {
        if (this.audioCacheService != null) {
            CacheItem.CacheState state = this.audioCacheService.getStatus(fileName);
            this.setStatusState(state);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackIndex is persisted to the bundle for future reference.
        outState.putInt("Track", this.trackIndex);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads the playlist and shows the saved or launching track, reloads the play mode, binds both
     * services if needed, registers the receivers and sets up the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast11056_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            int trackIndex;

            // A saved trackIndex wins over the intent. An intent index of -1 shows nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.showTrack(trackIndex);
            }
            else {
                Intent intent = this.getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }

        // The preference is re-read on every start, so changes made in the preferences screen take
        // effect after returning.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ((this.audioServiceBound) || (this.audioBindRequested)) {
            // already bound
        }
        else {
            this.audioBindRequested = true;

            // BIND_AUTO_CREATE creates the audio service if needed. The START action and player
            // type 2 travel with the bind intent.
            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;

            Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            this.startService(serviceIntent);
            this.bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ((this.cacheBound) && (this.audioCacheService != null)) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge(Podcast11056_Episode.CACHE_FILENAME);
        }

        // Only create and register the receiver once, or
        // the receiver will get multiple callbacks.
        if (this.audioServiceReceiver == null) {
            // The filter lists the actions the audio receiver branches on.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            // The downloader filter covers its DOWNLOADED, PROGRESS, CANCELLED and ERROR actions.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheReceiver == null) {
            // The cache filter covers the actions the cache receiver handles, apart from LOADED
            // and DOWNLOADING.
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // The services may still be binding at this point. setupSeekBar does nothing without the
        // audio service, and it runs again from onServiceConnected.
        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while the service reference is still held.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        // Each binding is released only if it completed, and its requested flag is cleared so the
        // next onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // The cached views are dropped, so the next lookups find them again.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A backgroundColor of -1 leaves the controls and header backgrounds unchanged; the text
     * colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout)this.findViewById(R.id.episode_header);

            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    /**
     * A textColor of -1 means the colour is derived from the toolbar theme attribute. The
     * resulting colour tints the play and pause icons and colours the time, status, track and date
     * texts.
     */
    private void applyToolbarColor(int textColor){
        if (textColor == -1) {
            int textColorInt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            // A missing theme attribute resolves to 0 and keeps the current toolbarTextColor.
            if (textColorInt != 0) {
                textColorInt = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textColorInt));
                this.toolbarTextColor = textColorInt;
            }
        }
        else {
            this.toolbarTextColor = textColor;
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colours with the text colour while keeping its shape.
            play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarTextColor);
        }

        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarTextColor);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarTextColor);
        }

        TextView trackText = (TextView)this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.toolbarTextColor);
        }

        TextView dateText = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarTextColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Keeps the four items that updateMenuItems and updateGotoItem toggle later. The share item is
     * shown as an action with its icon, or removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater as well and finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Computes every item's visibility from scratch each time the menu is prepared, so it corrects
     * anything the incremental updates missed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentItem != null) {
            boolean visible = (this.playlist != null) && (this.audioService != null);

            if (visible) {
                boolean matchingPlaylists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean trackFound = (this.playlist.getCurrentIndex() != -1);
                boolean currentTrack = this.playlist.getCurrentIndex() == this.trackIndex;

                // Goto is shown when the service holds this playlist, the playlist has a current
                // index and that index is not the shown track.
                visible = matchingPlaylists && trackFound && (!currentTrack);
            }

            this.goToCurrentItem.setVisible(visible);
        }

        if ((Podcast11056_Episode.downloadsEnabled) && (this.audioCacheService != null) && (this.playlist != null)) {
            String fileName = this.getCurrentFileName();

            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean enabled = ((item != null) && item.isRemote() && (!this.audioCacheService.isCached(fileName)));

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(enabled && this.canDownload(fileName));
            }

            if (this.cancelDownloadItem != null) {
                // Here cancel is shown for a file that is queued or downloading.
                this.cancelDownloadItem.setVisible(enabled && this.isQueuedOrDownloading(fileName));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible((item != null) && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileName()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu from the item and the service states. Without a cache service or
     * a playlist, the menu has only its title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((this.audioCacheService != null) && (this.playlist != null)) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = ((item != null) && item.isRemote() && (!this.audioCacheService.isCached(this.getCurrentFileName())));

            // For a downloadable item, download entries depend on downloadsEnabled and
            // canDownload, and cancel appears while the file is queued or downloading.
            if (downloadable) {
                if (Podcast11056_Episode.downloadsEnabled) {
                    if (this.canDownload(this.getCurrentFileName())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (this.isQueuedOrDownloading(this.getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the item is not streaming, downloading, downloaded,
                // playing or paused. The NONE default counts as streamable.
                CacheItem.CacheState cacheStatus = this.getCacheStatus(this.getCurrentFileName(), CacheItem.CacheState.NONE);

                if ((cacheStatus != CacheItem.CacheState.STREAMING) &&
                        (cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
                        (cacheStatus != CacheItem.CacheState.DOWNLOADED) &&
                        (cacheStatus != CacheItem.CacheState.PLAYING) &&
                        (cacheStatus != CacheItem.CacheState.PAUSED)) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if ((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Not downloadable means local or already cached. With no audio service,
                // isPlayingCurrentTrack is false, so Play is added without touching the null
                // service.
                if (this.audioService == null) {
                    if ((!this.isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if ((!this.isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if ((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if ((this.isPlayingCurrentTrack()) && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar is past the start. It reads the field, which is
            // null until the bar is first looked up.
            if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file.
            if (this.audioCacheService.isCached(this.getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Other ids go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);

                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        // The play pending intent is built from the playlist and the shown track.
                        // A fresh request code keeps it distinct from earlier pending intents.
                        PendingIntent pendingIntent = Podcast11056.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(this.getCurrentFileName(), false, true, pendingIntent);
                        }
                        else {
                            // Without a bound cache service, the same download is requested
                            // through an intent to the cache service, with autoplay and the
                            // pending intent as extras.
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent);
                        }

                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play", "Podcast11056");
                    }
                }

                break;

            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                break;

            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileName());
                }

                break;

            case 14:
                // The Stream entry always uses STREAM mode, whatever the preference says.
                this.startPlayback(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play", "Podcast11056");
                break;

            case 15:
                // The Play entry uses the preferred mode, like the play button does.
                this.startPlayback(this.playerType);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play", "Podcast11056");
                break;

            case 16:
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }

                break;

            case 17:
                if (this.isPlaylistActive()) {
                    // Stop is sent as an intent, and only when the service holds this playlist.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                break;

            case 18:
                if (this.isPlaylistActive()) {
                    // The service seeks to 0 and the saved position of the playlist's current item
                    // is reset. The bar is reset only when that item is the shown one.
                    this.audioService.seekTo(0);

                    if ((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem nextItem = this.playlist.getCurrentItem();

                        if (nextItem != null) {
                            this.audioCacheService.setProgress(nextItem.uri, 0);
                        }
                    }

                    if ((this.getSeekBar() != null) && (this.isPlayingCurrentTrack())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                break;

            case 19:
                if (this.audioCacheService != null) {
                    // Deletion goes through the bound service if there is one, and through a
                    // DELETE intent to the cache service otherwise; the DELETED broadcast then
                    // updates the screen.
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileName());
                }
                else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                    this.startService(intent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the toolbar items. Stop, rewind, download, cancel and delete mirror the context menu
     * actions; goto, share and preferences are handled only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                break;

            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    // As in the context menu, rewinding the service also clears the saved position
                    // of the playlist's current item.
                    this.audioService.seekTo(0);

                    if ((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem nextItem = this.playlist.getCurrentItem();

                        if (nextItem != null) {
                            this.audioCacheService.setProgress(nextItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null) {
                        if (this.isPlayingCurrentTrack()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFileName(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                break;

            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileName());
                }

                break;

            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileName());
                }
                else {
                    Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                    startService(serviceIntent);
                }

                break;

            case R.id.goto_current_track:
                String message = "";
                if (this.playlist != null) {
                    // Jumps to the playlist's current index. A toast explains when there is no
                    // current track or no playlist.
                    int trackIndex = this.playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                    else {
                        message = this.getString(R.string.no_current_track);
                    }
                }
                else {
                    message = this.getString(R.string.error_no_playlist);
                }

                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                // The share text is the title, then in parentheses the artist, album and formatted
                // date that are present, then the uri. For example, title Ep 1 with artist A and
                // no album or date gives Ep 1 (A) followed by the uri, which is placed into
                // listening_to.
                String audioUrlText = "";
                String title = "";

                String itemTitle = this.getTitle().toString();
                title = itemTitle;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if ((artist != null) && (artist.length() > 0)) {
                                itemTitle += artist;
                                if ((album != null) && (album.length() > 0)) {
                                    itemTitle += (", " + album);
                                }

                                if ((date != null) && (date.length() > 0)) {
                                    // A date that cannot be parsed is left out of the share text.
                                    Date pubDate = DateParser.parse(date);

                                    if (pubDate != null) {
                                        itemTitle += ", ";
                                        itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if ((album != null) && (album.length() > 0)) {
                                itemTitle += album;
                                if ((date != null) && (date.length() > 0)) {
                                    Date pubDate = DateParser.parse(date);

                                    if (pubDate != null) {
                                        itemTitle += ", ";
                                        itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if ((date != null) && (date.length() > 0)) {
                                Date pubDate = DateParser.parse(date);

                                if (pubDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            itemTitle += ")";
                        }

                        itemTitle += " ";

                        itemTitle += audioItem.uri;
                        audioUrlText = itemTitle;
                    }

                    title = audioUrlText;
                }

                // A plain-text send intent lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                this.startActivity(intent);

                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * setIntent makes later getIntent calls, including onStart's, see the new TRACK_INDEX. The
     * playlist is replaced only when the manager has one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast11056_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Starts playing the shown track if its index is valid. Local and asset items play directly.
     * Remote non-live items play from the cache if cached, stream in STREAM mode, or are
     * downloaded otherwise when canDownload allows it.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null) {
            boolean validTrack = this.playlist.isValidIndex(this.trackIndex);

            if (validTrack) {
                if (this.audioService != null) {
                    // The service gets this playlist before the PLAY intent, so the TRACK_INDEX
                    // extra refers to it. When the service is not bound yet, only the intent is
                    // sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                }

                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null) {
                    // Local files and assets play directly. The start position is the seek bar's
                    // value, which is also saved as the track's progress.
                    if (item.isLocal() || item.isAsset()) {
                        Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                        int seek = this.getSeekPosition();
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seek);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(item.uri, seek);
                        }

                        setStatusState(CacheItem.CacheState.PLAYING);

                        this.startAudioService(serviceIntent);
                    }
                    else if (!item.isLiveStream() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isCached(item.uri)) {
                                // Cool, we've got a cached version. Just play that instead.
                                Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                int seek = this.getSeekPosition();
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seek);

                                this.audioCacheService.setProgress(item.uri, seek);

                                // The status shows STREAMING if the service is already streaming
                                // this file, and PLAYING otherwise.
                                CacheItem.CacheState playbackState = (this.audioService != null) && (this.isCurrentFile(this.audioService.getCurrentItem().uri)) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                setStatusState(playbackState);

                                this.startAudioService(serviceIntent);
                            }
                            else if (playerType == PlayerType.STREAM) {
                                // No cached version. Just start streaming instead.
                                Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                int seek = this.getSeekPosition();
                                serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seek);

                                this.audioCacheService.setProgress(item.uri, seek);

                                // The reverse check: PLAYING if the service is already playing
                                // this file locally, and STREAMING otherwise.
                                CacheItem.CacheState playbackState = (this.audioService != null) && (this.isCurrentFile(this.audioService.getCurrentItem().uri)) && this.audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                setStatusState(playbackState);

                                this.startAudioService(serviceIntent);
                            }
                            else if (this.canDownload(item.uri)) {
                                // Streaming was not requested: start the download if possible.

                                String fileName= item.uri;

                                if ((fileName != null) && (fileName.length() > 0)) {
                                    // The download starts only when storage is available. The bar
                                    // position is saved first, so playback after the download can
                                    // resume from it.
                                    if (StorageUtils.isStorageAvailable()) {
                                        int progress = this.getSeekPosition();
                                        this.audioCacheService.setProgress(item.uri, progress);

                                        boolean success = this.audioCacheService.downloadFile(fileName, true);
                                        // A false result from downloadFile is reported as a toast.
                                        if (!success) {
                                            String message = this.getString(R.string.error_unable_to_start_download);
                                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        String message = this.getString(R.string.error_external_storage_not_available);
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // A remote item cannot play here without the cache service, so the
                            // user is told the cache is unavailable.
                            String message = this.getString(R.string.error_unable_to_access_cache);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist and is on the shown track. The cache entry is
     * marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean playlistActive = ((this.audioService != null) &&
                (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
        boolean currentTrack = (playlistActive && (this.audioService.trackIndex == this.trackIndex));

        if ((playlistActive && currentTrack)) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            this.startService(new Intent ("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * An index with no item is ignored, and trackIndex stays unchanged. Otherwise the header,
     * status, seek range, saved position, menus and controls are refreshed for the item, and a
     * Show Track event is logged.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);

            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String date = "";

                if ((item.date != null) && (item.date.length() > 0)) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();

                    if (pubDate != null) {
                        // A parsed date is shown as an abbreviated relative time with minute
                        // resolution. A date that cannot be parsed is shown as given.
                        CharSequence dateSequence = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = dateSequence.toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)this.findViewById(R.id.track_text);
                String trackPrefix = "";
                if ((trackIndex != -1) && (this.playlist != null)){
                    // x_of_y takes a 1-based position: index 0 of a 12-item list shows 1 and 12.
                    trackPrefix = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPrefix);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)this.findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)){
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead of leaving the
                    // previous track's text.
                    if (description != null) {
                        descriptionText.setText(description);
                    }
                    else {
                        descriptionText.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeadingText = (TextView)this.findViewById(R.id.artist_heading);
                View artistDivider = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status starts from the cache state; syncWithService below overrides it when
                // the audio service is bound.
                this.refreshStatus(item.uri);

                CacheItem.CacheState currentDownloadStatus = this.getDownloadStatus(item.uri);

                // The download bar stays visible only while this track is downloading.
                if (currentDownloadStatus != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // item.duration is in seconds while the bar uses ms, so 90 becomes a max of 90000.
                // The max is set before restoreSeekProgress, so the restored position is not
                // clamped by an older, shorter max.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                this.restoreSeekProgress(item.uri);

                this.updateGotoItem();
                this.updateMenuItems();
                // Syncing runs last, so the service's live state overrides the cached status and
                // the restored controls.
                this.syncWithService();

                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")",
                        "Show Track", title);
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A position of 0, or an unbound cache service,
     * leaves the bar as it is.
     */
    private void restoreSeekProgress(String fileName) {
        if (this.audioCacheService != null) {
            int cachedSeekPosition = this.audioCacheService.getProgress(fileName);

            if (cachedSeekPosition > 0) {
                if (this.getSeekBar() != null) {
                    this.seekBar.setProgress(cachedSeekPosition);
                    this.setCurrentTimeText(TimeFormatter.formatMillis(cachedSeekPosition));
                }
            }
        }
    }

    /**
     * Sends the play intent. If already bound, the seek bar is set up at once; otherwise a bind is
     * requested and onServiceConnected does the setup.
     */
    private void startAudioService(Intent serviceIntent) {
        this.startService(serviceIntent);

        if (this.audioServiceBound) {
            this.setupSeekBar();
        }
        else {
            this.audioBindRequested = true;
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True for QUEUED or DOWNLOADING, and false when no cache service is bound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.audioCacheService.getStatus(fileName);

        return (state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Allows a download unless the file is queued, downloading, downloaded or playing, so after
     * CANCELLED or ERROR it is offered again. It is false when no cache service is bound.
     */
    private boolean canDownload(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.audioCacheService.getStatus(fileName);

        return (state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * True only for DOWNLOADING. A queued file does not count.
     */
    private boolean isDownloading(String fileName) {
        return (this.audioCacheService != null) ?
                (this.audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING) :
                false;
    }

    /**
     * Click listener for the pause button and for the buttons area while playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Podcast11056_Episode.this.pausePlayback();
        }
    }

    /**
     * Starts playback in the preferred mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Podcast11056_Episode.this.startPlayback(Podcast11056_Episode.this.playerType);
            Podcast11056_Episode.this.getActivityTitleForAnalytics();
            Analytics.logEvent(Podcast11056_Episode.this.getActivityTypeForAnalytics(), "Play", "Podcast11056");
        }
    }

    /**
     * Adds an entry only if its id is not present yet, so the same id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);

        if (item == null) {
            menu.add(0, id, 0, title);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }
}
