/*
 * Shows one episode of a podcast playlist and lets the user play, stream, download, cancel, delete
 * and share it. In onStart the activity binds the playback service and the cache service and
 * registers three local broadcast receivers; onStop undoes all of it. The shown track (playlist
 * plus trackIndex) is the shared state. Button clicks, menu items and service callbacks all read
 * it, and showTrack changes it. Commands go to the services as action intents or direct calls.
 * State comes back as broadcasts, which update the seek bar, the status text, the play/pause
 * buttons and the visibility of the options menu items. The same -1 sentinel marks a missing track
 * index throughout.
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
 * A detail screen for one episode. It depends on AndromoActivity for the toolbar, the analytics
 * names and the parent navigation. Most UI updates tolerate missing views and unbound services, so
 * every helper checks for null before it touches a view or a service.
 */
public class Podcast11072_Episode extends AndromoActivity {

    /**
     * Null until it is loaded from Podcast11072_PlaylistManager or adopted from the playback
     * service. When the service already holds an equal playlist (isSamePlaylist), this field is
     * switched to the service's instance, so getCurrentIndex then reflects the service's position.
     */
    private Playlist playlist;
    /**
     * The value -1 means not yet resolved. onCreate looks it up once through
     * AppUtils.getActivityIndex, and showTrack passes it to AppUtils.getActivityName to build the
     * analytics category.
     */
    int appId = -1;

    // Shown track
    private int trackIndex = -1;

    /**
     * Static, so every instance of this screen shares it. It gates the download items in the
     * context menu and in onPrepareOptionsMenu.
     */
    private static boolean allowDownload = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the item from the menu.
     */
    private boolean showShare = true;

    /* Options menu items */
    private MenuItem goToCurrentTrackItem;
    /**
     * These menu references are captured in onCreateOptionsMenu and stay null until the menu has
     * been created. refreshMenuItems and onPrepareOptionsMenu null-check them.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Handler for delayed UI updates
    private final Handler uiHandler = new Handler();

    /* Audio playback */
    private AudioService audioService;
    /**
     * Set before bindService is called, so that onStart does not start a second bind while the
     * first connection is still pending. onStop resets it.
     */
    private boolean audioServiceBindRequested;
    /**
     * Becomes true only in onServiceConnected, and only if the binder produced a service instance.
     * startAndBindService uses it to choose between binding and refreshing the seek bar directly.
     */
    private boolean audioServiceBound;
    /**
     * Non-null only between registration in onStart and unregistration in onStop. The null check
     * in onStart therefore prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /* Audio cache */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same requested/bound pattern as the audio service flags. Both are reset in
     * onStop.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /* Local broadcast manager */
    private LocalBroadcastManager localBroadcastManager;

    /* UI view references */
    private ProgressBar downloadProgress;
    /**
     * The view fields below are looked up lazily on first use. onStop clears statusTextView and
     * seekBar, so they are found again after a restart.
     */
    private TextView statusTextView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /* Current time blinker */
    private boolean timeBlinkOn;

    /**
     * A single static checker shared by all instances. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Theme/color */
    private int toolbarColor;
    private int textColor = -536870913;

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same category string is passed as the first argument of Analytics.logEvent when a
        // play is started.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11072_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Reports whether up-navigation to a parent screen is possible. The decision is delegated
        // to the shared static checker.
        return parentChecker.isReachable(this, "material");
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

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /** Listener for play button click */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the playerType field, which onStart reloads from PodcastPreferences. The
            // context menu's Stream entry instead forces PlayerType.STREAM.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11072");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Decides how the shown track is played. Local and asset items are played at once. Live
     * streams are ignored. A remote item is played if it is cached, streamed if playerType is
     * STREAM, and downloaded otherwise. Nothing happens without a playlist or a valid trackIndex.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to the service before any PLAY intent. The TRACK_INDEX sent
                // in that intent must index into the same list, so this order matters.
                audioService.setPlaylist(playlist);
                // The value 2 is also sent as PLAYER_TYPE with every PLAY intent. The
                // STATE_CHANGED receiver and the service-restore path in onServiceConnected
                // compare against the same value.
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local items are always played. Otherwise check cache for availability.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    // The slider position (in milliseconds, since the seek bar max is a duration
                    // in ms) becomes SEEK_TO, so playback resumes where the slider shows. It is
                    // also stored in the cache so restoreSeekProgress finds it later.
                    int seekProgress = getSeekProgress();
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekProgress);
                    }
                    // The status is shown immediately instead of waiting for the service's first
                    // STATE_CHANGED broadcast.
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(playIntent);
                } else if (audioItem.isLiveStream()) {
                    // Nothing to play here
                } else if (audioItem.isRemote()) {
                    // Else if online, play according to player type
                    if (audioCacheService != null) {
                        String fileName = audioItem.uri;
                        // The cache is keyed by the item's uri. A hit plays the local copy
                        // regardless of playerType.
                        if (audioCacheService.isCached(fileName)) {
                            Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);

                            audioCacheService.setProgress(audioItem.uri, seekProgress);

                            // If the service is streaming this file from an earlier request, show streaming
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            // The service may still be streaming this same file from an earlier
                            // request, for example if the download finished mid-stream. In that
                            // case the status says STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            updateStatusText(cacheState);
                            startAndBindService(playIntent);
                            // The return keeps a cached item out of the stream/download decision
                            // below.
                            return;
                        }

                        // If this is supposed to be streamed, stream
                        if (playerType == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);

                            audioCacheService.setProgress(audioItem.uri, seekProgress);

                            // If the service is already playing this file from cache, show playing
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            // This mirrors the cached case. If the service is already playing this
                            // file from local storage, the status says PLAYING instead of
                            // STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isLocalPlayback()) {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }

                            updateStatusText(cacheState);

                            startAndBindService(playIntent);
                        } else {
                            // Item not available for offline playing, start download
                            if (!canDownload(audioItem.uri)) {
                                return;
                            }

                            String realFileName = audioItem.uri;
                            if (realFileName == null || realFileName.length() == 0) {
                                return;
                            }

                            // Is external storage writable
                            if (!StorageUtils.isStorageAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // If so, store position in cache service ...
                            audioCacheService.setProgress(audioItem.uri, getSeekProgress());

                            // ... and start download
                            if (!audioCacheService.downloadFile(realFileName, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Remote items need the cache service to check availability. If it is not
                        // bound yet, or was unbound, the user gets a toast instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /** Listener for pause button click */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Has no effect unless the service is on this playlist and this track (see
            // pauseCurrentTrack).
            pauseCurrentTrack();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * When the service connects, this reconciles the activity's playlist with the service's
     * playlist and refreshes the controls. When the activity has no playlist of its own, it adopts
     * the service's playlist instead.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            // Get service instance
            audioService = (AudioService) ((ServiceBinder) b).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Attach listener for seek bar
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Four cases follow. With an empty service, this playlist is installed. With an
                // equal playlist, the service's instance is adopted so current-index checks match
                // the service. If the service is preparing, playing or paused on another playlist,
                // it is left alone so opening this screen does not interrupt that playback. Any
                // other different playlist is replaced.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist - set this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // Leave playlist intact
                } else {
                    // Playlist is different, set this one instead
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again now that audioService is known, so the
                // go-to-current-track item can appear.
                supportInvalidateOptionsMenu();

                // Current track is paused in the service: blink the time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist. This
                // happens only for player type 2, and only if the service recorded this activity's
                // class name or a fragment of it. Playback started from an unrelated screen is
                // therefore not shown here.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String contextText = getClass().getName();
                    if (contextText.equals(servicePlaylist.className) || contextText.contains(servicePlaylist.classNameFragment)) {
                        // Restore playlist only if it belongs to this activity
                        playlist = servicePlaylist;

                        // Show track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The references are cleared, so later calls see the service as missing and fall back
            // to intents or no-ops.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache files after the cache service connects. It then refreshes the status, the
     * seek position and the menu for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder b) {
            // Get service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
            // This is set even when the service instance is null. onStart then skips rebinding,
            // and onStop still unbinds.
            cacheBound = true;
            boolean playing = false;

            if (audioCacheService != null) {
                // Select the cache files
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11072_cache.dat");

                if (playlist != null) {
                    // Update status text based on cache
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The track counts as playing when the service holds this playlist with
                        // the same trackIndex. The live position then comes from setupSeekBar and
                        // progressRunnable instead of the saved one.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.trackIndex == trackIndex) {
                                playing = true;
                            }
                        }

                        // Outside live playback, the slider is moved to the position last stored
                        // in the cache for this uri.
                        if (!playing) {
                            // Load last played position
                            restoreSeekProgress(item.uri);
                        }
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick of the timer toggles the current-time view between visible and invisible.
     * syncWithService and the state receiver start the timer when paused and stop it otherwise.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second while the service is playing. It stops
     * rescheduling itself once playback pauses or stops, and setupSeekBar posts it again when
     * playback restarts.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            final SeekBar seek = seekBar;
            // The seekBar field is read on each run. onStop nulls it, so a pending run returns
            // early and the loop ends.
            if (seek == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // The slider moves only when the service is on this playlist and on the shown track.
            // Otherwise another track's position would be drawn here.
            boolean isCurrentTrack = isPlaylist && audioService.trackIndex == trackIndex;
            if (isCurrentTrack) {
                int pos = audioService.getPosition();
                // A position of 0 or less shows 0:00 rather than a formatted time.
                if (pos > 0) {
                    seek.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seek.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seek.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the view up on first use. Later calls return the cached field until onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status wins unless it is NONE. For example, while a downloaded file plays,
     * getStatus returns DOWNLOADED, so the label shows DOWNLOADED rather than the PLAYING
     * fallback. Without a cache service the fallback is always used.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getStatus(fileName)
                : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : fallback;
    }

    /**
     * An argument of -1 means the color is derived from the toolbar_theme attribute. If that
     * attribute resolves to 0, the previous value of the textColor field is kept. Any other
     * argument is stored as is. The stored color then tints the play/pause icons and all header
     * text views.
     */
    private void applyThemeColor(int textColor) {
        // Apply color to play and pause buttons and texts
        if (textColor == -1) {
            int podcastToolbarColorThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (podcastToolbarColorThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, podcastToolbarColorThemeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.textColor);
        }
        TextView combinedTimeView = (TextView)findViewById(R.id.time_total);
        if (combinedTimeView != null) {
            combinedTimeView.setTextColor(this.textColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.textColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.textColor);
        }
    }

    /**
     * startService comes first, so the service keeps running after this activity unbinds in
     * onStop. If the service is already bound, no new onServiceConnected will arrive, so the seek
     * bar is refreshed directly.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the item only when its id is not already in the menu, so each of the ids 11 to 19
     * appears at most once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResourceId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        // Items that are not remote, or are already cached, offer only play, pause and stop.
        // Download and stream entries would have no meaning for them.
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentFile())) {
            // Show only play, pause and stop
            if (audioService == null) {
                // With no service, isServicePlayingThisTrack is false, so the negation
                // short-circuits and Play is added without calling isPlaying on the null service.
                if (!isServicePlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isServicePlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isServicePlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries are offered only while the file is not queued, downloading,
            // downloaded or playing.
            if (allowDownload && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            // Allow cancelling a queued or running download
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Show stream option unless the file is streaming, downloading, downloaded, playing or paused
            boolean download = false;
            String file = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(file);
                download = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
            }

            if (download) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isServicePlayingThisTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind should be always accessible (if started)
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because of the early return above.
        if (audioCacheService.isCached(getCurrentFile())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: { // Download & Play
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // The PendingIntent is built to play this track from this playlist. It is handed
                // to the cache service so playback can start once the download completes.
                int requestCode = RequestCodes.next();
                PendingIntent intentToPlay = Podcast11072.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false, true, intentToPlay);
                } else {
                    // Without a bound cache service, the same download is requested through a
                    // DOWNLOAD intent carrying the uri and the autoplay extras.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", intentToPlay);
                    startService(intent);
                }
                break;
            }
            case 12: { // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: { // Stream
                playEpisode(PlayerType.STREAM);
                break;
            }
            case 15: { // Play
                playEpisode(playerType);
                break;
            }
            case 16: { // Pause
                // Pausing is limited to the case where the service is on this playlist and on this
                // track.
                if (isServicePlayingThisTrack()) {
                    pauseCurrentTrack();
                }
                return true;
            }
            case 17: { // Stop
                // STOP is sent only when the service holds this playlist, so playback started from
                // another playlist is not stopped from here.
                if (isServicePlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // Rewind
                // Same as Menu: Rewind
                if (isServicePlaylistActive()) {
                    // Rewinds the service and zeroes the saved progress of the playlist's current
                    // item, which may differ from the track shown. The slider is reset only when
                    // the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isServicePlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: { // Delete downloaded file
                // Same as Menu: Delete
                if (audioCacheService != null) {
                    // As with download, an intent is used when the cache service is not bound.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11072");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11072_activity_title);

        // Inflate episode controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                // Stub was not properly inflated
                musicControls.setVisibility(View.GONE);
            }
        }

        // Setup play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // All three views share one context menu, so a long press on any of them opens the
            // menu built in onCreateContextMenu.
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (appId == -1) {
            appId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11072");
        }

        // Setup track from saved state
        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex. onStart prefers trackIndex over the
            // intent's TRACK_INDEX once the playlist is loaded, so the same episode comes back
            // after recreation.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Setup track from intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives -1. showTrack ignores invalid indexes, so trackIndex then
                // stays unchanged.
                int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);

                // Reload the playlist from the playlist manager
                playlist = Podcast11072_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndexFromIntent);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to derive the text color from the toolbar theme.
        // onToolbarSwatchReady may later override it.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderView != null) {
                episodeHeaderView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Sharing disabled
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isServicePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (allowDownload && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // The download and cancel items require a remote item that is not yet cached. Delete
            // requires a remote item that is cached.
            boolean isDownloadMenuActive = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadMenuActive && canDownload(file));
            }

            if (cancelDownloadItem != null) {
                // Cancel appears for both queued and active downloads.
                cancelDownloadItem.setVisible(isDownloadMenuActive && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.download: { // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: { // Delete downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.goto_current_track: { // Go to the currently playing track
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.rewind: { // Rewind
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: { // Stop playback
                if (isServicePlaylistActive()) {
                    Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.share: {
                // The share text is the title, then optional parts in parentheses, then a space
                // and the uri. For example, title T with artist A and album B gives "T (A, B) "
                // plus the uri. A date that DateParser cannot parse is dropped, so title T with
                // only such a date gives "T () " plus the uri.
                String fileUrl = "";
                String authorsString = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeName = audioItem.title;
                        String designer = audioItem.artist;
                        String composer = audioItem.album;
                        String dateString = audioItem.date;
                        Date date;

                        boolean hasDesigner = (designer != null && designer.length() > 0);
                        boolean hasComposer = (composer != null && composer.length() > 0);
                        boolean hasDate = (dateString != null && dateString.length() > 0);
                        if (hasDesigner || hasComposer || hasDate) {
                            episodeName += " (";
                            if (hasDesigner) {
                                episodeName += designer;
                                if (hasComposer) {
                                    episodeName += ", " + composer;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(dateString);
                                    if (date != null) {
                                        // The date is formatted as a short, abbreviated date with
                                        // no time part.
                                        episodeName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasComposer) {
                                episodeName += composer;
                                if (hasDate) {
                                    date = DateParser.parse(dateString);
                                    if (date != null) {
                                        episodeName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateString);
                                if (date != null) {
                                    episodeName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeName += ")";
                        }
                        episodeName += " ";
                        fileUrl = episodeName + audioItem.uri;
                    }
                    // When a playlist exists, this replaces the default activity title even if the
                    // item lookup failed, in which case the shared text contains an empty string.
                    authorsString = fileUrl;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to wraps the built text into the final message sent with ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, authorsString));
                break;
            }
            case R.id.preferences: { // Preferences
                // Show settings
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names used to resolve this screen's parent activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast11072_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int detailTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (detailTrack != -1) {
                showTrack(detailTrack);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11072_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // Show the current track
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int detailTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (detailTrack != -1) {
                        showTrack(detailTrack);
                    }
                }
            }
        }

        // Load default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // The service is only bound here, with BIND_AUTO_CREATE. It is started in
            // startAndBindService when playback actually begins.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started and bound, so it keeps running after unbinding in
            // onStop. BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // With the service already bound, onServiceConnected will not run again, so the cache
            // files are selected here.
            if (audioCacheService != null) {
                // Select the cache files
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11072_cache.dat");
            }
        }

        // Register receivers for getting notifications from audio playback and cache services
        if (audioServiceReceiver == null) {
            // The receivers listen through LocalBroadcastManager, so they only get broadcasts sent
            // inside this app's process.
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
        if (audioCacheServiceReceiver == null) {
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

        // Has effect only when audioService is still set from a previous connection. Otherwise
        // onServiceConnected calls it.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the cache service is unbound, so the progress and states recorded while
        // visible can be persisted. The service argument may already be null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind and clear audio service
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Both flags are cleared so the next onStart binds again.
            audioServiceBindRequested = false;
            audioService = null;
        }

        // Unbind and clear cache service
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister audio playback receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister download receivers
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear cached views
        statusTextView = null;
        // Clearing seekBar also ends a pending progressRunnable loop, which returns early on a
        // null seek bar.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isServicePlaylistActive() {
        // True when the service holds an equal playlist, whichever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false without a cache service. Otherwise it excludes states that mean the file is
     * already queued, in progress, on disk or playing.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used by refreshMenuItems for the cancel item. Unlike isQueuedOrDownloading, it ignores
     * QUEUED.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentFile(String fileName) {
        // Null or empty names never match. The empty string that getCurrentFile returns for a
        // missing item therefore never counts as current.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    private boolean isPlaylistCurrentTrack() {
        // Compares the playlist's current index, which reflects the service only after the
        // service's playlist instance has been adopted.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isServicePlayingThisTrack() {
        // True whenever the service is on this playlist and this track, whether it is playing,
        // paused or stopped. Callers add isPlaying or isPaused checks where the difference
        // matters.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getStatusFor(String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    private void pauseCurrentTrack() {
        // The PAUSED state is recorded in the cache before the PAUSE intent is sent, so the status
        // survives even if the service's broadcast is missed.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            // Remember paused state in the cache
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Zeroes the slider and the time text. It is used when playback stops or belongs to another
     * track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns 0 when the seek bar view is not found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private void setStatusMessage(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    private void updateStatusText(CacheItem.CacheState state) {
        // STOPPED and READY clear the text. Every other state shows its own label.
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusTextView.setText(state.getLabel(this));
            } else {
                statusTextView.setText("");
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or the index is invalid. Cache lookups
     * then get "" and isCurrentFile never matches it.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String realFileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(realFileName);
            updateStatusText(cacheState);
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

    private void restoreSeekProgress(String realFileName) {
        // Only positive stored positions move the slider. A zero or missing value leaves the
        // slider where it is.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(realFileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void updateGoToCurrentItem() {
        // Recomputes the item's visibility and rebuilds the menu only when it changed, so repeated
        // calls are cheap.
        if (goToCurrentTrackItem != null) {
            boolean previousVisible = goToCurrentTrackItem.isVisible();
            boolean isPlaylistActive = audioService != null && trackIndex != -1 && isServicePlaylistActive() && !isPlaylistCurrentTrack();
            if (previousVisible != isPlaylistActive) {
                goToCurrentTrackItem.setVisible(isPlaylistActive);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Find buttons if not yet set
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
            // A click on the whole button area pauses while playing and plays otherwise, matching
            // whichever button is visible.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showTrack(int trackIndex) {
        // Switches the screen to the given index and fills in the title, position, date,
        // description, cache status, duration and saved position. It then refreshes the menu and
        // syncs with the service. An index without an item is ignored, leaving trackIndex
        // unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String episodeName = item.title;
                String episodeDescription = item.description;
                String pubDate = "";
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (d != null) {
                        // A parsed date is shown relative to now at minute resolution with
                        // abbreviations. A string that DateParser cannot parse is shown as is.
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = relativeDate.toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(episodeName);
                }

                // Show track position if playlist is set
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based. For example, trackIndex 0 in a 10-item
                    // playlist is passed to x_of_y as 1 and 10.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description text. An empty one is
                    // shown as empty.
                    if (episodeDescription == null) {
                        episodeDescription = getString(R.string.no_description);
                    }
                    textView.setText(episodeDescription);
                }

                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update status text
                updateCacheStatus(item.uri);

                // Hide download progress if not downloading
                if (getStatusFor(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds and the slider works in milliseconds. For
                // example, 90 seconds shows a total time of 1:30 and sets the slider max to 90000.
                // A duration of 0 leaves the previous total and max in place.
                if (item.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restore last play position
                restoreSeekProgress(item.uri);

                // Update menu items
                updateGoToCurrentItem();
                refreshMenuItems();

                // Update controls
                syncWithService();

                getActivityTitleForAnalytics();
                // The event category includes the activity name resolved from appId, and the label
                // is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, appId) + ")", "Show Track", episodeName);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void refreshMenuItems() {
        // Compares each item's current visibility with the desired one and rebuilds the menu only
        // on a change, avoiding a rebuild on every download progress broadcast.
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadEnabled = item != null && item.isRemote() && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadEnabled && canDownload(file);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // The cancel item appears only during an active download, not while the download
                // is merely queued.
                boolean shouldBeVisible = isDownloadEnabled && isDownloading(file);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete is offered for remote items whose file is in the cache.
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            // No cache service or playlist - hide all download items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            // Rebuild option menu
            supportInvalidateOptionsMenu();
        }
    }

    /** Update player controls */
    private void syncWithService() {
        // Return if there is no service
        if (audioService == null) {
            return;
        }

        // Update play and pause buttons
        boolean playing = audioService.isPlaying();
        // Reflects the service's global playing flag, even when another track is playing.
        // setupSeekBar later narrows this to the shown track when it runs.
        updatePlayPauseButtons(playing);

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        // Update status text
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void setupSeekBar() {
        // Update seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylist && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                // The service duration replaces the max set in showTrack from the item's declared
                // duration.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(totalTime);
                // Restarts the one-second polling loop. A duration of 0 or less shows 0:00 as the
                // total.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Set last played progress
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // Without live playback, the slider shows the saved position. For example, a
                // stored progress of 65000 ms shows 1:05.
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
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only if it is on the shown track, but
                    // the new position is always saved, so the next PLAY sends it as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }
            });

            // Also update play/pause buttons
            boolean playing = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(playing);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only when the time view exists, and the view is then left visible
        // so it does not stay hidden mid-blink.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the playback service's broadcasts. State changes update the controls only for
         * the shown track. Position changes move the slider and save the progress. Track changes
         * follow the service within the same playlist. Errors set the error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int audioPlayer = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // The state applies only to player type 2, when the playlist's current index is
                // the shown track and the broadcast's item equals that item. Any other state
                // change resets the controls here, because another track or screen is playing.
                if (audioPlayer == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs STATE to be the exact name of a PlaybackState constant. Any
                    // other value throws.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                    boolean isPlaying = newState == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // The saved progress is updated on every position broadcast for the shown file, so
                // leaving the screen keeps the latest position.
                if (isCurrentFile(fileName)) {
                    // Update seek bar only if service is playing current selected item
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    SeekBar seek = getSeekBar();
                    if (seek != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    // Save last play position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

                // Only show track if track index has changed
                if (newTrackIndex != Podcast11072_Episode.this.trackIndex && isServicePlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles raw download events for the shown file. Progress updates the status text and the
         * progress bar, and cancellation and errors hide the bar. Events for other uris are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar uses kilobyte values from
                    // TimeFormatter.toKilobytes and hides once the progress reaches the total. A
                    // total of 0 means the length is unknown, so only the downloaded amount is
                    // shown.
                    if (totalBytes > 0) {
                        String progress = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);

                        int progressSize = TimeFormatter.toKilobytes(progressBytes);
                        int totalSize = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(progressSize);
                            downloadProgress.setVisibility(progressSize < totalSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progress = TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown verbatim. Otherwise the
                    // generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service events for the shown file. It refreshes the menu and the status,
         * and on completion or an existing cache copy it stores the DOWNLOADED state, plus the
         * live position when this track is active.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only this screen's two cache files trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11072_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Hide progress and show downloaded status
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Also save played position
                    if (fileName != null && audioCacheService != null && playlist != null) {
                        // -1 means the service is not playing or pausing this track. Then only
                        // the DOWNLOADED state is stored and the saved position is kept.
                        int savePosition = -1;
                        // The live position is taken only while the service plays or pauses this
                        // track. It is stored together with the DOWNLOADED state so a later local
                        // play resumes from there.
                        if (isServicePlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            savePosition = audioService.getPosition();
                        }
                        if (savePosition != -1) {
                            audioCacheService.setProgressAndStatus(fileName, savePosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Show deleted status, then restore the previous status after a delay
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message is shown first. 4500 ms later the status is restored
                    // from the service (playing or paused) or, failing that, from the cache.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Set playing status back
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Set paused status back
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast11072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusString != null) {
                        // As with the playback state, STATUS must be the exact name of a
                        // CacheState constant or valueOf throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        updateStatusText(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
