/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. In
 * onStart the activity binds to an audio playback service and an audio cache service, and it
 * unbinds in onStop. Three local broadcast receivers, registered over the same window, feed
 * playback state, position, download progress and cache changes back into the screen. trackIndex
 * picks the shown item in playlist, and most helpers compare it with the service's playlist and
 * track, so the seek bar shows the live position only when both match and the saved cache position
 * otherwise. Play requests are sent as service intents that carry the track index, player type 2
 * and the seek bar position, and that position is also written into the cache service.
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
 * Extends the shared base activity and overrides its hooks for layout, toolbar colouring,
 * analytics labels and parent navigation, so the base class drives part of the lifecycle seen
 * here.
 */
public class Podcast15929_Episode extends AndromoActivity {
    /**
     * Static, so every instance shares it; it gates the download entries in both the context menu
     * and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true; // enable/disable selective download
    /**
     * One shared checker for all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate resolves it; it is only read to build the analytics label in
     * showTrack.
     */
    int contentId = -1;
    // Service variables
    private AudioService audioService;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect, which is why every use
     * is null-checked first.
     */
    private AudioCacheService audioCacheService;
    // Audio variables
    private Playlist playlist;

    /**
     * -1 means no episode is shown yet; showTrack sets it only when the index names a real item,
     * and it is saved under the "Track" key across recreation.
     */
    private int trackIndex = -1;
    /**
     * Replaced in onStart by the saved default play mode; with STREAM, playEpisode plays uncached
     * remote files directly instead of downloading them first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // UI state
    private boolean blinkVisible;
    /**
     * Holds the colour used for the control tints and text until applyToolbarColor replaces it.
     */
    private int textColor = 0xDF_FF_FF_FF;

    private TextView statusView;
    private SeekBar seekBar;
    // Menu variables
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    private boolean shareEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Lazy view lookup; onStop clears seekBar, so the first call after a restart finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            //noinspection ConstantConditions
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    // Helper to resolve cache state for a given file, falling back to a default
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getStatus(filename)
                : CacheItem.CacheState.NONE;
        // NONE is treated as "no information", never as a state to show.
        return state != CacheItem.CacheState.NONE ? state : fallback;
    }

    // Timer that toggles the visibility of the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Keeps the last palette colour given by onToolbarSwatchReady, used as the background of the
     * controls and the header.
     */
    private int toolBarColor;

    private TextView getStatusView() {
        if (statusView == null)
            //noinspection ConstantConditions
            statusView = findViewById(R.id.status_text);
        return statusView;
    }

    /**
     * -1 and 0xFF_FF_FF_FF are the same int, so a call with -1 reads the colour from the toolbar
     * theme; an opaque white passed in from onToolbarSwatchReady takes this same path.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xFF_FF_FF_FF) { // -1: read the color from the toolbar theme
            int toolbarTextColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute is missing the lookup gives 0, and this.textColor keeps
            // whatever value it held before.
            if (toolbarTextColor != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTextColor));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Both buttons are tinted with SRC_IN, so only their shapes take the new colour; missing
        // views are skipped.
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(this.textColor);
        textView = findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(this.textColor);
    }

    /**
     * audioBindRequested is set as soon as bindService is called and audioServiceBound only in
     * onServiceConnected; together they stop a second bind while the first is still pending.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * The same requested/connected pair, here for the cache service, checked in onStart.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    /**
     * Created with the activity, so the delayed status refresh after a delete runs on the thread
     * that built the activity.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference can come back empty; in
            // that case the connection is ignored and the bound flag stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) return;

            audioServiceBound = true;
            // Runs before a playlist is adopted, so with no matching playlist it only refreshes
            // the play and pause buttons.
            updateSeekBar();

            // With no playlist of its own, the screen adopts the service's playlist only when it
            // belongs to the podcast player and names this activity, by full class name or by the
            // fragment.
            if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Player type 2 is the podcast player
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = getClass().getName();
                    if (activityName.equals(servicePlaylist.className) ||
                            activityName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        // Shows the service's current item, so reopening the screen lands on the
                        // episode that is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // Playlist is already set, just sync with service
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist and is switched to the podcast player
                // type.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                    if (playbackState == AudioService.PlaybackState.Preparing ||
                            playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Paused) {
                        // Don't do anything
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Sync the playlists
                    playlist = servicePlaylist;
                }

                // Rebuilds the options menu so the go-to-current item is recomputed now that the
                // service is known.
                supportInvalidateOptionsMenu();

                // Show current playback state and position
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (item != null && item.isSameAs(currentItem)) stopTimeBlink();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection, but the connected flag is set
            // even when the reference comes back empty.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // Load cache data
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast15929_cache.dat");

                // Update UI
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restore saved progress from cache only if we don't already have service state
                        boolean haveServiceState = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex) {
                            haveServiceState = true;
                        }
                        if (!haveServiceState) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on cache state, which is only
                    // known from this point on.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    /**
     * Reposts itself every 1000 ms while the service is playing; it stops once playback pauses or
     * ends, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Paused still gets one final update so the bar shows the position where playback
            // stopped.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

                if (isSameTrack) {
                    int position = audioService.getPosition();
                    // Positions are in milliseconds, e.g. 65000 becomes the formatted time for
                    // 1:05; zero or a negative value shows 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Skips ids that are already present, so a second call with the same id never adds a duplicate
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) menu.add(Menu.NONE, id, Menu.NONE, title);
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label, and nothing happens
     * when the view is missing.
     */
    private void setStatus(CacheItem.CacheState state) {
        if (getStatusView() != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
                statusView.setText(state.getLabel(this));
            else
                statusView.setText("");
        }
    }

    /**
     * Works only on a valid trackIndex and picks one of three paths: local or asset files play at
     * once, cached remote files play from the cache, and uncached remote files either stream or
     * download depending on playerType.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the service before the PLAY intent so that TRACK_INDEX is read
            // against this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items need no cache service and always go straight to PLAY,
                // resuming from the seek bar position.
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    // The start position is stored in the cache too, so a later visit restores it
                    // through restoreSeekProgress.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);

                    setStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {

                    // Remote, non-live items need the cache service in every branch; without it
                    // only an error toast is shown.
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            CacheItem.CacheState status;
                            // A cached file still shows STREAMING when the service is already
                            // streaming this same file.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming())
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = CacheItem.CacheState.PLAYING;

                            setStatus(status);
                            startAudioService(intent);
                        } else {
                            // Any mode other than STREAM downloads first; canDownload turns away
                            // files that are queued, downloading, downloaded or playing, so
                            // repeated taps do not queue the file twice.
                            if (playerType != PlayerType.STREAM) {
                                if (canDownload(item.uri)) {
                                    String from_uri = item.uri;
                                    if (from_uri != null && from_uri.length() > 0) {
                                        // Storage is checked before the download starts; a failure
                                        // to start and missing storage each end in their own long
                                        // toast.
                                        if (StorageUtils.isStorageAvailable()) {
                                            // The seek position is saved before downloading, so
                                            // playback after the download resumes from it.
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.downloadFile(from_uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else {
                                // STREAM mode plays the remote file directly; the label is PLAYING
                                // only when the service already plays this file from local
                                // storage, and STREAMING otherwise.
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);

                                CacheItem.CacheState status;
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isLocalPlayback())
                                    status = CacheItem.CacheState.PLAYING;
                                else
                                    status = CacheItem.CacheState.STREAMING;

                                setStatus(status);
                                startAudioService(intent);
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
     * Besides switching which button is visible, this points the container's click listener at the
     * matching action, so a tap anywhere on the controls pauses while pause is visible and plays
     * otherwise.
     */
    private void showPlayPause(boolean showPauseButton) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Without the cache service nothing is offered; NONE, STOPPED and any other state not listed
     * here allow a download.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index with no item leaves everything unchanged, including the previous trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";

                // A parsed date is shown relative to now with minute resolution and abbreviations;
                // an unparsable date is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    // Format date
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateText = item.date;
                }

                // Set episode title and description
                TextView textView = findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);

                TextView trackView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Passes the 1-based position and the size, e.g. index 2 in a playlist of 5
                    // gives the arguments 3 and 5.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else
                    if (trackView != null)
                        trackView.setVisibility(View.GONE);

                TextView dateView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);

                textView = findViewById(R.id.description_text);
                // A null description falls back to the no_description string resource.
                if (textView != null) textView.setText(description != null ? description : getString(R.string.no_description));

                // No artist is shown for episodes
                String artist = "";

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);

                // The download bar is hidden unless this file is downloading; progress broadcasts
                // show it again.
                CacheItem.CacheState status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // item.duration is in seconds and the bar works in milliseconds, e.g. 90 s gives a
                // max of 90000, matching getPosition.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Show saved seek position
                restoreSeekProgress(item.uri);

                // Go to current item
                updateGoToTrackItem();

                // Enable or disable menu items
                updateMenuItems();

                // Show play/pause buttons
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                // The event label is built from the content id that onCreate resolved.
                Analytics.logEvent("Podcast (" +
                        AppUtils.getActivityName(this, contentId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * startService keeps the service running on its own, while the bind is only for talking to it;
     * when already bound, onServiceConnected will not run again, so the seek bar is refreshed
     * here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * True for any track of this playlist, whatever the playback state.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only playlist and track identity, not whether audio is playing, so callers add
     * isPlaying or isPaused checks where needed.
     */
    private boolean isCurrentTrackPlaying() {
        // Check if current playlist and track index matches named playlist and index
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Null and empty names never match, so the "" that getCurrentFile returns without an item
     * matches no broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Like resolveCacheState without a fallback: no bound cache service means NONE.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        return audioCacheService != null ? audioCacheService.getStatus(filename) :
                CacheItem.CacheState.NONE;
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the default play mode read in onStart, so the main button may download rather
            // than stream.
            Podcast15929_Episode.this.playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15929");
        }
    };

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    };

    /**
     * Acts only when the service is playing this playlist at the shown track; pausing from another
     * episode's page does nothing.
     */
    private void pausePlayback() {
        // Check if current playlist and track index matches named playlist and index
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

            // Pause playback
            if (isSameTrack) {
                // Set status to paused
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns milliseconds, or 0 when the seek bar view does not exist.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else
            return 0;
    }

    private void setStatusText(String text) {
        if (getStatusView() != null)
            statusView.setText(text);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; that value never matches a
     * broadcast file through isCurrentFile.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                filename = item.uri;
        }

        return filename;
    }

    private void updateCacheStatus(String filename) {
        if (audioCacheService != null)
            setStatus(audioCacheService.getStatus(filename));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            //noinspection ConstantConditions
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar and time as they were.
     */
    private void restoreSeekProgress(String filename) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(filename);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Shows the go-to item when the service plays this playlist at a different track, e.g. playing
     * index 2 while index 4 is shown; the menu is rebuilt only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean showGoToCurrent = audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != showGoToCurrent) {
                goToCurrentItem.setVisible(showGoToCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Each item's visibility is changed only when it differs, and the menu is rebuilt at most once
     * per call.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = item != null && item.isRemote();
            // Only remote files can be cached; local and asset items never show download, cancel
            // or delete.
            boolean isRemoteCached = isRemote && audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean isDownloadItemVisible = downloadItem.isVisible();
                boolean shouldShowDownload = isRemote && !isRemoteCached &&
                        canDownload(currentFile);

                if (isDownloadItemVisible != shouldShowDownload) {
                    downloadItem.setVisible(shouldShowDownload);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isCancelItemVisible = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows cancel; the rebuild triggered by invalidate runs
                // onPrepareOptionsMenu, which also counts QUEUED.
                boolean shouldShowCancel = isRemote && !isRemoteCached &&
                        isDownloading(currentFile);

                if (isCancelItemVisible != shouldShowCancel) {
                    cancelDownloadItem.setVisible(shouldShowCancel);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isDeleteItemVisible = deleteItem.isVisible();
                boolean shouldShowDelete = isRemote && isRemoteCached;

                if (isDeleteItemVisible != shouldShowDelete) {
                    deleteItem.setVisible(shouldShowDelete);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    /**
     * Copies the service's state into the buttons, the blink timer and the status line; it does
     * nothing while unbound.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            showPlayPause(audioService.isPlaying());
            // Check for preparing, playing, paused
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startTimeBlink();
                // A cache state such as DOWNLOADED takes priority over the generic PLAYING label.
                CacheItem.CacheState status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                setStatus(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped puts the bar back to 0 and hides the blinking time, then shows the cache
                // state or STOPPED.
                resetProgress();
                startTimeBlink();
                CacheItem.CacheState status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering text is shown only for remote files that are not cached; local
                        // or cached files keep their previous status.
                        if (item.isRemote() && (audioCacheService == null ||
                                !audioCacheService.isCached(item.uri))) {
                            String text = getString(R.string.buffering);
                            setStatusText(text);
                        }
                    }
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Finds the view again on every call and needs a bound service; before onServiceConnected it
     * changes nothing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

            // Live values are used only when the service has prepared the shown track; otherwise
            // the stored cache position is shown.
            if (audioService.isPrepared() && isSameTrack) {

                seekBar.setMax(audioService.getDuration());

                int audioPosition = audioService.getPosition();
                if (audioPosition > 0) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormatter.formatMillis(audioPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // The total time comes from the prepared media in milliseconds, which can differ
                // from item.duration set in showTrack.
                int playlistDuration = audioService.getDuration();
                setTotalTime(playlistDuration > 0 ? TimeFormatter.formatMillis(playlistDuration) : "0:00");

                // Starts the one-second updater loop; progressUpdater keeps it going while
                // playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                // Without the cache service or an item, the bar drops to 0 but the time text keeps
                // its old value.
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getProgress(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call; it reads the fields when it
            // runs, so it always sees the latest playlist and service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by this class, so only user
                    // drags seek or store a position.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
                        // Dragging on a track the service is not playing only stores the position,
                        // which the next play sends as SEEK_TO.
                        if (isSameTrack)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Pause shows only when the service plays this exact track; other tracks always show
            // play.
            if (audioService.isPlaying() && isSameTrack)
                showPlayPause(true);
            else
                showPlayPause(false);
        }
    }

    /**
     * Starts the blink timer; the paused paths call this so the frozen time flashes.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink timer and forces the time visible; without a current-time view the timer is
     * left running.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the podcast's activity title string resource.
        return getString(R.string.Podcast15929_activity_title);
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
        // The possible parent classes come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the Back button is pressed, finish the activity
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match those added in onCreateContextMenu; cases that break fall through to the
     * analytics log at the end, while cases that return skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 15: // Play
                playEpisode(playerType);
                break;
            case 14: // Stream
                playEpisode(PlayerType.STREAM);
                break;
            case 17: // Stop
                // STOP is sent only when the service plays this playlist, so it never stops
                // unrelated audio.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16: // Pause
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 18: // Rewind
                // Rewind zeroes the position of the playlist's current item, which may differ from
                // the shown one; the seek bar resets only when the shown track is the service
                // track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    // Update audio item progress in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 12: // Download
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts the
                // cache service with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code per call keeps this PendingIntent distinct from
                        // earlier ones, which would otherwise be matched and reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent =
                                Podcast15929.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title,
                                        requestCode);

                        // The pending intent is handed over so that playback can start once the
                        // download finishes; the intent path passes it as an extra with AUTOPLAY
                        // true.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true,
                                    autoplayIntent);
                        } else {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Without a playlist or item nothing is queued and the analytics log is skipped.
                return true;
            case 13: // Cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15929");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; the base class calls setContentView(), so the views looked
        // up below exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15929_activity_title);

        // Get music control buttons
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The episode controls layout is inflated into the stub; if inflation returns null the
            // stub is hidden.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the state-dependent context menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Get the content id
        if (contentId == -1) {
            contentId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast15929");
        }

        // On recreation the saved index is restored; the playlist field is still null this early,
        // so onStart shows the restored track because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            // Redisplay track
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            // Get track index from intent
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15929_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor read the colour from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarColor(-1);  // reads from XML by default
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only with a bound cache service and a playlist; without them the menu
        // has only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote files that are not cached get download, cancel, stream, pause and stop
            // entries; every other case gets play, pause and stop.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }
                // Cancel covers queued as well as running downloads.
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);

                // Check state for streaming and downloading
                CacheItem.CacheState status;
                if (audioCacheService != null)
                    status = audioCacheService.getStatus(getCurrentFile());
                else
                    status = CacheItem.CacheState.NONE;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED)
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // With no service, isCurrentTrackPlaying is false, so the condition ends before
                // audioService is used and play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
            }

            // Show rewind if seek position > 0
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);

            // Show delete file if file already exists
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so that updateMenuItems and onPrepareOptionsMenu can toggle
        // them later.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Add share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Share is forced into the action bar with the share icon; with sharing disabled
                // it is removed from the menu.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The base class finishes menu setup through its own three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent swaps in the manager's current playlist if it has one and shows TRACK_INDEX
        // when given; -1 keeps the shown track.
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast15929_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index, with separate toasts when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                int currentTrackIndex = -1;
                if (playlist != null) {
                    // Show current item (index should be valid)
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind logic as context item 18: the service seeks to 0, the current item's
                // stored progress is cleared, and the bar resets if it shows that track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    // Update audio item progress in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Same download logic as context item 12, without autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds "title (author, album, date) uri", dropping absent parts, e.g. title T, album
            // B and no author or date give "T (B) uri".
            case R.id.share:
                // Build share text
                String shareText = "";
                String currentTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;

                        String author = audioItem.artist;
                        String subTitle = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubTitle = subTitle != null && subTitle.length() > 0;
                        boolean hasDateText = dateText != null && dateText.length() > 0;
                        if (hasAuthor || hasSubTitle || hasDateText) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;
                                if (hasSubTitle)
                                    text += ", " + subTitle;
                                if (hasDateText) {
                                    Date date = DateParser.parse(dateText);
                                    // Dates are formatted as an abbreviated date; a date that
                                    // cannot be parsed is left out.
                                    if (date != null)
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasSubTitle) {
                                text += subTitle;
                                if (hasDateText) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDateText) {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                    text += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.uri;
                        shareText = text;
                    }
                    // With a playlist, the built text replaces the activity title in the
                    // listening_to message.
                    currentTitle = shareText;
                }

                // Send the intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() { super.onPause(); }

    /**
     * Runs on every rebuild and sets visibility from scratch, so it overrides the values
     * updateMenuItems set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show/hide goto current track menu item
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isItemPlaying = isSamePlaylist;
                int playlistIndex = playlist.getCurrentIndex();

                // Go-to is visible when this playlist is the service's and its current index is
                // set and differs from the shown track.
                goToCurrentItem.setVisible(isItemPlaying && playlistIndex != -1 &&
                        playlistIndex != trackIndex);
            } else
                goToCurrentItem.setVisible(false);
        }

        // The cache items also depend on downloadEnabled here, which updateMenuItems does not
        // check.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = item != null && item.isRemote();
            boolean isRemoteCached = isRemote && audioCacheService.isCached(currentFile);

            if (downloadItem != null)
                downloadItem.setVisible(isRemote && !isRemoteCached &&
                        canDownload(currentFile));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isRemote && !isRemoteCached &&
                        isQueuedOrDownloading(currentFile));
            if (deleteItem != null)
                deleteItem.setVisible(isRemote && isRemoteCached);
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order: get the playlist, show the track, read the play mode, bind both services, register
     * the receivers, then sync the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get playlist
        if (playlist == null) {
            playlist = Podcast15929_PlaylistManager.getCurrentPlaylist();
        }

        // Get intent arguments
        int newTrackIndex = -1;
        if (playlist != null) {
            // A known trackIndex, from the bundle or an earlier start, is shown again to refresh
            // the screen after returning.
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;

                showTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // Show track if index is set
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        // Get default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            bindService(startIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected) {
            // Load cache data
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast15929_cache.dat");
            }
        }

        // Receive broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Before the audio service connects this does nothing beyond the view lookup;
        // onServiceConnected repeats it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Request that the service save the cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from audio service
        if (audioServiceBound) {
            // Both flags are reset so that the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from audio cache service
        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these references stops the progress updater, which checks seekBar, and makes
        // the getters find the views again.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Color the music controls and episode header background
        if (swatchColor != -1) {
            toolBarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolBarColor);

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolBarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // Audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // Reacts only when the broadcast comes from the podcast player, its item equals
                // the playlist's current item, and that item is the shown track; any other
                // broadcast resets the screen to 0:00 with the play button.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Check for preparing, playing, paused, stopped
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    showPlayPause(newState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState status;
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startTimeBlink();
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        status = CacheItem.CacheState.PAUSED;
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startTimeBlink();
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatus(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isRemote() &&
                                        (audioCacheService == null ||
                                                !audioCacheService.isCached(audioItem.uri))) {
                                    String text = getString(R.string.buffering);
                                    setStatusText(text);
                                }
                            }
                        }
                    }

                    // Once playback starts, the go-to-current item is recomputed.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    resetProgress();
                    showPlayPause(false);
                    startTimeBlink();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // Only positions for the shown file move the bar; the position is also stored so
                // it survives leaving the screen.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    // Update seek position in local file
                    if (audioCacheService != null)
                        audioCacheService.setProgress(filename, position);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this playlist.
                if (newIndex != trackIndex && isPlayingPlaylist())
                    showTrack(newIndex);
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                    setStatus(status);
                }
            }
        }
    }

    // Audio file downloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                        // With a known size, the byte text and bar are shown, and both counts go
                        // through TimeFormatter.toKilobytes before reaching the int-based
                        // ProgressBar; the bar hides once progress reaches the total.
                        if (totalBytes > 0) {
                            String text = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(text);

                            // Update progress bar
                            int intProgressBytes = TimeFormatter.toKilobytes(progressBytes);
                            int intTotalBytes = TimeFormatter.toKilobytes(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intTotalBytes);
                                downloadProgress.setProgress(intProgressBytes);
                                downloadProgress.setVisibility(intProgressBytes < intTotalBytes ?
                                        View.VISIBLE : View.GONE);
                            }
                        } else {
                            String text = TimeFormatter.formatByteProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
                        setStatus(status);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        // Check message
                        String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        // A non-empty message is shown in the error_message format; otherwise the
                        // ERROR state label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String text = context.getString(R.string.error_message, errorMessage);
                            setStatusText(text);
                        } else {
                            // If no message use icon
                            CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                            setStatus(status);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Audio cache service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the two cache files this screen loads update the menu.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast15929_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        // A finished or already cached download hides the bar, updates the menu
                        // and shows DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();

                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        setStatus(status);

                        // Store the status, with the playback position if there is one
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks "no service on this track". That service's position, even 0,
                            // is stored together with the DOWNLOADED status.
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (position != -1)
                                audioCacheService.setProgressAndStatus(from_uri, position, status);
                            else
                                audioCacheService.setStatus(from_uri, status);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        // Update status text
                        String text = context.getString(R.string.status_deleted);
                        setStatusText(text);

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                            setStatus(status);
                                        } else if (audioService.isPaused()) {
                                            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                            setStatus(status);
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheState status =
                                                        audioCacheService.getStatus(getCurrentFile());
                                                setStatus(status);
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState status =
                                                    audioCacheService.getStatus(getCurrentFile());
                                            setStatus(status);
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // Show message
                        String message = context.getString(R.string.downloaded_file_deleted);
                        // The toast is shown at once, independent of the delayed status refresh.
                        Toast.makeText(Podcast15929_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        // Check message
                        String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String text = context.getString(R.string.error_message, errorMessage);
                            setStatusText(text);
                        } else {
                            // If no message, use icon
                            CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                            setStatus(status);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under FILE rather than FROM_URI.
                String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentFile())) {
                        String statusName =
                                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                        if (statusName != null) {
                            // Enum.valueOf throws for an unknown name, so the status must match a
                            // CacheState constant exactly.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            setStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}
