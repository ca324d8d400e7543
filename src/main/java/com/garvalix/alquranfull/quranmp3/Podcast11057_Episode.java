/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services: AudioService plays the audio and AudioCacheService keeps each file's
 * download status and saved position. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so the service
 * references here can be null outside that window. showTrack fills the views for currentTrackIndex
 * and then brings them in line with the live service state. Play, pause, download and delete
 * requests go out as direct service calls or as intents. State changes, positions and download
 * progress come back through the receivers, many of which ignore broadcasts about any file other
 * than the one shown.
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
 * Episode/player screen. Controls audio playback via AudioService.
 */
public class Podcast11057_Episode extends AndromoActivity {

    /**
     * A single static checker shared by every instance of this screen; isParentReachable hands it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves this screen's index through AppUtils. showTrack uses it to
     * name the screen in its "Show Track" analytics event.
     */
    int categoryId = -1;

    /**
     * The Bound flags turn true once a connection delivers a live service. The Binding flags mark
     * a bind request that has not connected yet, so onStart does not call bindService a second
     * time while the first request is pending. onStop clears both flags, but only for a service
     * that was bound.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    private boolean audioServiceBinding = false;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop. The null checks in onStart mean each receiver is registered once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Obtained in onCreate and shared by all three receivers. Receivers registered with a
     * LocalBroadcastManager only hear broadcasts sent through that manager inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist being shown. The audio connection may swap in the service's own instance when
     * both describe the same playlist, so the current index and state that the service changes are
     * visible here.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack sets it only after the index resolves to an item, and
     * onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;

    /**
     * These options-menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every updater checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * While true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false, it removes the item from the menu.
     */
    private boolean showShare = true;

    /**
     * These two views are looked up lazily. onStop sets statusTextView back to null so the next
     * use looks it up again.
     */
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;

    /**
     * onStart replaces this with the user's default play mode from PodcastPreferences. In
     * playTrack it decides whether a remote item that is not cached is streamed (STREAM) or
     * downloaded first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static switch that enables the download entries in both the context menu and the options
     * menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * A no-argument Handler attaches to the looper of the constructing thread, which for an
     * activity is the main thread. The delayed status restore after a delete runs on it.
     */
    private final Handler handler = new Handler();

    /**
     * Tint applied by applyToolbarColor to the play and pause icons and to the text views. It
     * keeps its starting value when no color is given and the theme has no toolbar style.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Background color for the controls and header, taken from the transparent swatch in
     * onToolbarSwatchReady.
     */
    private int themeColor;

    /**
     * Both services are null until their connections deliver them, and become null again after
     * onStop or a disconnect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Progress and maximum are in milliseconds; setupSeekBar and showTrack set the maximum from
     * the player's duration or from the item's length in seconds times 1000.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Looks the view up on first use. Callers check the return value for null and then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Both listeners are created once. updatePlayPauseButtons swaps them onto buttonsView
     * depending on whether audio is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays with the mode chosen in preferences. The MENU_STREAM context entry differs by
            // forcing STREAM.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11057");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Has an effect only when the service is on this playlist and this track; see
            // pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Resolve cache state with service fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        // A missing cache service counts as NONE, and NONE is replaced by the caller's default.
        // For example, with no cache service and default PLAYING the result is PLAYING; with a
        // service that reports DOWNLOADED the result is DOWNLOADED.
        CacheItem.CacheState state = (this.audioCacheService != null)
                ? this.audioCacheService.getStatus(uri)
                : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Each view is looked up by id and skipped when it is missing, so the method works in layouts
     * that lack some of them. It runs from onCreate with -1 and again from onToolbarSwatchReady
     * with the swatch color.
     */
    private void applyToolbarColor(int color) {
        // no color given: take it from the theme's toolbar style
        if (color == -1) {
            int tbAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A result of 0 means the theme defines no toolbar style. iconColor then keeps its
            // previous value, and that value is what gets applied below.
            if (tbAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbAttr));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * startService comes before binding so that the service keeps running as a started service
     * after this screen unbinds in onStop. If the service is already bound, no new connection
     * callback will arrive, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the entry only when its id is not already in the menu, so asking twice for the same id
     * leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY are shown as a blank status line. Any other state shows its own label.
     */
    private void updateStatus(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null)  {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to start the shown item. Local and asset items play directly. Remote items that
     * are cached play from the cache. Remote items that are not cached either stream (STREAM mode)
     * or start a download. Live streams and items that are neither remote nor local do nothing.
     */
    private void playTrack(PlayerType playerType) {
        // There is nothing to play without a playlist or with an index outside it, for example
        // currentTrackIndex -1 before any track is shown.
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        // The playlist is pushed to a bound service before any intent is built, so the TRACK_INDEX
        // extra indexes into this same playlist. The service is also marked with player type 2,
        // the value that broadcasts and reconnects check for.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) {
            return;
        }

        // these items are played directly, without the audio cache
        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // SEEK_TO carries the seek bar's position in milliseconds, so playback resumes where
            // the bar stands. Storing the same value in the cache service lets restoreSeekProgress
            // bring it back later.
            int seekProgress = this.getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekProgress);
            }
            updateStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Reached only by items that are neither local nor asset. Live streams and anything not
        // remote stop here without feedback.
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }

        if (audioCacheService != null) {
            // A cached remote file plays the same way as a local one, whatever playerType is.
            if (audioCacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int seekProgress = this.getSeekProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                audioCacheService.setProgress(item.uri, seekProgress);
                // Shows STREAMING only if the service is already on this exact file and reports
                // that it is streaming. In every other case it shows PLAYING, because the file is
                // served from the cache.
                updateStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING
                        : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
                return;
            } else if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int seekProgress = this.getSeekProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                audioCacheService.setProgress(item.uri, seekProgress);
                // The reverse of the cached case. It shows PLAYING only when the service is
                // already on this file with local playback, and STREAMING otherwise.
                updateStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isLocalPlayback()
                        ? CacheItem.CacheState.PLAYING
                        : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
                return;
            } else {
                // Download mode. If canDownload is false, for example because the file is already
                // queued or downloading, nothing happens and no message is shown.
                if (this.canDownload(item.uri)) {
                    String fromUri = item.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isStorageAvailable()) {
                            // The seek position is saved first, so the download can later resume
                            // from the bar's position.
                            audioCacheService.setProgress(item.uri, this.getSeekProgress());
                            // A false return means the cache service refused to start the
                            // download; the user sees a toast.
                            if (!audioCacheService.downloadFile(fromUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            }
        } else {
            // No cache service is bound, so a remote item can be neither checked nor fetched.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. A click on the surrounding buttons
     * view runs whichever action fits the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener((isPlaying) ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when no cache service is bound, or when the file is queued, downloading, downloaded or
     * playing. Any other status, NONE included, allows a download.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = this.audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING);
    }


    /**
     * Nothing changes when the index does not resolve to an item, so currentTrackIndex keeps its
     * old value.
     */
    private void showTrack(int index) {
        if (this.playlist == null) {
            return;
        }

        AudioItem currentItem = this.playlist.getItem(index);
        if (currentItem == null) {
            return;
        }

        // The index is stored before the views are filled because getCurrentFile,
        // updateCacheMenuItems and syncWithAudioService all read it.
        this.currentTrackIndex = index;
        String title = currentItem.title;
        String description = currentItem.description;
        String category = "";
        String dateString = "";
        // A date that parses is shown relative to now, at minute granularity and with
        // abbreviations. A date that does not parse is shown as the raw text. No date leaves
        // dateString empty, and the date view is hidden below.
        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(currentItem.date);
            Date now = new Date();
            if (parsedDate != null) {
                dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = currentItem.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // R.string.x_of_y gets a one-based position. For example, index 0 in a 12-item playlist
        // produces the arguments 1 and 12.
        if (this.currentTrackIndex != -1 && this.playlist != null) {
            String trackStatus = getString(R.string.x_of_y, this.currentTrackIndex + 1, this.playlist.size());
            if (trackText != null) {
                trackText.setText(trackStatus);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only a null description is replaced by the placeholder text; an empty string is
            // shown as it is.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown or hidden together, depending on whether
        // category is empty.
        if (category.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(category);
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

        // The status line is refreshed from the cache, and the download progress bar stays visible
        // only while this file is still downloading.
        this.refreshCacheState(currentItem.uri);
        if (this.getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        // The item duration is in seconds and the seek bar works in milliseconds. For example, a
        // duration of 300 shows as the total time for 300 seconds and sets the bar maximum to
        // 300000. Items with a duration of 0 or less keep the previous maximum and total.
        if (currentItem.duration > 0) {
            this.setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(currentItem.duration * 1000);
            }
        }

        // The saved position is restored first. syncWithAudioService then overrides it with the
        // live player position if the service is on this track.
        this.restoreSeekProgress(currentItem.uri);

        this.updateGoToCurrentItem();
        this.updateCacheMenuItems();

        this.syncWithAudioService();

        this.getActivityTitleForAnalytics();
        // The analytics category embeds the activity name that AppUtils finds for categoryId, and
        // the event label is the track title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.categoryId) + ")", "Show Track", title);
    }

    /**
     * True when the service holds this same playlist, whichever track it is on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private boolean isDownloading(String fromUri) {
        if (this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.audioCacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the index the playlist itself marks as current with the shown index. When the
     * service's playlist has been adopted, that current index is the service's position in the
     * list.
     */
    private boolean isCurrentTrack() {
        if (this.playlist == null) {
            return false;
        }
        return (this.playlist.getCurrentIndex() == this.currentTrackIndex);
    }

    /**
     * Used for the cancel entries. Unlike isDownloading, a file that is only waiting in the queue
     * also counts.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.audioCacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Checks position only, not whether audio is running, so it is also true while the service is
     * paused or stopped on this track.
     */
    private boolean isCurrentTrackPlaying() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && (this.audioService.trackIndex == this.currentTrackIndex));
    }

    /**
     * Null and empty uris never match, which also covers the empty string getCurrentFile returns
     * when no track is shown.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(this.getCurrentFile()));
    }

    private CacheItem.CacheState getCacheState(String uri) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(uri);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * The PAUSED status is written to the cache before the PAUSE intent is sent, so the status
     * line is correct even before the service broadcasts its state change.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.trackIndex == this.currentTrackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            this.startService(intent);
        }
    }

    /**
     * Position in milliseconds, or 0 when the layout has no seek bar. playTrack sends it as
     * SEEK_TO.
     */
    private int getSeekProgress() {
        return (this.getSeekBar() != null) ? this.seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String status) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            this.statusTextView.setText(status);
        }
    }

    /**
     * Returns an empty string, not null, when there is no playlist or the index does not resolve
     * to an item.
     */
    private String getCurrentFile() {
        String fileUrl = "";
        if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            if (currentItem != null) {
                fileUrl = currentItem.uri;
            }
        }

        return fileUrl;
    }

    /**
     * Does nothing without a cache service, so the status line keeps whatever it showed before.
     */
    private void refreshCacheState(String uri) {
        if (this.audioCacheService != null) {
            this.updateStatus(this.audioCacheService.getStatus(uri));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgressBar == null) {
            this.downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgressBar != null) {
            this.downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A stored 0 leaves the bar where it is, so
     * resetting to the start is the job of resetProgress and setupSeekBar.
     */
    private void restoreSeekProgress(String uri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The item is shown when the service plays this playlist but its current index differs from
     * the shown track. The menu is invalidated only when visibility actually changes, to avoid
     * rebuilding it needlessly.
     */
    private void updateGoToCurrentItem() {
        if (this.goToCurrentItem != null) {
            boolean wasVisible = this.goToCurrentItem.isVisible();
            boolean isVisible = (this.audioService != null
                    && this.currentTrackIndex != -1
                    && isPlayingCurrentPlaylist()
                    && !this.isCurrentTrack());

            if (wasVisible != isVisible) {
                this.goToCurrentItem.setVisible(isVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Here hasUri means a remote file that is not yet cached. Download also needs canDownload,
     * cancel appears only while the status is DOWNLOADING, and delete needs a cached remote file.
     * Without a cache service or playlist, all three are hidden. The menu is invalidated once, at
     * the end, if anything changed.
     */
    private void updateCacheMenuItems() {
        boolean needsUpdate = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String fromUri = this.getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            boolean hasUri = (currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(fromUri));
            if (this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean isVisible = (hasUri && this.canDownload(fromUri));
                if (wasVisible != isVisible) {
                    this.downloadItem.setVisible(isVisible);
                    needsUpdate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean isVisible = (hasUri && this.isDownloading(fromUri));
                if (wasVisible != isVisible) {
                    this.cancelDownloadItem.setVisible(isVisible);
                    needsUpdate = true;
                }
            }
            if (this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean isVisible = (currentItem != null && currentItem.isRemote() && this.audioCacheService.isCached(fromUri));
                if (wasVisible != isVisible) {
                    this.deleteItem.setVisible(isVisible);
                    needsUpdate = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needsUpdate =true;
            }
        }

        if (needsUpdate) {
            this.supportInvalidateOptionsMenu();
        }
    }


    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state directly
     * from the bound service. It does nothing until the service is connected.
     */
    private void syncWithAudioService() {
        if (this.audioService == null) {
            return;
        }

        this.updatePlayPauseButtons(this.audioService.isPlaying());

        AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
        // While playing, a status that is not NONE in the cache, such as STREAMING, is shown in
        // place of the plain PLAYING default.
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            updateStatus(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    if (this.audioCacheService == null || !this.audioCacheService.isCached(currentItem.uri)) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Moves the bar to 0 and the time label to "0:00". The stored cache progress is left
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again because onStop may have cleared it. Without a seek bar or a
     * bound audio service, nothing happens and the play/pause buttons are left as they are.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlayingPlaylist = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isThisTrack = (isPlayingPlaylist && audioService.trackIndex == this.currentTrackIndex);
            // Live values are used only when the player is prepared and on this exact track.
            // Otherwise the bar shows the position saved in the cache.
            if (audioService.isPrepared() && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int playerPosition = audioService.getPosition();
                if (playerPosition > 0) {
                    this.seekBar.setProgress(playerPosition);
                    this.setCurrentTime(TimeFormatter.formatMillis(playerPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                this.setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second polling in progressRunnable, which keeps posting
                    // itself for as long as the service plays.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // With no cache service or no current item, the bar goes to 0 but the time label
                // is left unchanged.
                AudioItem currentItem = (this.playlist != null) ? this.playlist.getItem(this.currentTrackIndex) : null;
                if (this.audioCacheService != null && currentItem != null) {
                    int progress = this.audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call, so only one is active, and it reads the
            // fields at change time instead of capturing them.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count, so the setProgress calls from polling and
                    // broadcasts do not feed back into seekTo.
                    if (fromUser && audioService != null) {
                        if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                && audioService.trackIndex == currentTrackIndex) {
                            // The player is moved only when it is on this track. For any other
                            // track, the new position is just stored and is sent as SEEK_TO the
                            // next time playTrack starts it.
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
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this very track, not merely
            // this playlist.
            this.updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
        }
    }

    /**
     * Reads the player position once a second, posting itself on the seek bar. When paused, it
     * updates once and stops rescheduling. When the service neither plays nor is paused, or the
     * bar or service is gone, it returns at once.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }

            boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isThisTrack = (isPlayingPlaylist && audioService.trackIndex == currentTrackIndex);
            if (isThisTrack) {
                int playerPosition = audioService.getPosition();
                if (playerPosition > 0) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTime(TimeFormatter.formatMillis(playerPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Calls start on blinkTimer, whose runnable below flips the current-time label between visible
     * and invisible. Callers use this when playback is paused.
     */
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Calls stop on blinkTimer and makes the time label visible. If currentTimeView has not been
     * looked up yet, neither happens.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run shows the label when timeBlinkVisible is true and hides it otherwise, then inverts
     * the flag, so successive runs alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible;


    /**
     * On connect, reconciles this screen's playlist with the one the service holds, then refreshes
     * the seek bar and menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // If the binder yields no service, audioServiceBound stays false and nothing else is
            // set up.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one.
                if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // The same playlist is adopted from the service, so this screen shares its
                    // current index and playback state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();
                // When the service is paused on the item this screen shows, the time label starts
                // blinking to show the paused state.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist, but only
                // if the service uses player type 2 and the playlist was started by this class
                // (exact name, or a name containing the stored fragment). It then shows the
                // service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast11057_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The references are dropped so that guarded calls stop reaching a service that has
            // gone away.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once connected, loads the cache files and refreshes the status, saved position and menu for
     * the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The same two calls run in onStart when the service is already bound, so both
                // paths load the shared file plus this podcast's own file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11057_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(Podcast11057_Episode.this.currentTrackIndex);
                    if (currentItem != null) {
                        Podcast11057_Episode.this.refreshCacheState(currentItem.uri);
                        // The saved position is applied only when the service is not on this
                        // track; otherwise setupSeekBar has already shown the live position.
                        boolean currentTrack = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.trackIndex == currentTrackIndex));
                        if (!currentTrack) {
                            Podcast11057_Episode.this.restoreSeekProgress(currentItem.uri);
                        }
                    }
                    Podcast11057_Episode.this.updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set through the setContentView override below, called from the base
        // onCreate, so the views exist once super returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast11057_activity_title);

        // inflate the music controls stub as episode_controls
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id in place of the stub's id.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and their container also open the context menu on a long
        // press.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Resolves this screen's index once, under its class name, for analytics.
        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11057");
        }

        // Restores the index that onSaveInstanceState stored under "Track".
        if (savedInstanceState != null) {
            this.currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                this.showTrack(this.currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast11057_PlaylistManager.getCurrentPlaylist();

                this.showTrack(trackIndex);
            }
        }

        // Loads the banner ad, routes the volume keys to the music stream, and applies the theme's
        // toolbar color, since -1 means no color is given.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the entries from the cache and playback state of the shown track. Without a cache
     * service or playlist, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View anchorView, android.view.ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, anchorView, info);
        if (menu == null) {
            return;
        }

        int stringId = R.string.audio_context_menu_title;
        menu.setHeaderTitle(stringId);

        boolean canPlayMenu = false;
        // Play-type entries apply to a missing item, a non-remote item or a cached file. A remote
        // file that is not cached gets the download and stream entries.
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            if (currentItem == null || !currentItem.isRemote() || this.audioCacheService.isCached(this.getCurrentFile())) {
                canPlayMenu = true;
            }
            if (canPlayMenu) {
                // With no audio service, isCurrentTrackPlaying is false, so the condition
                // short-circuits before touching the service and Play is offered.
                if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries appear only when downloads are enabled and canDownload allows
                // it, for example when the file's status is NONE.
                if (Podcast11057_Episode.downloadEnabled && this.canDownload(this.getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentFile())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String fromUri = this.getCurrentFile();
                boolean canPlay = false;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (this.audioCacheService != null) {
                    CacheItem.CacheState status = this.audioCacheService.getStatus(fromUri);
                    canPlay = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED);
                }
                if (canPlay) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Within these conditions isCurrentTrackPlaying being true guarantees that
                // audioService is not null.
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Whenever the bar is past 0, a rewind entry is added under MENU_RESUME.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_RESUME, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isCached(this.getCurrentFile())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids for the context menu entries; onContextItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESUME = 18;
    private static final int MENU_DELETE = 19;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;

    @Override
    protected void setContentView() {
        // Called from the base onCreate to choose this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_PLAY:
                this.playTrack(this.playerType);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11057");
                return true;
            case MENU_PAUSE:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }
                return true;
            // Rewinds the service to 0 and clears the saved progress of the playlist's current
            // item. The bar is reset only if the service is on the shown track.
            case MENU_RESUME:
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentAudioItem = this.playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            String currentUri = currentAudioItem.uri;
                            this.audioCacheService.setProgress(currentUri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_STOP:
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Uses the bound cache service when there is one; otherwise it sends a DELETE intent
            // naming the file.
            case MENU_DELETE:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFile());
                    startService(intent);
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                    if (currentItem != null) {
                        // A fresh request code per download keeps this PendingIntent distinct from
                        // earlier ones, so a pending auto-play for another track is not reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast11057.createPendingPlayIntent(this, this.playlist, this.currentTrackIndex, currentItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            // The PendingIntent built by Podcast11057 lets playback start when the
                            // download finishes; without a bound service, the same request goes
                            // out as an intent with AUTOPLAY set.
                            this.audioCacheService.downloadFile(this.getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast11057");
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (this.audioCacheService != null) {
                    audioCacheService.downloadFile(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            // Streams even when the preferred mode is download.
            case MENU_STREAM:
                this.playTrack(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11057");
                return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept for updateGoToCurrentItem, updateCacheMenuItems and
        // onPrepareOptionsMenu to show or hide later.
        this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The three-argument base method finishes building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11057_activity_title);
    }

    /**
     * The stop, rewind, download, cancel and delete cases repeat the context-menu actions for the
     * toolbar; share, preferences and go-to-current are found only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentAudioItem = this.playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            String currentUri = currentAudioItem.uri;
                            this.audioCacheService.setProgress(currentUri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Shares "title (artist, album, date) uri" inside the listening_to string. For
            // example, artist "A" and album "B" with no date give "T (A, B) uri". A date that does
            // not parse is left out. Without a playlist, only the activity title is shared.
            case R.id.share:
                String trackTitle = this.getTitle().toString();
                String url = "";
                String playText = "";
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
                    if (audioItem != null) {
                        trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String datePlayed = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDatePlayed = (datePlayed != null && datePlayed.length() > 0);
                        if (hasArtist || hasAlbum || hasDatePlayed) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDatePlayed) {
                                    Date datePlayedDate = DateParser.parse(datePlayed);
                                    if (datePlayedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, datePlayedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDatePlayed) {
                                    Date datePlayedDate = DateParser.parse(datePlayed);
                                    if (datePlayedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, datePlayedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDatePlayed) {
                                Date datePlayedDate = DateParser.parse(datePlayed);
                                if (datePlayedDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, datePlayedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        url += audioItem.uri;
                        playText = trackTitle + " " + url;
                    }
                } else {
                    playText = trackTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, playText));
                startActivity(shareIntent);
                return true;
            // Jumps to the track the playlist marks as current. An index of -1 or a missing
            // playlist produces a toast.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        this.showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in the activity_000_classes string array.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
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
     * A transparent color of -1 leaves both backgrounds unchanged. The icon and text tint is
     * applied regardless, and a standardColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int transparentColor, int standardColor) {
        if (transparentColor != -1) {
            themeColor = transparentColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.themeColor);
            }
            LinearLayout podcastHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (podcastHeader != null) {
                podcastHeader.setBackgroundColor(this.themeColor);
            }
        }
        this.applyToolbarColor(standardColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base back handling.
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner once the base class reports the delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Picks up the playlist shared by the playlist manager. An index already shown wins over
        // the one in the launch intent.
        if (this.playlist == null) {
            this.playlist = Podcast11057_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int trackIndex;
            if (this.currentTrackIndex != -1) {
                trackIndex = this.currentTrackIndex;
                this.showTrack(trackIndex);
            } else {
                Intent startIntent = this.getIntent();
                if (startIntent != null) {
                    trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }

        // The play mode is read on every start, so changes made on the preferences screen take
        // effect on return.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started. It is started as a service only when
        // playTrack sends a PLAY intent.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT. If it is still bound
        // from before, the cache files are reloaded instead.
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheServiceIntent);
            bindService(cacheServiceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast11057_cache.dat");
        }
        // Each filter lists the actions its receiver should hear and adds the DEFAULT category.
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
            }
        }
        // Brings the bar up to date right away, using stored progress when the service has not
        // connected yet.
        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while audioCacheService is still set, because unbinding below sets it
        // to null.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Clears the cached views so they are looked up again after a restart.
        this.statusTextView = null;
        this.seekBar = null;
    }

    /**
     * Reuses this screen for a new launch. The manager's current playlist replaces the shown one
     * only when it exists, and a TRACK_INDEX of -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent data) {
        if (data != null) {
            this.setIntent(data);
            Playlist newPlaylist = Podcast11057_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = data.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the shown track.
        outState.putInt("Track", this.currentTrackIndex);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item appears when the service holds this playlist and its current
        // index is set and differs from the shown track.
        if (this.goToCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                this.goToCurrentItem.setVisible(isSame && currentTrack != -1 && currentTrack != this.currentTrackIndex);
            } else {
                this.goToCurrentItem.setVisible(false);
            }
        }

        // Same rules as updateCacheMenuItems, except that cancel also appears while the file is
        // queued and downloadEnabled is checked as well.
        if (Podcast11057_Episode.downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String fromUri = this.getCurrentFile();
            AudioItem currentAudioItem = this.playlist.getItem(this.currentTrackIndex);
            boolean hasUri = (currentAudioItem != null && currentAudioItem.isRemote() && !this.audioCacheService.isCached(fromUri));
            if (this.downloadItem != null) {
                downloadItem.setVisible(hasUri && this.canDownload(fromUri));
            }
            if (this.cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasUri && this.isQueuedOrDownloading(fromUri));
            }
            if (this.deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && this.audioCacheService.isCached(fromUri));
            }
        } else {
            if (this.downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Turns audio service broadcasts into updates of the buttons, seek bar, status line and shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // A state for some other player type, playlist position or item resets the
                // controls to idle, because the broadcast does not describe the shown track.
                if (playerType != 2 || playlist == null || item == null || (playlist.getCurrentIndex() != currentTrackIndex) || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                } else {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other name and on null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current item is rechecked only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored. For the shown file, the bar, the
                // time label and the stored progress all take the new position in milliseconds.
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(uri)) {
                    int progress = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (Podcast11057_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, progress);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only within this same playlist and
                // only when the index differs from the shown one.
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlayingCurrentPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into updates of the status line, download bar and menu. Every
     * branch except LOADED acts only on the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11057_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // hide the bar, refresh the menu and mark the file DOWNLOADED.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast11057_Episode.this.getCurrentFile())) {
                    hideDownloadProgress();
                    Podcast11057_Episode.this.updateCacheMenuItems();
                    Podcast11057_Episode.this.updateStatus(CacheItem.CacheState.DOWNLOADED);
                    // The player's position is stored together with the DOWNLOADED status. -1
                    // stands for no bound audio service or one on another track, and then only
                    // the status is set.
                    if (audioCacheService != null && playlist != null) {
                        CacheItem.CacheState newStatus = CacheItem.CacheState.DOWNLOADED;
                        int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, currentPosition, newStatus);
                        } else {
                            audioCacheService.setStatus(fromUri, newStatus);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows "deleted" at once, then after 4.5 seconds replaces it with the playing or
                // paused state, or with the file's cache status.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // 4500 ms is how long the deleted message stays before the real status
                        // replaces it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (Podcast11057_Episode.this.audioCacheService != null) {
                                            updateStatus(audioCacheService.getStatus(Podcast11057_Episode.this.getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (Podcast11057_Episode.this.audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(Podcast11057_Episode.this.getCurrentFile()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast11057_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast11057_Episode.this.getCurrentFile())) {
                    Podcast11057_Episode.this.updateStatus(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast11057_Episode.this.getCurrentFile())) {
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file with the FILE extra, as POSITION_CHANGED does, not
                // with FROM_URI.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast11057_Episode.this.getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheState constant exactly, or valueOf
                        // throws.
                        CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(statusString);
                        Podcast11057_Episode.this.updateStatus(newStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns file downloader broadcasts about the shown file into the status text, the progress bar
     * and the menu state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the byte count downloaded so
                    // far is shown and the bar is left as it is.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter
                                .formatByteProgress(context, progress, total,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values are scaled with TimeFormatter.toKilobytes before the int
                        // casts the progress bar needs.
                        progress = TimeFormatter.toKilobytes(progress);
                        total = TimeFormatter.toKilobytes(total);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax((int) total);
                            downloadProgressBar.setProgress((int) progress);
                            // The bar hides once progress reaches the total.
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(
                                TimeFormatter.formatByteProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty message from the downloader is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
}
