/*
 * Shows one podcast episode from a shared playlist and controls its playback and local copy
 * through two bound services: an audio service that plays tracks and a cache service that holds
 * each file URI's status and saved position. onStart loads the playlist, shows the track, binds
 * both services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, so the service fields are valid only between those calls. Button, context menu and
 * options menu actions go through playEpisode, pausePlayback or direct service calls, and service
 * broadcasts update the status text, seek bar, blinking time and menu items.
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
 * The screen keeps no playlist of its own. It takes the instance loaded by
 * Podcast15928_PlaylistManager or adopts the audio service's instance, and it compares trackIndex
 * with the service's track index to decide whether live playback belongs to this screen.
 */
public class Podcast15928_Episode extends AndromoActivity {

    /**
     * Holds the visibility the blink runnable applies next. It flips on each tick, so the current
     * time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Keeps the last swatch colour, stored only when onToolbarSwatchReady receives a value other
     * than -1. It is used for the control bar and header backgrounds.
     */
    private int toolbarSwatch;

    /**
     * Set in onCreate. All three receivers register and unregister through it, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Intent action constants
    private static final String INTENT_ACTION_PLAY = "com.garvalix.alquranfull.quranmp3.audio.action.PLAY";
    /**
     * These actions are sent with startService to the audio service. The stop and pause requests
     * carry no extras, while the play request carries the track index, player type and seek
     * position.
     */
    private static final String INTENT_ACTION_STOP = "com.garvalix.alquranfull.quranmp3.audio.action.STOP";
    private static final String INTENT_ACTION_PAUSE = "com.garvalix.alquranfull.quranmp3.audio.action.PAUSE";
    /**
     * Used only for the bind request in onStart, together with the player type extra.
     */
    private static final String INTENT_ACTION_START = "com.garvalix.alquranfull.quranmp3.audio.action.START";

    // Audio service player type used for podcasts
    private static final int SERVICE_TYPE = 2;

    // Cache files loaded into the audio cache service
    private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";
    /**
     * The cache service first selects the default file, then merges this program's file into it.
     * This happens on connect and again on each onStart while still bound.
     */
    private static final String PROGRAM_CACHE_FILE = "Podcast15928_cache.dat";

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added through addMenuItem, which skips ids already in the menu, and are
     * matched in onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Activity ID used for analytics
    int analyticsId = -1;

    /**
     * Static flag that gates the download entries in the context menu and the whole download group
     * in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true; // true: show download menu choices
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether the parent screen
     * can be reached for the given theme name.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Playback state
    private Playlist playlist; // currently loaded playlist
    /**
     * The value -1 means no track is shown. showTrack sets it only after the playlist returns an
     * item for the index, and onSaveInstanceState stores it under the key Track.
     */
    private int trackIndex = -1; // index of the shown track in the playlist

    /**
     * When true, the share item is pinned to the toolbar with an icon; when false, it is removed
     * from the options menu.
     */
    private boolean shareEnabled = true; // Show share button

    /**
     * Reloaded from the podcast preferences on each onStart. With STREAM, playEpisode plays an
     * uncached remote file straight from the network; any other mode downloads it first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Looked up in onCreateOptionsMenu and null before then. updateMenuItems, updateGotoTrackItem
     * and onPrepareOptionsMenu check each one for null before changing its visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Player controls and status display
    private final Handler handler = new Handler();
    /**
     * Cached lazily by getSeekBar, looked up again by setupSeekBar and cleared in onStop. Code
     * must go through getSeekBar or check the field for null before using it.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Tint for the play and pause icons and the text views in the header and controls, replaced
     * whenever applyToolbarColor runs.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Looked up lazily. It is shown only while a download with a known size has fewer kilobytes
     * received than expected.
     */
    private ProgressBar downloadProgress;

    // External service connections
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared in onStop. Together with audioBound it stops
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean audioBindRequested;
    /**
     * Non-null only between a successful onServiceConnected and onServiceDisconnected or onStop,
     * so every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache service as audioBindRequested plays for the audio service,
     * and onStop resets it.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only when the field is null, then
     * unregistered and nulled in onStop. This keeps registrations one to one with visible periods.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Shared instances. setPlayPauseVisible swaps them on the buttons container, so a tap on the
     * container pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Finds the seek bar once and caches it. It returns null when the layout has no seek bar, so
     * callers check the result before touching the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the file and uses the fallback only when that status
     * is NONE or the cache is unbound. For example, a file the cache does not know while playing
     * yields PLAYING, but a file that is downloading yields DOWNLOADING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (audioCacheService != null)
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) status = fallback;
        return status;
    }

    // Click listeners
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays in the preferred mode loaded in onStart, then logs a play event for analytics.
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15928");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Has an effect only when the service is on this screen's playlist and track;
            // otherwise the tap does nothing.
            pausePlayback();
        }
    }

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through a reference that can be empty. The
            // connection is therefore marked bound only when a service actually comes back.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                // Syncs the seek bar right after binding, so max, position and button state come
                // from the live player when it is on this track.
                setupSeekBar();

                // When this screen already has a playlist, four cases decide ownership. A service
                // without a playlist receives ours. A service holding the same playlist lends us
                // its instance so current indexes match. A different playlist that is preparing,
                // playing or paused is left running. A different idle playlist is replaced by
                // ours.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service has no playlist — transfer ours
                        audioService.setPlaylist(playlist);
                        // Tags the service as the podcast player. The adoption branch below and
                        // the STATE_CHANGED handling compare against this value.
                        audioService.playerType = SERVICE_TYPE;
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist — grab its instance
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                            || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                            || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // Different, active playlist — don't interrupt
                    }
                    else {
                        // Different, idle playlist — switch to ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = SERVICE_TYPE;
                    }

                    // Which menu items are visible depends on the service that is now known, so
                    // the options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // Check if current track was paused
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
                else {
                    // No local playlist — populate from service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no local playlist, the service's playlist is adopted only if it is a
                    // non-empty podcast playlist made for this screen. The class name must match
                    // exactly or contain the stored fragment; then the service's current track is
                    // shown.
                    if (servicePlaylist != null
                            && servicePlaylist.size() > 0
                            && audioService.getPlayerType() == SERVICE_TYPE) {
                        String screenClassName = Podcast15928_Episode.this.getClass().getName();
                        if (screenClassName.equals(servicePlaylist.className)
                                || screenClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the reference, so every later null check treats the service as gone until the
            // next bind.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Set before the null check below, so onStop still unbinds even if the service
            // reference came back empty.
            cacheBound = true;

            if (audioCacheService != null) {
                // Selecting the default file and then merging the program file makes both sets of
                // entries available to status and progress lookups.
                audioCacheService.selectFile(DEFAULT_CACHE_FILE);
                audioCacheService.loadAndMerge(PROGRAM_CACHE_FILE);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status text comes from the cache as soon as the cache is reachable.
                        refreshCacheStatus(item.uri);

                        // If the audio service is already on this playlist and track, the live
                        // position from setupSeekBar stays. Otherwise the file's saved position is
                        // shown.
                        boolean currentTrack = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            currentTrack = playlist.isSamePlaylist(servicePlaylist)
                                    && audioService.trackIndex == trackIndex;
                        }
                        if (!currentTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility can only be decided once the cache
                    // service is known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Blinking animation for the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime or stopBlinking code has given the time text a
            // reference.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Seek bar progress updater for playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Moves the bar only while the service plays or is paused on this screen's playlist
            // and track; a position of 0 or less shows 0:00. For example, a position of 65000 ms
            // is passed to formatMillis and shown as the current time.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean samePlaylist = (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = samePlaylist
                            && audioService.trackIndex == trackIndex;

                    if (currentTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String timeStr = TimeFormatter.formatMillis(position);
                            setCurrentTime(timeStr);
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Only the playing state reposts the runnable one second later. A pause or
                        // stop ends the loop by itself, and setupSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Status and player helper methods

    private void applyToolbarColor(int color) {
        // The value -1 means the text colour is read from the toolbar theme attribute. If that
        // attribute resolves to 0, the current tintColor stays; any other value is used directly.
        if (color == -1) {
            int resid = ThemeUtils.getAttributeResourceId(Podcast15928_Episode.this, R.attr.toolbar_theme);
            if (resid != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast15928_Episode.this, resid));
            }
        }
        else {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape from its alpha and replaces its colour with the tint.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusTextText = (TextView) findViewById(R.id.status_text);
        if (statusTextText != null) {
            statusTextText.setTextColor(tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    // Start the audio service, bind to it, and set up status and seekbar
    private void startAudioService(Intent intent) {
        // startService keeps the audio service running apart from the binding. The bind is
        // requested only once; when already bound, no connection callback will arrive, so the seek
        // bar is refreshed here.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    // Add a context menu item if it doesn't already exist
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        // Guards against duplicates when the same menu is built for the play button, pause button
        // or container.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    // Status UI methods
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other state shows its own label, for example
            // PAUSED shows the paused label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    // Stores the current playback position and cache status of a file
    private void saveCacheState(String fileUri, CacheItem.CacheState status) {
        // Nothing is saved without a file URI, a cache service and a playlist. Without an audio
        // service on this track the position is -1, so only the status is stored.
        if (fileUri != null && audioCacheService != null && playlist != null) {
            int position;
            // The live position is read only when the service is on this playlist and track, so
            // another track's position is never stored under this file.
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            }
            else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(fileUri, position, status);
                return;
            }
            audioCacheService.setStatus(fileUri, status);
        }
    }

    /**
     * Picks how to play the shown track. Local and asset files play at once; cached remote files
     * play from the cache. An uncached remote file streams in STREAM mode and otherwise starts a
     * download. Each play path passes the seek bar position as the resume point and saves it as
     * the file's progress.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service receives this playlist every time play is pressed, so playing here takes
        // over from any other playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = SERVICE_TYPE;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local and asset items skip all cache checks and start the service at the seek bar
        // position.
        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent(INTENT_ACTION_PLAY,
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", SERVICE_TYPE);
            int seekTo = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Live streams, and items that are neither local, asset nor remote, stop here without any
        // feedback.
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }

        // Remote playback needs the cache service to know whether the file is cached, so an
        // unbound cache shows an error toast instead.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isCached(item.uri)) {
            Intent intent = new Intent(INTENT_ACTION_PLAY,
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", SERVICE_TYPE);
            int seekTo = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // Shows STREAMING only if the service is already streaming this same file. Otherwise
            // it shows PLAYING, since a cached copy exists.
            setStatusText(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
                    || !audioService.isStreaming()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent(INTENT_ACTION_PLAY,
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", SERVICE_TYPE);
            int seekTo = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // The reverse of the cached case: it shows PLAYING only if the service already plays
            // this file locally, and STREAMING otherwise.
            setStatusText(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
                    || !audioService.isLocalPlayback()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Stops when the file is already queued, downloading, downloaded or playing.
        if (!isDownloadable(item.uri)) {
            return;
        }

        String fromUri = item.uri;
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }

        // A download needs external storage. The seek position is saved first so the chosen point
        // is kept for the file; a refused start shows a toast.
        if (StorageUtils.isStorageAvailable()) {
            audioCacheService.setProgress(item.uri, getSeekPosition());
            boolean started = audioCacheService.downloadFile(fromUri, true);
            if (!started) {
                Toast.makeText(this, R.string.error_unable_to_start_download,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. The
     * container's tap listener is switched to match.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returns false when the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Every other state, NONE included, allows a download.
     */
    private boolean isDownloadable(String fileUri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
            downloadable = status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING;
        }
        return downloadable;
    }

    /**
     * Fills the screen for a playlist index and makes it the shown track. With no playlist, or no
     * item at the index, nothing changes and the old trackIndex stays. After the text it refreshes
     * cache status, saved position, menus and play state, then logs an analytics event.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parsable date becomes relative text at minute resolution with abbreviated months. An
        // unparsable one is shown as given, and a null or empty date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date current = new Date();
            if (date != null) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        current.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                dateText = relativeDate.toString();
            }
            else {
                dateText = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The position is one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
        // string.
        if (this.trackIndex != -1 && playlist != null) {
            String pos = getString(R.string.x_of_y,
                    this.trackIndex + 1,
                    playlist.size());
            if (trackText != null) {
                trackText.setText(pos);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description is replaced by the no-description string.
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artists starts empty, so the else branch runs and the artist heading, line and text are
        // hidden.
        String artists = "";
        if (artists != null && artists.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artists);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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

        // Progress is hidden unless this file is DOWNLOADING, so switching tracks does not leave
        // another file's progress bar on screen.
        refreshCacheStatus(item.uri);
        CacheItem.CacheState cacheStatus = getCacheStatus(item.uri);
        if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds, while the seek bar works in milliseconds: 90 seconds gives
        // a max of 90000. A duration of 0 or less leaves the max and total time unchanged.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The file's saved position shows even before the audio service connects.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();
        updatePlaybackUi();
        getActivityTitleForAnalytics();
        // The analytics label uses the activity name looked up by analyticsId, which onCreate
        // resolves.
        String themeName = AppUtils.getActivityName(this, analyticsId);
        Analytics.logEvent("Podcast (" + themeName + ")", "Show Track", title);
    }

    // Helper methods
    private boolean isPlaylistPlaying() {
        // True when the service holds this playlist, whatever track it is on and whether or not it
        // is actually playing.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        boolean isDownloadingFile = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
            isDownloadingFile = status == CacheItem.CacheState.DOWNLOADING;
        }
        return isDownloadingFile;
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track, with no service needed.
        return (playlist != null) && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
            // Unlike isDownloading, this also counts QUEUED; the context menu uses it to offer
            // cancel.
            queuedOrDownloading = status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING;
        }
        return queuedOrDownloading;
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistPlaying: the service must also be on the shown index. It does
        // not check that the player is actually playing.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String fileUri) {
        String currentFileUri = getCurrentFileUri();
        // A null or empty URI never matches, so broadcasts without a file are ignored.
        return (fileUri != null)
            && (fileUri.length() > 0)
            && fileUri.equals(currentFileUri);
    }

    private CacheItem.CacheState getCacheStatus(String fileUri) {
        // Returns NONE while the cache service is unbound.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        }
        return status;
    }

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            // Acts only on the service's track when it is this screen's track. The file is marked
            // PAUSED in the cache before the pause request is sent.
            boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.trackIndex == trackIndex);
            if (currentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent(INTENT_ACTION_PAUSE,
                        null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns the bar position in milliseconds, or 0 without a seek bar; playEpisode uses it as
     * the resume point.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * treats that as no match.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUri = item.uri;
            }
        }
        return fileUri;
    }

    private void refreshCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
            setStatusText(status);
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

    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(fileUri);
            // Only a saved position above 0 moves the bar; 0 leaves the bar and time text where
            // they are.
            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                String timeStr = TimeFormatter.formatMillis(seekTo);
                setCurrentTime(timeStr);
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            // Shown when the service holds this playlist but its current index differs from the
            // shown track. The menu is rebuilt only when visibility actually changes.
            boolean shouldBeVisible = (audioService != null)
                && (trackIndex != -1)
                && isPlaylistPlaying()
                && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(timeString);
        }
    }

    /**
     * Keeps download, cancel and delete in step with the cache state; without a cache service or
     * playlist, all three are hidden. The menu is rebuilt once at the end, and only if something
     * changed.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null) && item.isRemote();
            // canDownload excludes non-remote and already cached files. Delete, by contrast, needs
            // a remote file that is cached.
            boolean canDownload = (item != null) && isRemote
                && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                boolean isDownloadItemVisible = downloadItem.isVisible();
                boolean shouldDownloadItemBeVisible = canDownload && isDownloadable(fileUri);
                if (isDownloadItemVisible != shouldDownloadItemBeVisible) {
                    downloadItem.setVisible(shouldDownloadItemBeVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isCancelItemVisible = cancelDownloadItem.isVisible();
                boolean shouldCancelItemBeVisible = canDownload && isDownloading(fileUri);
                if (isCancelItemVisible != shouldCancelItemBeVisible) {
                    cancelDownloadItem.setVisible(shouldCancelItemBeVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = isRemote && audioCacheService.isCached(getCurrentFileUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeString);
        }
    }

    /**
     * Mirrors the service state on screen. Playing syncs the seek bar and shows the cache status
     * or PLAYING, and Paused blinks the time. Stopped resets to 0:00 and shows the cache status or
     * STOPPED. Preparing shows buffering only for remote files not in the cache.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && (audioCacheService == null
                                || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at the start and the time text at 0:00, looking the bar up if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        String timeString = "0:00";
        setCurrentTime(timeString);
    }

    /**
     * Finds the seek bar again each time. With a prepared service on this track, it takes max,
     * position and total time from the player in milliseconds and starts the one-second updater if
     * playing. Otherwise it shows the cached position. It then installs the touch listener and
     * sets the play or pause button.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = samePlaylist
                && (audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && currentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.formatMillis(position);
                    setCurrentTime(timeStr);
                }
                else {
                    seekBar.setProgress(0);
                    String timeString = "0:00";
                    setCurrentTime(timeString);
                }
                // A duration of 0 or less shows 0:00 as the total, so an unknown length does not
                // show a negative time.
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        String timeStr = TimeFormatter.formatMillis(seekTo);
                        setCurrentTime(timeStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Only touch changes act, and only while a service is bound. They seek the live player
            // if it is on this track, and always save the new position as the file's progress so a
            // later play resumes there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromTouch) {
                    if (fromTouch) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean currentTrack = samePlaylist
                                    && (audioService.trackIndex == trackIndex);
                            if (currentTrack) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.formatMillis(progress);
                            setCurrentTime(timeString);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service is actively playing this screen's playlist and
            // track.
            boolean isVisible = audioService.isPlaying() && (
                    (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.trackIndex == trackIndex));
            setPlayPauseVisible(isVisible);
        }
    }

    /**
     * Starts the blink timer, which toggles the current time text until stopBlinking runs.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so it is not left hidden mid-blink. Nothing
        // happens until the time text has been looked up.
        if ((blinker != null) && (timeCurrentText != null)) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15928_activity_title);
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
        // Lists the class names allowed as parents of this screen, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent is reachable under the material theme name.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent in;

        // Play and stream break out of the switch to the play analytics event below, and so does
        // download-and-play when a track exists. Every other handled id returns true at once, and
        // unknown ids go to the superclass.
        switch (item.getItemId()) {
        case MENU_STREAM:
            playEpisode(PlayerType.STREAM);
            break;

        case MENU_PLAY:
            playEpisode(playMode);
            break;

        case MENU_PAUSE:
            // Pauses only when the service is on this screen's playlist and track.
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;

        case MENU_STOP:
            if (isPlaylistPlaying()) {
                in = new Intent(INTENT_ACTION_STOP,
                        null, getApplicationContext(), AudioService.class);
                startService(in);
            }
            return true;

        case MENU_REWIND:
            // Rewinds the service's current item, which can differ from the shown track. The bar
            // resets only when the service is on the shown track.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem rewindItem = playlist.getCurrentItem();
                    if (rewindItem != null) {
                        audioCacheService.setProgress(rewindItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    String timeString = "0:00";
                    setCurrentTime(timeString);
                }
            }
            return true;

        case MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    // A fresh request code keeps this pending intent distinct from earlier ones.
                    // It is handed to the cache as the autoplay intent.
                    int requestCode = RequestCodes.next();
                    PendingIntent downloadIntent = Podcast15928.playPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                    if (audioCacheService != null) {
                        // With the cache unbound, the same request goes out as a start command
                        // carrying the URI, the autoplay flag and the pending intent.
                        audioCacheService.downloadFile(getCurrentFileUri(), false, true, downloadIntent);
                    }
                    else {
                        in = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        in.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
                        in.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                        in.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", downloadIntent);
                        startService(in);
                    }
                    break;
                }
            }
            return true;

        case MENU_DOWNLOAD:
            if (audioCacheService != null) {
                // Calling with false asks for a plain download; the fallback intent likewise sets
                // autoplay to false.
                audioCacheService.downloadFile(getCurrentFileUri(), false);
            }
            else {
                in = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(), AudioCacheService.class);
                in.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
                in.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(in);
            }
            return true;

        case MENU_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case MENU_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentFileUri());
            }
            else {
                in = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(), AudioCacheService.class);
                in.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
                startService(in);
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }

        // Reached only after break cases, and logs the play event for them.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15928");
        return true;
    } // onContextItemSelected

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar stub, wires play and pause taps and long-press menus, resolves
        // the analytics index, restores the shown track and applies the toolbar colour. Service
        // binding is left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15928_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Init player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button or the container opens the playback context menu.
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Initialize state when starting from scratch
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this,
                "com.garvalix.alquranfull.quranmp3.Podcast15928");
        }

        // Restore saved state when re-creating the activity
        if (savedInstanceState != null) {
            // The track index comes back from the saved bundle. showTrack runs here only if a
            // playlist already exists; otherwise onStart shows the track after loading the
            // playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // This branch needs an existing playlist with no track chosen. The intent's TRACK_INDEX
        // then picks the track from the manager's loaded playlist.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15928_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 takes the tint from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    } // onCreate

    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the current cache and player state; without both the
        // cache service and a playlist, only the header title appears. Uncached remote tracks get
        // download, cancel and stream entries, and other tracks get play.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
                // This track is not available locally
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String fileUri = getCurrentFileUri();
                boolean isStreamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    isStreamable = status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                }

                if (isStreamable) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
            }
            else {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Pause needs the service playing this track; stop also covers a paused track.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }

            // Rewind appears whenever the bar is past 0, even if the service is not on this track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    } // onCreateContextMenu

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items whose visibility later changes with cache and player
        // state.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The extra flag is passed to the base class's own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, true);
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
        // A new intent replaces the stored one and adopts the manager's loaded playlist if one
        // exists. A TRACK_INDEX of -1 keeps the current track on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast15928_PlaylistManager.getLoadedPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    } // onNewIntent

    // Options menu item clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent in;

        switch (item.getItemId()) {
        // Shows the playlist's current track. With no playlist, or no current index, a toast
        // explains which is missing.
        case R.id.goto_current_track: {
            int trackIndex = -1;
            boolean invalid = true;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                    invalid = false;
                }
            }
            if (invalid) {
                int errorTextId = R.string.error_no_playlist;
                if (playlist == null) {
                    errorTextId = R.string.error_no_playlist;
                }
                else if (trackIndex == -1) {
                    errorTextId = R.string.no_current_track;
                }
                CharSequence errorText = getString(errorTextId);
                Toast toast = Toast.makeText(Podcast15928_Episode.this,
                        errorText,
                        Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }

        case R.id.rewind:
            // Rewinds the service's current item and saves progress 0 for it; the bar resets only
            // when that item is the shown track.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem rewindItem = playlist.getCurrentItem();
                    if (rewindItem != null) {
                        audioCacheService.setProgress(rewindItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    String timeString = "0:00";
                    setCurrentTime(timeString);
                }
            }
            return true;

        case R.id.stop:
            // The stop request is sent only when the service holds this playlist.
            if (isPlaylistPlaying()) {
                startService(new Intent(INTENT_ACTION_STOP,
                        null, getApplicationContext(), AudioService.class));
            }
            return true;

        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.downloadFile(getCurrentFileUri(), false);
            }
            else {
                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentFileUri());
            }
            else {
                Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;

        // Builds the title, then author, subtitle and date in parentheses, then the URI, leaving
        // out missing parts and their commas. For example, with author A and subtitle B but no
        // date the text is title (A, B) uri. An unparsable date is dropped, but the parentheses
        // remain.
        case R.id.share: {
            String shareText = getTitle().toString();
            if (playlist != null) {
                String trackText = "";
                AudioItem shareItem = playlist.getItem(trackIndex);
                if (shareItem != null) {
                    String title = shareItem.title;
                    String author = shareItem.artist;
                    String subtitle = shareItem.album;
                    String dateText = shareItem.date;
                    boolean hasAuthor = (author != null && author.length() > 0);
                    boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                    boolean hasDate = (dateText != null && dateText.length() > 0);

                    if (hasAuthor || hasSubtitle || hasDate) {
                        title += " (";
                        Date date;

                        if (hasAuthor) {
                            title += author;
                            if (hasSubtitle) {
                                title += ", " + subtitle;
                            }

                            if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasSubtitle) {
                            title += subtitle;
                            if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate) {
                            date = DateParser.parse(dateText);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    title += shareItem.uri;
                    trackText = title;
                }
                // With no item at trackIndex, the share text becomes empty rather than the screen
                // title.
                shareText = trackText;
            }
            in = new Intent(Intent.ACTION_SEND);
            in.setType("text/plain");
            // The built text goes into the listening_to string and is offered to any plain text
            // share target.
            in.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            break;
        }

        case R.id.preferences:
            in = new Intent(Podcast15928_Episode.this, PodcastPreferences.class);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        // Only share and preferences reach this point, and each starts an activity from the intent
        // prepared above.
        startActivity(in);
        return true;
    } // onOptionsItemSelected

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility every time the menu is prepared, whatever the stored item state.
        // Here cancel shows for queued as well as downloading files, and the download group also
        // needs downloadEnabled.
        boolean isDownloadable;
        boolean showCancelItem;
        boolean showDeleteItem;

        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Shown only when the service holds this playlist and its current index is set and
                // differs from the shown track.
                gotoTrackItem.setVisible(isPlaylistPlaying
                        && (currentTrackIndex != -1)
                        && (currentTrackIndex != trackIndex));
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null) && item.isRemote();
            boolean canDownload = (item != null) && isRemote
                    && !audioCacheService.isCached(fileUri);

            isDownloadable = canDownload && isDownloadable(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable);
            }

            showCancelItem = canDownload && isQueuedOrDownloading(fileUri);
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showCancelItem);
            }

            showDeleteItem = isRemote && audioCacheService.isCached(getCurrentFileUri());
            if (deleteItem != null) {
                deleteItem.setVisible(showDeleteItem);
            }
        }
        else {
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
    } // onPrepareOptionsMenu

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Activity lifecycle
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown index so onCreate can restore it after re-creation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Loads the playlist if needed, shows the saved or requested track, reloads the play mode,
        // binds both services, registers receivers and syncs the seek bar. Binding completes
        // later, so on a fresh start the service-dependent steps here see null services and are
        // redone in the connection callbacks.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast15928_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            // A track already chosen takes priority over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses BIND_AUTO_CREATE, so the service is created if needed; audioBindRequested
        // blocks a second request until onStop.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent(INTENT_ACTION_START,
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", SERVICE_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is also started so it keeps running after unbinding, and
        // BIND_IMPORTANT raises its priority while bound. If already bound, the cache files are
        // reloaded instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE
                                                     | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile(DEFAULT_CACHE_FILE);
            audioCacheService.loadAndMerge(PROGRAM_CACHE_FILE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        setupSeekBar();
    } // onStart

    @Override
    public void onStop() {
        // Saves the cache, then unbinds both services and unregisters the receivers. All service
        // fields and bind flags reset so the next onStart binds again, and statusText and seekBar
        // are dropped so they are looked up anew.
        super.onStop();

        // Save cache file
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind services
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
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

        // Release widget references
        statusText = null;
        seekBar = null;
    } // onStop

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the backgrounds unchanged. The text colour goes to
        // applyToolbarColor, where -1 means the theme colour.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(textColor);
    } // onToolbarSwatchReady

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // ================================================================
    // Broadcast Receivers
    // ================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts about the shown file's URI change the screen, and events for other
            // files are ignored. LOADED refreshes the menus when one of this screen's two cache
            // files is loaded.
            String intentAction = intent.getAction();
            String fromUri;

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals(DEFAULT_CACHE_FILE)
                        || fileName.equals(PROGRAM_CACHE_FILE))) {
                    updateMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                     || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {

                // A finished or already cached download hides the progress bar, shows DOWNLOADED
                // and stores that status with the live position if this track is playing.
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(status);
                    saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // This broadcast names the file under a FILE extra rather than FROM_URI. valueOf
                // throws for a name that is not a CacheState.
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4.5 seconds. Then the status is recomputed:
                    // PLAYING or PAUSED from the service when it is in that state, otherwise the
                    // cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                        setStatusText(status);
                                    }
                                }
                                else if (audioCacheService != null) {
                                    CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                    setStatusText(status);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    CharSequence message = context.getString(R.string.downloaded_file_deleted);
                    Toast toast = Toast.makeText(Podcast15928_Episode.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }

            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A non-empty error message is shown inside the error_message string; otherwise
                // the ERROR label is used.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
        } // onReceive
    } // AudioCacheServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED updates the controls only for the podcast player type, when the
            // playing item is this playlist's current item at the shown index. Any other state
            // change resets the bar, shows play and stops blinking, since playback now belongs
            // elsewhere.
            String intentAction = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                if ((playerType == SERVICE_TYPE) && (playlist != null) && (currentItem != null)
                        && playlist.getCurrentIndex() == trackIndex
                        && (currentItem.isSameAs(playlist.getCurrentItem()))) {

                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState status;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && (audioCacheService == null
                                        || !audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    AudioService.PlaybackState updateState =
                        AudioService.PlaybackState.valueOf(stateString);
                    // Only a switch to Playing can change which track is current, so only then is
                    // the go-to-track item rechecked.
                    if (updateState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // The position updates the bar and time, and is saved as the file's progress so a
                // later play resumes there.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(timeString);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this playlist.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(intentAction)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String fromUri;

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // With a known total, the text shows received of total and the bar uses
                    // toKilobytes of each. The bar hides once the received kilobytes reach the
                    // total. With an unknown total (0), only the received bytes are shown and the
                    // bar is left alone.
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        setStatusMessage(
                            TimeFormatter.formatByteProgress(context,
                                               progress,
                                               totalBytes,
                                               context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressBase = TimeFormatter.toKilobytes(progress);
                        int progressMax = TimeFormatter.toKilobytes(totalBytes);
                        // Update download progress indicator
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progressBase);
                            downloadProgress.setVisibility(progressBase < progressMax ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(
                            TimeFormatter.formatByteProgress(context,
                                               progress,
                                               context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    // A cancelled download shows CANCELLED and hides the progress bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                                       errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Errors hide the progress bar and refresh the menus, so download can be
                    // offered again when the state allows it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        } // onReceive
    } // FileDownloaderReceiver

} // Podcast15928_Episode
