/*
 * Shows one podcast episode from a shared playlist and drives its playback, offline download and
 * deletion through two bound services: an audio service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them, so service references and receivers only live between those two calls. The
 * connection callbacks reconcile this screen's playlist with the one the audio service holds.
 * showTrack fills the views for trackIndex and then syncs the controls with the service.
 * Broadcasts about playback state, position, download progress and cache status are filtered by
 * the shown track's URI or index before they touch any view, and the cache service's stored
 * progress records where each episode was left.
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
 * Detail screen for a single episode. Its working state is trackIndex within playlist plus the two
 * service references, any of which may be absent at a given moment, so nearly every method
 * null-checks them before use.
 */
public class Podcast11061_Episode extends AndromoActivity
{
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate resolves it once, and showTrack turns it into the
     * podcast name used as the analytics category.
     */
    int colorIndex = -1;
    /**
     * Index of the shown episode in playlist, or -1 when nothing is shown. Only showTrack sets it,
     * and only after the index resolved to an item, so an invalid index never lands here.
     * onSaveInstanceState writes it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the toolbar
     * with an icon.
     */
    private boolean showShareItem = true;

    /**
     * Playlist shown by this screen. The audio connection may swap it for the service's own
     * instance when both describe the same list, so the current index the service advances becomes
     * visible here through getCurrentIndex.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only after onServiceConnected obtained a live service, and cleared on disconnect or in
     * onStop. startAndBind uses it to decide between binding and refreshing directly.
     */
    private boolean serviceConnected;
    /**
     * Set just before bindService in onStart and startAndBind, so a second bind is not issued
     * while the first is still waiting for its callback; onStop clears it together with
     * serviceConnected.
     */
    private boolean serviceBindRequested;

    private AudioCacheService cacheService;
    /**
     * Same pairing as for the audio service: bound is set in the connection callback, requested is
     * set before binding, and both are reset in onStop so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Play mode used by the play button and context entry 15. onStart reloads it from preferences
     * every time, so the STREAM default here only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These view fields are filled lazily by findViewById in the methods that use them. onStop
     * clears statusText and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    /**
     * Captured in onCreateOptionsMenu; they stay null until the menu exists, so every method
     * touching them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;

    /**
     * Created and registered in onStart only while null, and set back to null when unregistered in
     * onStop, so null here means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Tied to the thread that constructs the activity; used only to delay the status refresh after
     * a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When false, the
     * download, cancel and delete menu items are hidden and the two download context entries are
     * never added.
     */
    private static boolean offlineDownloadsEnabled = true;

    /**
     * toolbarColor keeps the swatch color from onToolbarSwatchReady for the controls and header
     * backgrounds. controlColor tints the play and pause icons and the time, status, track and
     * date texts, and applyControlColor replaces it.
     */
    private int toolbarColor;
    private int controlColor = 0xdfffffff;
    /**
     * The visibility the next blink tick will apply to the current time text; each tick flips it.
     */
    private boolean timeVisible;
    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
     * handler between them without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set in onCreate, before onStart registers all three receivers with it, so only in-app
     * broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each tick applies timeVisible to the current time text and then flips it, so the text
     * alternates between shown and hidden. Starting from false, the first tick hides the text and
     * the second shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks do nothing until showCurrentTime has looked the view up, which is also what
            // startTimeBlink waits for.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Cache service connection: once the service is available it loads cache data for this podcast
     * and refreshes the status text, the stored progress and the menus for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef. When get() returns null,
            // cacheServiceBound is still set but no cache data is loaded and no view is refreshed.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // The shared cache file is selected before this podcast's file is merged into it.
                // onStart repeats the same pair when the service is already bound, and the cache
                // receiver's LOADED branch accepts exactly these two names.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11061_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheState(item.uri);

                        // Only restore progress if not currently playing
                        boolean isPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        // While the service plays this track, updateSeekBar, the updater and the
                        // position broadcasts own the seek bar. Restoring stored progress then
                        // would jump the bar back, so it is only done when another track or list
                        // is active.
                        if ( ! isPlaying)
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    // Visibility of download, cancel and delete depends on the cache status, which
                    // was unknown until this callback.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Audio service connection. It decides whether this screen's playlist or the service's wins,
     * and when this screen has no playlist of its own it may borrow the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // When the binder no longer holds a service, the method returns early and
            // serviceConnected stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;

            serviceConnected = true;
            // The seek bar is filled before the playlists are reconciled, so it compares against
            // the playlist this screen held when the connection arrived.
            updateSeekBar();

            if (playlist != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // Reconciliation rules: a service with no list or an empty one gets this playlist;
                // the same list makes this screen adopt the service's instance; a different list
                // that is preparing, playing or paused is left alone; any other different list is
                // replaced by this one.
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    // Service has no playlist, so set it
                    audioService.setPlaylist(playlist);
                    // The integer 2 is the player type this screen writes into every play intent,
                    // checks in STATE_CHANGED broadcasts, and requires from getPlayerType before
                    // borrowing a list.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // This is the same playlist in both
                    playlist = serviceList;
                }
                else if ((serviceList.playbackState == AudioService.PlaybackState.Preparing) ||
                        (serviceList.playbackState == AudioService.PlaybackState.Playing) ||
                        (serviceList.playbackState == AudioService.PlaybackState.Paused))
                {
                    // Service list is active, do not interrupt
                }
                else
                {
                    // Service list is inactive, so set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track item depends on whether this list is the service's, which may
                // just have changed.
                supportInvalidateOptionsMenu();

                // Stop time blinking if paused on this track
                if (audioService != null)
                {
                    // When the service is paused on the shown track and its current item really is
                    // this list's current item, the blink is stopped so the paused position stays
                    // steady.
                    if ( (playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.playbackState == AudioService.PlaybackState.Paused) )
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if ( (current != null) && current.isSameAs(audioService.getCurrentItem()) )
                        {
                            stopTimeBlink();
                        }
                    }
                }
            }
            else
            {
                // No playlist is specified, assume it is the current one
                Playlist serviceList = audioService.getPlaylist();
                // Borrowing needs a non-empty service list that was set with player type 2.
                if ( (serviceList != null) && (serviceList.size() > 0) &&
                        (audioService.getPlayerType() == 2) )
                {
                    // Playlist is null and service has one, so borrow it
                    String thisName = Podcast11061_Episode.this.getClass().getName();
                    // The list records its owning screen by full class name or by a name fragment.
                    // This screen adopts the list only when its own class name equals the full
                    // name or contains the fragment, and then shows the service's current track.
                    if (thisName.equals(serviceList.className) || thisName.contains(serviceList.classNameFragment))
                    {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the connected flag and the reference are cleared, so every method that checks
            // audioService for null treats the service as gone.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Refreshes seek bar and time once per second. It reposts itself only while the service is
     * playing, so a pause or stop ends the loop and a later updateSeekBar must post it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            final long progressInterval = 1000;
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused())
            {
                // Progress is copied only when the service's list is this playlist and its index
                // is the shown track, so another episode's position never lands on this seek bar.
                boolean isPlaying = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex);
                if (isPlaying)
                {
                    int position = audioService.getPosition();

                    // Zero or negative positions show "0:00" with progress 0 rather than a
                    // formatted value.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Paused state still gets the one refresh above but no repost.
                    seekBar.postDelayed(progressUpdater, progressInterval);
                }
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which runs after onCreate, registers the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11061_activity_title);

        // The episode controls layout is injected through the view stub. If inflation returns
        // nothing, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflater = stub.inflate();
            if (inflater == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Lookups happen after inflation so the injected controls can be found. Play, pause and
        // the whole buttons area get click listeners and are registered for the context menu, so a
        // long press on any of them opens onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance from the podcast's main activity name.
        if (colorIndex == -1)
        {
            colorIndex = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11061");
        }

        if (savedInstanceState != null)
        {
            // Reads the value onSaveInstanceState wrote under "Track". onStart later calls
            // showTrack with it once the playlist has been fetched from the playlist manager.
            trackIndex = savedInstanceState.getInt("Track");
            if ( (playlist != null) && (trackIndex != -1) )
                showTrack(trackIndex);
        }

        // Request selected track from intent
        if ( (playlist != null) && (trackIndex == -1) )
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11061_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrack);
            }
        }

        // Loads the banner into the content ad area; onDelayedAdLoad repeats this call.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyControlColor to take the color from the toolbar theme.
        applyControlColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Looks the seek bar up only when the field is null. Callers still null-check the result
     * because the layout may lack one.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's status and uses the fallback only for NONE or when the service
     * is not bound. For example, DOWNLOADED with fallback PLAYING returns DOWNLOADED, while NONE
     * with the same fallback returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : fallback;
    }

    /**
     * -1 derives the color from the toolbar theme's text color, and any other value is stored as
     * given. The stored color then tints both icons with SRC_IN, which keeps each icon's shape but
     * replaces its color, and is set as the text color of the five labels.
     */
    private void applyControlColor(int color)
    {
        if (color == -1)
        {
            // If the theme attribute resolves to 0, controlColor keeps whatever it held before.
            int controlTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (controlTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, controlTheme));
                this.controlColor = color;
            }
        }
        else
        {
            this.controlColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(controlColor);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(controlColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(controlColor);
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(controlColor);
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. When already connected, no new callback will arrive, so the seek bar is refreshed
     * directly.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        // Unlike onStart, this path binds without checking serviceBindRequested.
        if ( ! serviceConnected)
        {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is not present yet. This lets onCreateContextMenu request pause
     * or stop from more than one branch without creating duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int nameId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, nameId);
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void showCacheState(CacheItem.CacheState state)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            // A stopped or ready track needs no status line, so the text is emptied rather than
            // hidden.
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Plays or downloads the shown track depending on where its file lives and what the cache
     * knows. Local and asset items play directly. Downloadable non-live items play from the cache
     * when cached, stream when the mode is STREAM, and otherwise only start a download. Live
     * streams and items that are neither local nor downloadable match no branch.
     */
    private void playTrack(PlayerType alternativePlayerType)
    {
        // A missing playlist or invalid index returns silently, with no toast.
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // The service gets this playlist first, so the TRACK_INDEX extra in the intents below
            // indexes the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local and asset files need no cache service; its progress is updated only if it is
        // bound.
        if (item.isLocal() || item.isAsset())
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek bar progress, in milliseconds, becomes the start position and is also
            // stored as the track's progress, so restoreProgress later finds the same point.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null)
                cacheService.setProgress(item.uri, seekPosition);
            // The status shows PLAYING before the service confirms anything; later STATE_CHANGED
            // broadcasts replace it.
            showCacheState(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
        }
        else if ( ! item.isLiveStream() && item.isDownloadable())
        {
            // Remote items need the cache service to learn whether a local copy exists, so without
            // it the user only gets a toast.
            if (cacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else if (cacheService.isCached(item.uri))
            {
                // Cached copy path: plays the track with the stored seek position.
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.uri, seekPosition);
                // Shows STREAMING when the service is already streaming this same file, otherwise
                // PLAYING.
                boolean isPlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                showCacheState(isPlaying ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBind(intent);
            }
            else if (alternativePlayerType == PlayerType.STREAM)
            {
                // Taken only when the file is not cached and the requested mode is STREAM.
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.uri, seekPosition);

                // Shows PLAYING when the service already plays this file locally, otherwise
                // STREAMING.
                boolean isPlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
                showCacheState(isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBind(intent);
            }
            else if (isDownloadable(item.uri))
            {
                // Start downloader only
                String filePath = item.uri;
                // Download-only path: the mode is not STREAM, and isDownloadable allows a new
                // download for this status. An empty URI does nothing.
                if ((filePath != null) && (filePath.length() > 0))
                {
                    if (StorageUtils.isStorageAvailable())
                    {
                        // The current seek position is stored before the download starts, so
                        // playback after the download resumes there.
                        int seekPosition = getSeekPosition();
                        cacheService.setProgress(item.uri, seekPosition);
                        // This path passes true as the second argument, where the menu's plain
                        // download passes false. A false return is reported by toast, and
                        // unavailable storage gets a separate toast.
                        if ( ! cacheService.downloadFile(filePath, true))
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Play and pause get opposite visibility: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            // The container's click is rewired to match the visible button, so tapping anywhere in
            // it toggles playback.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the cache service is bound and the URL's status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example NONE, STREAMING, STOPPED or ERROR all allow a new
     * download; without a cache service the answer is false.
     */
    private boolean isDownloadable(String url)
    {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(url);
        return ((status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING));
    }

    /**
     * Central refresh for one track index. With no playlist or an invalid index, everything stays
     * as it was, trackIndex included. Otherwise it sets trackIndex and fills the title, position,
     * date and description. It then updates the cache status, duration, stored progress and menus,
     * syncs with the audio service, and logs an analytics event.
     */
    private void showTrack(int newIndex)
    {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(newIndex);
        if (item == null)
            return;

        trackIndex = newIndex;

        String title = item.title;
        String desc = item.description;
        String dateText = "";
        // An empty date leaves dateText empty, which hides the date view further down.
        if ((item.date != null) && (item.date.length() > 0))
        {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            // A parsed date is shown relative to now at minute granularity with abbreviations; if
            // parsing fails, the raw date string is shown instead.
            dateText = (date != null) ? DateUtils.getRelativeTimeSpanString(
                    date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
        }

        String summary = "";

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
            // The position is one-based: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            summary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(summary);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if ( (dateText != null) && (dateText.length() > 0) )
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }

        TextView descrText = (TextView) findViewById(R.id.description_text);
        if (descrText != null)
        {
            // A null description shows the no-description string instead.
            desc = (desc == null) ? getString(R.string.no_description) : desc;
            descrText.setText(desc);
        }

        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The download bar stays visible only while the cache reports DOWNLOADING for this URI, so
        // switching tracks hides a bar that belonged to another file.
        updateCacheState(item.uri);
        if (fetchCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // item.duration is in seconds while the seek bar counts milliseconds: 90 gives a maximum
        // of 90000. A duration of 0 or less keeps the previous maximum and total time.
        if (item.duration > 0)
        {
            showTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Stored progress overwrites the seek bar here, and syncWithService then corrects the
        // buttons and status from the live service.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        // The analytics category combines the podcast name with the fixed prefix, and the label is
        // the episode title.
        String colorName = AppUtils.getActivityName(this, colorIndex);
        Analytics.logEvent("Podcast (" + colorName + ")", "Show Track", title);
    }

    /**
     * True when the service is bound and holds this same list, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts only DOWNLOADING; isQueuedOrDownloading below also counts QUEUED.
     */
    private boolean isDownloading(String url)
    {
        if (cacheService == null)
            return false;
        return (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the list's own current index with the shown track, with no service involved.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the cancel entries, which also make sense while a download waits in the queue.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(url);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Requires the service's list to be this playlist and its trackIndex to equal the shown index.
     * It does not require actual playback, so a paused or stopped service on this track also
     * counts.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty URL never matches, so the "" fallback of getCurrentFile cannot pair with a
     * broadcast that lacks its extra.
     */
    private boolean isCurrentFile(String url)
    {
        return url != null && url.length() > 0 && url.equals(getCurrentFile());
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState fetchCacheState(String url)
    {
        return (cacheService != null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service plays this list at the shown index; clicks for another track are
     * ignored.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null)
            return;

        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);
        if ( ! isPlaying)
            return;

        // The file is marked PAUSED in the cache before the PAUSE action is sent, so the stored
        // status is already set when the service responds.
        if (cacheService != null)
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void showStatusText(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * URI of the shown track, or "" when there is no playlist or trackIndex is -1 or out of range.
     * All the receivers compare broadcast URIs with this value.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing when the cache service is not bound, leaving the status text as it was.
     */
    private void updateCacheState(String url)
    {
        if (cacheService != null)
        {
            showCacheState(cacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only positive stored progress is applied; 0 or no record leaves the seek bar and time as
     * they were.
     */
    private void restoreProgress(String url)
    {
        if (cacheService != null)
        {
            int storedProgress = cacheService.getProgress(url);
            // A missing seek bar also skips the time text, so both stay consistent.
            if (storedProgress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(storedProgress);
                String formattedProgress = TimeFormatter.formatMillis(storedProgress);
                showCurrentTime(formattedProgress);
            }
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this list and the
     * list's current index differs from the shown track. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean visible = (audioService != null) && (trackIndex != -1) &&
                    isPlayingThisPlaylist() && ! isCurrentTrack();
            if (isVisible != visible)
            {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showTotalTime(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when one of
     * them changed. Without a cache service or playlist all three are hidden. onPrepareOptionsMenu
     * computes its own visibility when the menu is rebuilt.
     */
    private void updateMenuItems()
    {
        boolean changed = false;

        if ((cacheService != null) && (playlist != null))
        {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote means downloadable and not cached yet. Download and cancel are offered only
            // for remote items, while delete is offered only for cached downloadable ones.
            boolean isRemote = (item != null) && item.isDownloadable() && ! cacheService.isCached(url);
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = isRemote && isDownloadable(url);
                if (isVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Only an active download counts here; onPrepareOptionsMenu also shows cancel for
                // a queued one.
                boolean visible = isRemote && isDownloading(url);
                if (isVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on a cached copy existing, not on the current cache status.
                boolean visible = (item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFile());
                if (isVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }
        else
        {
            if ((downloadItem != null) && (downloadItem.isVisible()))
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible()))
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // Rebuilding the menu triggers onPrepareOptionsMenu, which sets the final visibility.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    private void showCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Mirrors the service's playback state onto buttons, blink, progress and status. Playing
     * refreshes the seek bar and Paused stops the blink. Stopped resets progress to zero.
     * Preparing may show "buffering" and returns before showCacheState, and any other state
     * changes only the buttons.
     */
    private void syncWithService()
    {
        CacheItem.CacheState state;

        if (audioService == null)
            return;

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

        if (playbackState == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startTimeBlink();
            // A known cache status wins over PLAYING, so for example DOWNLOADED stays on screen
            // while a cached copy plays.
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            stopTimeBlink();
            // PAUSED is shown regardless of what the cache reports.
            state = CacheItem.CacheState.PAUSED;
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startTimeBlink();
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            // Buffering is shown only for downloadable items that are not cached, or when the
            // cache service is absent. A local item shows no buffering text.
            startTimeBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if ( (item != null) && item.isDownloadable() &&
                        ((cacheService == null) || ! cacheService.isCached(item.uri)) )
                {
                    showStatusText(getString(R.string.buffering));
                }
            }

            return;
        }
        else
        {
            return;
        }

        showCacheState(state);
    }

    /**
     * Zeros the seek bar and the time text; stored progress in the cache service is left
     * untouched.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        showCurrentTime("0:00");
    }

    /**
     * Fills the seek bar from whichever source is authoritative. If the service is prepared on the
     * shown track, the service supplies max and position in milliseconds and the updater is posted
     * while playing. Otherwise stored progress is shown. Each call also installs the drag listener
     * and updates the buttons.
     */
    private void updateSeekBar()
    {
        final long progressInterval = 1000;
        String progressText;

        // Unlike getSeekBar, this looks the view up on every call, which also refreshes the field
        // after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( (seekBar == null) || (audioService == null))
        {
            return;
        }

        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
        // Prepared means the service has its media ready; only then are its duration and position
        // meaningful for the shown track.
        if (audioService.isPrepared() && isPlaying)
        {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                progressText = TimeFormatter.formatMillis(position);
            }
            else
            {
                seekBar.setProgress(0);
                progressText = "0:00";
            }

            showCurrentTime(progressText);

            int duration = audioService.getDuration();
            // The service's millisecond duration replaces the seconds-based total that showTrack
            // set.
            String totalTimeText = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
            showTotalTime(totalTimeText);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, progressInterval);
            }
        }
        else
        {
            // Not on this track: with a cache service and an item, stored progress is shown;
            // otherwise the bar goes to 0 and the time text is left alone.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if ((cacheService != null) && (item != null))
            {
                int savedPosition = cacheService.getProgress(item.uri);
                if (savedPosition > 0)
                {
                    seekBar.setProgress(savedPosition);
                    progressText = TimeFormatter.formatMillis(savedPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    progressText = "0:00";
                }
                showCurrentTime(progressText);
            }
            else
            {
                seekBar.setProgress(0);
            }
        }

        // Each call replaces the previous listener, so only one is active at a time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags act here. The setProgress calls from the updater and the
                // broadcasts report fromUser false, so they never seek or rewrite stored progress.
                if (fromUser && (audioService != null))
                {
                    boolean isPlaying = (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex);
                    // The seek is sent only when the service plays this track. Otherwise the drag
                    // just moves the stored start position that playTrack will pick up.
                    if (isPlaying)
                    {
                        audioService.seekTo(progress);
                    }
                    showCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null)
                    {
                        // Progress is stored under the shown file's URI on every drag step.
                        cacheService.setProgress(getCurrentFile(), progress);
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
        }
        );

        // The pause button shows only when the service is playing and its list and index match the
        // shown track.
        boolean buttonVisible = audioService.isPlaying() && isPlaying;
        updatePlayPauseButtons(buttonVisible);
    }

    /**
     * Stops the ticks but leaves the text in whatever visibility the last tick set.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
    }

    /**
     * Needs currentTimeText to have been looked up by showCurrentTime; the text is made visible as
     * blinking starts.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null && currentTimeText != null)
        {
            timeBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Parent screens are listed in an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Plays with the mode loaded from preferences in onStart, then logs a play event.
     */
    class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playTrack(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11061");
        }
    }

    /**
     * Delegates to pausePlayback, which ignores the click when the service is not on this track.
     */
    class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Receives audio service broadcasts for state, position, track changes and errors. State
     * changes are matched by index and item, positions by file URI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Acts only for player type 2 when this list's current index is the shown track
                // and the broadcast's item is this list's current item. Any other state broadcast,
                // such as one for another player or another episode, resets this view to zero with
                // the play button and blinking time.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    CacheItem.CacheState state;

                    // valueOf needs the STATE extra to be an exact PlaybackState constant name; a
                    // missing or unknown name throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startTimeBlink();
                        state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        state = CacheItem.CacheState.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startTimeBlink();
                        state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        startTimeBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ( (item != null) && item.isDownloadable() &&
                                    ((cacheService == null) || ! cacheService.isCached(item.uri)) )
                            {
                                showStatusText(getString(R.string.buffering));
                            }
                        }

                        return;
                    }
                    else
                    {
                        return;
                    }

                    showCacheState(state);

                    // The goto-track item is refreshed only when playback starts, because that is
                    // when the list's current track can begin to differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(playerState) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Progress is reset here, but the stored progress in the cache is kept, so
                    // showing this track again restores it.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by URI rather than index, and each one is stored as
                // the track's progress as well as displayed.
                String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(url))
                {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(url, position);
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is not shown on this screen
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing extra gives -1, which showTrack rejects, so nothing changes.
                int newIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service holds this
                // list and the index differs from the one shown.
                if (newIndex != trackIndex && isPlayingThisPlaylist())
                {
                    showTrack(newIndex);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // The error status is shown whenever the audio service is bound, without checking
                // which track failed.
                if (audioService != null)
                {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts for progress, cancellation and errors; each is applied
     * only when FROM_URI equals the shown track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Empty or null URIs are rejected before comparing, so they never match the ""
                // fallback.
                if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
                {
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);

                    int progressPercent;
                    int totalProgressPercent;
                    // With a known total, the text shows bytes of total and the bar uses the
                    // kilobyte values from toKilobytes for max and progress. An unknown total of 0
                    // updates only the text.
                    if (total > 0)
                    {
                        String message = TimeFormatter.formatByteProgress(
                                context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(message);
                        progressPercent = TimeFormatter.toKilobytes(progress);
                        totalProgressPercent = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalProgressPercent);
                            downloadProgress.setProgress(progressPercent);
                            // The bar hides once progress reaches the total: equal kilobyte values
                            // give GONE, a smaller progress value gives VISIBLE.
                            final int visibility = (progressPercent < totalProgressPercent) ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        String message = TimeFormatter.formatByteProgress(
                                context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(message);
                    }

                    // The menu is recomputed on every progress tick but only invalidated when a
                    // visibility changed.
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A cancelled download shows CANCELLED and hides the bar for the shown file only.
                if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
                {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown inside the error_message string;
                    // without one, the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. LOADED is matched by cache file name and every other
     * action by the shown track's URI, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // These are the same two names passed to selectFile and loadAndMerge.
                if ((fileName != null) &&
                        (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11061_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // The download status affects which menu items are visible, so only the menus are
                // refreshed.
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED is shown and the bar hidden before the status is written back to
                    // the cache.
                    showCacheState(CacheItem.CacheState.DOWNLOADED);

                    // When the audio service is on this track, its current position is stored together
                    // with DOWNLOADED. Otherwise the position is -1, so only the status
                    // is written and the stored progress is kept.
                    if ((fileName != null) && (cacheService != null) && (playlist != null))
                    {
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1)
                        {
                            cacheService.setProgressAndStatus(fileName, position,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    showStatusText(context.getString(R.string.status_deleted));

                    // The status says deleted for 4.5 seconds. The delayed task then shows PLAYING
                    // or PAUSED from the audio service, or else the cache status of the shown
                    // file, and refreshes the menus.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CacheItem.CacheState state;
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                        showCacheState(state);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        state = CacheItem.CacheState.PAUSED;
                                        showCacheState(state);
                                    }
                                    else if (cacheService != null)
                                    {
                                        // getCurrentFile is read when the task runs, so it
                                        // reflects whatever track is shown at that moment.
                                        state = cacheService.getStatus(getCurrentFile());
                                        showCacheState(state);
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        state = cacheService.getStatus(getCurrentFile());
                                        showCacheState(state);
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears immediately, independent of the delayed status update.
                    Toast.makeText(Podcast11061_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    // This action carries the URI in FILE rather than FROM_URI. The status must be
                    // an exact CacheState constant name for valueOf.
                    String statusText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusText != null)
                    {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        showCacheState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles a new intent when this activity instance is reused.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Storing the intent lets later getIntent calls, as in onStart, read its TRACK_INDEX.
            setIntent(intent);

            Playlist newList = Podcast11061_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
                playlist = newList;

            int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrack != -1)
            {
                showTrack(intentTrack);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The "Track" key is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save our own state
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the banner when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the episode menu and keeps references to four items so visibility can be changed
     * later without searching the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar with its icon when sharing is enabled.
        if (showShareItem)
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is rebuilt, including after supportInvalidateOptionsMenu, and sets
     * every item from current state rather than from a recorded change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // Example: a shared list at current index 3 while index 5 is shown makes the item
                // visible; a current index of -1 or 5 hides it.
                gotoTrackItem.setVisible((isSameList && (current != -1) && (current != trackIndex)));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need offline downloads enabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (offlineDownloadsEnabled && (cacheService != null) && (playlist != null))
        {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null) && item.isDownloadable() && ! cacheService.isCached(url);
            if (downloadItem != null)
            {
                downloadItem.setVisible(isRemote && isDownloadable(url));
            }

            if (cancelDownloadItem != null)
            {
                // Cancel also shows for a QUEUED download here, unlike updateMenuItems.
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(url));
            }

            if (deleteItem != null)
            {
                boolean visible = (item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids that match no case fall through to the base class.
        int id = item.getItemId();
        Intent intent;

        switch (id)
        {
            // Jumps to the list's current index. A toast explains a missing current track or a
            // missing playlist.
            case R.id.goto_current_track:
            {
                int current;

                int errorMessage;
                if (playlist != null)
                {
                    current = playlist.getCurrentIndex();
                    if (current != -1)
                    {
                        showTrack(current);
                        return true;
                    }
                    else
                    {
                        errorMessage = R.string.no_current_track;
                    }
                }
                else
                {
                    errorMessage = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                return true;
            }

            // Download without autoplay.
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    // Without a bound cache service, the request is sent by starting the service
                    // with the DOWNLOAD action, so it works before the bind completes.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancel works only through the bound service.
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Deletion uses the same fallback to a started service with the DELETE action.
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            }

            // Builds the shared text "title (artist, album, date) uri". For example, title "Ep 1",
            // artist "A", no album and a parsable date give "Ep 1 (A, <formatted date>) <uri>". A
            // date that does not parse adds nothing. Without a playlist, the activity title is
            // shared.
            case R.id.share:
            {
                String url = "";

                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;
                        boolean isArtist = (artist != null) && (artist.length() > 0);
                        boolean isAlbum = (album != null) && (album.length() > 0);
                        boolean isDate = (dateText != null) && (dateText.length() > 0);
                        // The parenthesised part appears only when at least one of artist, album
                        // or date is non-empty.
                        if (isArtist || isAlbum || isDate)
                        {
                            title += " (";
                            if (isArtist)
                            {
                                title += artist;
                                if (isAlbum)
                                {
                                    title += ", " + album;
                                }
                                if (isDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    title += date != null ? ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
                                }
                            }
                            else if (isAlbum)
                            {
                                title += album;
                                if (isDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    title += date != null ? ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
                                }
                            }
                            else if (isDate)
                            {
                                Date date = DateParser.parse(dateText);
                                title += date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        url = title;
                    }
                    shareText = url;
                }

                // The text goes out as plain text through the system share chooser flow, wrapped
                // in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String finalText = this.getString(R.string.listening_to, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, finalText);
                startActivity(intent);

                return true;
            }

            case R.id.preferences:
            {
                intent = new Intent(Podcast11061_Episode.this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            // Seeks the service to 0 and zeros the stored progress of the list's current item,
            // which may differ from the shown track. The seek bar resets only when the service is
            // on the shown track.
            case R.id.rewind:
            {
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                        {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }

            // The stop action is sent only when the service holds this list.
            case R.id.stop:
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged. A controlColor of -1 makes
     * applyControlColor fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int controlColor)
    {
        if (swatchId != -1)
        {
            toolbarColor = swatchId;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyControlColor(controlColor);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from entries 11 to 19 based on cache and playback state. Without
     * both a cache service and a playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // A downloadable item without a cached copy gets download, cancel, stream, pause and stop
        // choices; local or cached items get play, pause and stop.
        if ((cacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isDownloadable() && ! cacheService.isCached(getCurrentFile()))
            {
                if (offlineDownloadsEnabled && isDownloadable(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentFile();
                CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
                // Stream is offered unless the cache status shows the file already streaming,
                // downloading, downloaded, playing or paused.
                boolean isStreamable = (state != CacheItem.CacheState.STREAMING) &&
                        (state != CacheItem.CacheState.DOWNLOADING) &&
                        (state != CacheItem.CacheState.DOWNLOADED) &&
                        (state != CacheItem.CacheState.PLAYING) &&
                        (state != CacheItem.CacheState.PAUSED);
                if (isStreamable)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop need the service to be on this track, and pause also needs it to
                // be actually playing.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Play is offered unless this track is playing; pause and stop are added only when
                // the service is bound.
                if (audioService == null)
                {
                    if ( ! isPlayingCurrentTrack() || ! audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if ( ! isPlayingCurrentTrack() || ! audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind reads the seekBar field directly, so it is offered only once the bar has been
            // looked up and shows progress above 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached copy exists, in either branch.
            if (cacheService.isCached(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The ids here match the addMenuItem calls in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Download and play: the cache service receives a pending intent that plays this track
            // after the download.
            case 11:
            {
                if (playlist == null)
                    return true;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;

                // The request code comes from RequestCodes.next and is passed with the playlist,
                // index and title to build the pending intent.
                int code = RequestCodes.next();
                PendingIntent intentPlayer = Podcast11061.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
                if (cacheService != null)
                {
                    // Without a bound service, the same request goes out as a DOWNLOAD intent with
                    // AUTOPLAY true and the pending intent attached.
                    cacheService.downloadFile(getCurrentFile(), false, true, intentPlayer);
                }
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", intentPlayer);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11061");
                return true;
            }

            // Plain download without autoplay, the same as the options menu.
            case 12:
            {
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancel works only through the bound service.
            case 13:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Forces streaming regardless of the preferred mode.
            case 14:
            {
                playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11061");
                return true;
            }

            // Plays with the mode from preferences, like the play button.
            case 15:
            {
                playTrack(playerType);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11061");
                return true;
            }

            // Pauses only when the service is on this track.
            case 16:
            {
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }

            // Stops only when the service holds this list.
            case 17:
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Same rewind logic as the options menu entry.
            case 18:
            {
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                        {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }

            // Same delete logic as the options menu entry, with the started-service fallback.
            case 19:
            {
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Prepares the screen each time it becomes visible: loads the playlist and track, reads the
     * play mode, binds both services when not already bound or requested, and registers the three
     * receivers. It ends by refreshing the seek bar from stored progress.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Update playlist and track
        if (playlist == null)
            playlist = Podcast11061_PlaylistManager.getCurrentPlaylist();
        // A saved or previously shown index takes priority; otherwise the intent's TRACK_INDEX is
        // used when present.
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                // Showing the track again on each start refreshes views and menus after returning
                // from the background.
                showTrack(trackIndex);
            }
            else
            {
                // Request selected track from intent
                Intent intent = getIntent();
                if (intent != null)
                {
                    // A missing extra gives -1, which is skipped.
                    int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrack != -1)
                    {
                        showTrack(intentTrack);
                    }
                }
            }
        }

        // Load playback mode from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAndBind starts it when the user
        // plays.
        if ( ! serviceConnected && ! serviceBindRequested)
        {
            serviceBindRequested = true;

            // Bind the audio service
            Intent intent;
            // The START action and player type travel with the bind intent.
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( ! cacheServiceBound && ! cacheBindRequested)
        {
            cacheBindRequested = true;

            // Start and bind the audio cache service
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);

            // BIND_IMPORTANT raises the bound service's priority while this screen is bound to it.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound)
        {
            // Already bound: the cache files are reloaded without waiting for a connection
            // callback.
            if (cacheService != null)
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11061_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // never register twice.
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles the five audio service actions in the filter above.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter;
            downloaderFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter;
            cacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Shows stored progress now; the audio connection callback refreshes it again with live
        // service data.
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save request runs while cacheService is still set; the reference is cleared further
        // down.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds only when connected, and resets the flags so the next onStart binds again.
        if (serviceConnected)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // The same reset for the cache service, so onStart starts and binds it again next time.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister audio service receiver
        if (audioReceiver != null)
        {
            // Unregistering and nulling each receiver lets onStart register a fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister downloader service receiver
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister cache service receiver
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next lookup finds the current views after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
