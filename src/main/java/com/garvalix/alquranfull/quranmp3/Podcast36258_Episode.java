/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, elapsed and
 * total time labels, a cache or download status line, and options and context menus. Display goes
 * through showTrack, which reads an AudioItem from the shared playlist and fills the views.
 * Playback and caching are handed to AudioService and AudioCacheService, called directly while
 * bound or, when unbound, reached with intents passed to startService. onStart binds both services
 * and registers three local broadcast receivers, and onStop releases them. Service references and
 * receivers therefore exist only between those two calls. The receivers and service callbacks keep
 * only events about the shown track's URI or index, then refresh buttons, seek bar, status text
 * and menu visibility.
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

import java.util.Date;

/**
 * The shown episode is playlist.getItem(trackIndex), and most helpers reach it through
 * getCurrentAudioUrl. That method returns an empty string when there is no playlist or no item, so
 * the URI checks in the receivers, which reject null and empty names, never match in that case.
 */
public class Podcast36258_Episode extends AndromoActivity {
    /**
     * -1 means not yet resolved. onCreate looks the value up once, and showTrack uses it to build
     * the activity name in its analytics event.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. Only showTrack changes it, and only after the playlist yields an
     * item for the new index. onSaveInstanceState stores it under "Track" so onCreate can restore
     * it.
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * These menu references stay null until onCreateOptionsMenu runs. That is why every visibility
     * updater checks each one for null before using it.
     */
    private MenuItem gotoCurrentTrackItem;
    private boolean shareEnabled = true;
    /**
     * Static, so every instance of this activity shares it. When false, onPrepareOptionsMenu hides
     * the download, cancel and delete entries, and the context menu leaves out its two download
     * entries.
     */
    private static boolean downloadsEnabled = true;
    private Playlist playlist;
    /**
     * Non-null only between onServiceConnected and either onStop or onServiceDisconnected. Any
     * code that calls into it must check for null or rely on a helper, such as
     * isCurrentPlaylistActive, that already did.
     */
    private AudioService playService;
    private boolean serviceBound;
    /**
     * Set before bindService is called so that a second onStart before the connection arrives does
     * not bind again. onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending;
    /**
     * Starts as STREAM and is replaced in onStart by the user's default from PodcastPreferences.
     * Both the Play button and the context menu Play entry pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created when the activity is constructed on the main thread, so the delayed status restore
     * posted after a deletion runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Flipped on every BlinkTimer tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    // Toggles the current time label on each tick so that it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The tint used until applyThemeColor replaces it with a color from the toolbar theme or from
     * the toolbar swatch.
     */
    private int themeColor = -536870913;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * controls bar and the episode header.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Does the same job for AudioCacheService that serviceBindPending does for AudioService: it
     * stops onStart from binding twice before audioCacheConnection reports.
     */
    private boolean audioCacheBindPending;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
     * creates and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts playback of the shown track with the user's default mode and logs a Play event for
     * this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(Podcast36258_Episode.this.playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast36258");
        }
    }

    /**
     * Pauses only if the service is currently on this playlist and this track; pausePlayback
     * checks that.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Single instances are kept so updatePlayPauseButtons can switch the buttons container's click
     * handler between play and pause without creating new listeners.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36258_activity_title);

        ViewStub controlLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlLayout != null) {
            controlLayout.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            controlLayout.setInflatedId(ViewStub.NO_ID);
            View view = controlLayout.inflate();
            // Hide the stub if it could not be inflated.
            if (view == null) {
                controlLayout.setVisibility(View.GONE);
            }
        }

        // Each view is looked up only if the field is still null. The same lazy lookup appears in
        // the helpers below, so fields may be filled in any order.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the buttons and their container means a long press opens the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36258");
        }

        if (savedInstanceState != null) {
            // The key is always written by onSaveInstanceState, so this restores the last shown
            // index, which may be -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // A track is chosen from the intent's TRACK_INDEX only when a playlist exists but no saved
        // index was restored. The playlist is first refetched from Podcast36258_PlaylistManager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36258_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the text color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * A swatch of -1 means the color comes from the toolbar_theme attribute's themed text color.
     * If that attribute is missing (id 0), themeColor keeps its previous value. Any other swatch
     * is used as given. The chosen color then tints the play and pause icons and five text labels.
     * For example, onToolbarSwatchReady passes its textColor here, so the labels follow the
     * toolbar palette once it is known.
     */
    private void applyThemeColor(int swatch) {
        if (swatch == -1) {
            int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, colorAttr);
                swatch = ThemeUtils.getTextColor(toolbarContext);
                themeColor = swatch;
            }
        } else {
            themeColor = swatch;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints themeColor only where the icon has pixels, so the icon keeps its shape
            // and takes the new color.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(themeColor);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again after the superclass's delayed ad load has run.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentAudioUrl())) {
                // canStartDownload is false while the file is QUEUED, DOWNLOADING, DOWNLOADED or
                // PLAYING, so both download entries are left out during those states.
                if (downloadsEnabled && canStartDownload(getCurrentAudioUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentAudioUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentAudioUrl();
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(filename) : null;
                // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED. For example, a NONE or QUEUED file gets the
                // entry.
                boolean canStream = audioCacheService != null &&
                        cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is true only when playService is non-null, so the call
                // after && always has a bound service.
                if (isPlayingCurrentTrack() && playService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (playService.isPlaying() || playService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the negation makes the
                // condition true without evaluating playService.isPlaying(), and Play is always
                // added.
                if (playService == null) {
                    if (!isPlayingCurrentTrack() || !playService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !playService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && playService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (playService.isPlaying() || playService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is added for any cached file, whichever branch above ran.
            if (audioCacheService.isCached(getCurrentAudioUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already in the menu, so one id is never added twice to the same menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an existing
                        // one built from an equal intent, so its extras for this track are not
                        // replaced by another's.
                        int requestCode = RequestCodes.next();

                        PendingIntent pendingIntent = Podcast36258.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When bound, the download is requested directly with autoplay and the
                            // play PendingIntent. Otherwise the same request is sent as a DOWNLOAD
                            // intent whose AUTOPLAY extras carry that PendingIntent.
                            audioCacheService.downloadFile(getCurrentAudioUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentAudioUrl());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Breaking here leads to the analytics log. Without a playlist or item the
                        // case returns true and nothing is logged.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    // A plain download with autoplay off, sent directly when bound or as a
                    // DOWNLOAD intent otherwise.
                    audioCacheService.downloadFile(getCurrentAudioUrl(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentAudioUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // entry does nothing while unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUrl());
                }
                return true;
            case 14:
                // Forces streaming whatever the user's default play mode is.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(this.playMode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds this playlist, so another podcast's
                // playback is not stopped from here.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isCurrentPlaylistActive()) {
                    // isCurrentPlaylistActive has already ensured playService is non-null. The
                    // stored progress reset targets the playlist's current item. The seek bar and
                    // label reset only when the shown track is the one playing.
                    playService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentAudioUrl());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentAudioUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast36258");
        return true;
    }

    private boolean isCurrentPlaylistActive() {
        // True when the bound service holds this same playlist, whichever track it is on.
        return playService != null && playlist != null && playlist.isSamePlaylist(playService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track. updateGotoTrackItem uses
        // this to decide whether the shown track differs from the one playing.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentFile(String filename) {
        // Null and empty names are rejected first, so the empty string returned by
        // getCurrentAudioUrl when nothing is shown never counts as a match.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentAudioUrl());
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or getItem returns null for
     * trackIndex.
     */
    private String getCurrentAudioUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Unbound means no download can start. Otherwise every cache state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows one, including NONE, PAUSED and ERROR.
     */
    private boolean canStartDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
        return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Decides whether Cancel is shown in the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: updateMenuItems uses it, so there the cancel item is
     * visible only while bytes are being fetched.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE when unbound, so callers cannot tell "no cache service" from "file unknown to the
     * cache".
     */
    private CacheItem.CacheState getCacheState(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * The cache's own state wins unless it is NONE. For example, a downloaded file that starts
     * playing keeps showing DOWNLOADED, while a file the cache has never seen shows the given
     * default, such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = getCacheState(filename);
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label from getLabel.
     */
    private void applyCacheState(CacheItem.CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(cacheState.getLabel(this));
            }
        }
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isCurrentPlaylistActive: the service must also be positioned on the shown
        // track index.
        return playService != null && playlist != null && playlist.isSamePlaylist(playService.getPlaylist()) && playService.trackIndex == trackIndex;
    }

    private SeekBar getSeekBar() {
        // Lazy lookup. onStop clears the field, so after a restart the view is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean opAvailable = false;

            if (playlist != null && playService != null) {
                boolean playlistActive = playlist.isSamePlaylist(playService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                opAvailable = playlistActive && currentIndex != -1 && currentIndex != trackIndex;
            }

            gotoCurrentTrackItem.setVisible(opAvailable);
        }

        // The download entries need downloads enabled, a bound cache and a playlist. Otherwise all
        // three are hidden in the else branch.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentAudioUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached. Only such files can be downloaded or have a download to
            // cancel.
            boolean isRemoteFile = item != null && item.isRemote() && !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteFile && canStartDownload(filename));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteFile && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                // Delete applies only to remote items already in the cache; local and asset items
                // never show it.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentAudioUrl()));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Starts as the no-playlist error and becomes no_current_track when a playlist
                // exists but has no current index. A successful jump returns before any toast.
                int errorId = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        errorId = R.string.no_current_track;
                    }
                }
                Toast.makeText(Podcast36258_Episode.this, errorId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // The share text is the track title, an optional parenthesised author, publisher
                // and short date, then the URI. For example, author "A" and publisher "P" with no
                // date give "Title (A, P) uri". The result is formatted into
                // R.string.listening_to.
                String shareBody = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String author = audioItem.artist;
                        String publisher = audioItem.album;
                        String date = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasPublisher = publisher != null && publisher.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The parentheses are added whenever any of the three fields is non-empty.
                        // Dates are appended only if DateParser returns a value, so with only an
                        // unparsable date the title is followed by "()".
                        if (hasAuthor || hasPublisher || hasDate) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(trackTitle);
                            sb.append(" (");
                            if (hasAuthor) {
                                sb.append(author);
                                if (hasPublisher) {
                                    sb.append(", ");
                                    sb.append(publisher);
                                }
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasPublisher) {
                                sb.append(publisher);
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    sb.append(DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            sb.append(")");
                            trackTitle = sb.toString();
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append(trackTitle);
                        builder.append(" ");
                        builder.append(audioItem.uri);
                        shareBody = builder.toString();
                    }
                    // With a playlist present, the activity title is replaced by shareBody even
                    // when no item was found, in which case shareBody is still empty.
                    title = shareBody;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Same sequence as the context menu Rewind: seek the service to 0, clear stored
                // progress for the playlist's current item, and reset the seek bar only if the
                // shown track is playing.
                if (isCurrentPlaylistActive()) {
                    playService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentAudioUrl(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentAudioUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentAudioUrl());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentAudioUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast36258_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Does nothing when there is no playlist or no item at index, leaving trackIndex unchanged.
     * Otherwise it fills title, position, date and description, then refreshes cache status,
     * duration, stored progress and menus. It calls updateFromServiceState last so live playback
     * state overrides the stored values.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String publishDate = item.date;
        String dateAgo = "";
        // A parsable date becomes a relative span at minute resolution, abbreviated as the flags
        // request. Unparsable text is shown as it is, and a missing date leaves dateAgo empty so
        // the date view is hidden.
        if (publishDate != null && publishDate.length() > 0) {
            Date pubDate = DateParser.parse(publishDate);
            Date currentDate = new Date();
            if (pubDate != null) {
                dateAgo = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateAgo = publishDate;
            }
        }
        String credit = "";

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        String trackString;
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            trackString = "";
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        } else {
            // The position is shown one-based. For example, trackIndex 0 in a 12-item playlist
            // formats x_of_y with 1 and 12.
            trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateAgo == null || dateAgo.length() <= 0) {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        } else {
            if (dateView != null) {
                dateView.setText(dateAgo);
                dateView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only null gets the placeholder; an empty description is shown as empty text.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (credit.length() > 0) {
            if (artistHeaderView != null) {
                artistHeaderView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
                artistTextView.setText(credit);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeaderView != null) {
                artistHeaderView.setVisibility(View.GONE);
            }

            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }

            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The status line is set from the cache first, and updateFromServiceState may overwrite it
        // below. The download bar is hidden unless this file is currently downloading.
        updateCacheStatus(item.uri);

        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Item durations are in seconds, while the seek bar works in milliseconds like the service
        // positions. For example, 95 seconds sets max 95000 and the total label formatSeconds(95).
        // A zero duration leaves both as they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Puts back the last position saved in the cache. It only takes effect when the cache
        // service is already bound.
        restoreSeekProgress(item.uri);

        updateGotoTrackItem();

        updateMenuItems();

        updateFromServiceState();

        getActivityTitleForAnalytics();
        // The category includes the activity name resolved from podcastId, and the event label is
        // the track title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36258_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START intent, carrying player type 2, is used only to bind. BIND_AUTO_CREATE
            // creates the service if it is not running, and the result arrives in
            // playServiceConnection.
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds.
            // BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCacheService != null) {
                // When already bound, the same two cache files are selected and merged as in
                // audioCacheConnection, so returning to the activity reloads the podcast's cache
                // entries.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36258_cache.dat");
            }
        }

        // Created only when null. onStop sets it back to null, so each start registers exactly one
        // receiver per kind.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
            }
        }

        // Fills the seek bar from the service if it is already bound, or from stored progress
        // otherwise.
        updateSeekBar();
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
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
            playService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusTextView = null;
        // A null seekBar also ends the progressUpdater loop, because its run method returns
        // without posting itself again.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Returns the seek bar's position in milliseconds, or 0 without a seek bar. startPlayback
     * sends it as SEEK_TO.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shown when the service plays this playlist on a different track than the one displayed. The
     * menu is invalidated only when visibility actually changes, which avoids rebuilding it on
     * every track update.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = playService != null && trackIndex != -1 &&
                    isCurrentPlaylistActive() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the rules of onPrepareOptionsMenu but records whether any item changed and
     * invalidates the menu only then. Unlike onPrepareOptionsMenu it does not check
     * downloadsEnabled.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentAudioUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteFile = item != null && item.isRemote() && !audioCacheService.isCached(filename);
            boolean changed = false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isRemoteFile && canStartDownload(filename);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Uses isDownloading, so a file that is only QUEUED does not show the cancel item
                // through this path.
                boolean newVisible = isRemoteFile && isDownloading(filename);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentAudioUrl());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its old text.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
            applyCacheState(cacheState);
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

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Uses the millisecond position the cache stored for this file. Values of 0 or less leave the
     * seek bar and label untouched. For example, 65000 sets progress 65000 and the label
     * formatMillis(65000).
     */
    private void restoreSeekProgress(String filename) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(filename);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * Maps the service's playback state onto the controls. Playing refreshes the seek bar and
     * starts the progress loop, Paused stops the blink, Stopped rewinds the bar, and Preparing of
     * a remote, uncached item shows the buffering text. Any other state changes only the buttons.
     */
    private void updateFromServiceState() {
        if (playService == null) {
            return;
        }

        updatePlayPauseButtons(playService.isPlaying());

        PlaybackState playbackState = playService.getPlaybackState();

        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            applyCacheState(resolveCacheState(getCurrentAudioUrl(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            stopBlinking();
            applyCacheState(CacheItem.CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            applyCacheState(resolveCacheState(getCurrentAudioUrl(), CacheItem.CacheState.STOPPED));
        } else {
            if (playbackState == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons container does the
     * opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the seek bar up again rather than using getSeekBar. When the service is
     * prepared on this track, bar and labels follow the live duration and position and a
     * one-second update is scheduled while playing. Otherwise the position saved in the cache is
     * shown. A new change listener replaces the previous one on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && playService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(playService.getPlaylist());
            boolean currentTrackActive = playlistActive && playService.trackIndex == trackIndex;
            boolean isPlaying = false;
            if (playService.isPrepared() && currentTrackActive) {
                seekBar.setMax(playService.getDuration());
                int currentPosition = playService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = playService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (playService.isPlaying()) {
                    // Starts the progressUpdater loop, which posts itself again every 1000 ms
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int currentPosition = audioCacheService.getProgress(currentItem.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item the bar is reset to 0, but the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playService != null) {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(playService.getPlaylist());
                        boolean currentTrackActive = playlistActive && playService.trackIndex == trackIndex;

                        if (currentTrackActive) {
                            playService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentAudioUrl(), progress);
                        }
                    }
                }
            });

            // The pause button is shown only when the service is playing this exact track.
            if (playService.isPlaying() && currentTrackActive) {
                isPlaying = true;
            }
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Rewinds the bar and label to zero, for example when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeView to have been looked up already; until setCurrentTime has run once, the
     * blink does not start. The label is made visible first so each blink cycle starts from a
     * shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Copies the service position to the bar and label every second while the shown track is
     * active. It stops when seekBar is null, when the service is unbound, or once it is no longer
     * playing. A paused service gets a single refresh and no repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            if (playService != null && (playService.isPlaying() || playService.isPaused())) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(playService.getPlaylist());
                boolean currentTrackActive = playlistActive && playService.trackIndex == trackIndex;

                if (currentTrackActive) {
                    int currentPosition = playService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                if (playService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Acts only when the service is on this playlist and track. PAUSED is recorded in the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (playService != null && playlist != null) {
            boolean playlistActive = playlist.isSamePlaylist(playService.getPlaylist());
            boolean currentTrackActive = playlistActive && playService.trackIndex == trackIndex;
            if (currentTrackActive) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentAudioUrl(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Requires a valid track index. A bound service is given this playlist and player type 2
     * before any intent is sent. Local and asset items play at once. Remote items that are not
     * live streams play from the cache when cached, stream when the mode is STREAM, and otherwise
     * start a download with autoplay.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (playService != null) {
            playService.setPlaylist(playlist);
            playService.playerType = 2;
            playService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent intent;
        String filename;
        int progress;

        if (item.isLocal() || item.isAsset()) {
            intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek bar's position goes both into SEEK_TO and into the cache, so the file's
            // saved progress matches where playback begins.
            progress = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, progress);
            }
            applyCacheState(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    progress = getSeekProgress();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(item.uri, progress);
                    // For a cached file the status shows STREAMING if the service is already on
                    // this file with local playback, and PLAYING otherwise.
                    applyCacheState(playService != null && isCurrentFile(playService.getCurrentItem().uri) && playService.isLocalPlayback() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (playerType == PlayerType.STREAM) {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    progress = getSeekProgress();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                    audioCacheService.setProgress(item.uri, progress);
                    // In stream mode the status shows PLAYING if the service is already streaming
                    // this file, and STREAMING otherwise.
                    applyCacheState(playService != null && isCurrentFile(playService.getCurrentItem().uri) && playService.isStreaming() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(intent);
                } else {
                    filename = item.uri;
                    // The download runs only if canStartDownload allows it and the URI is
                    // non-empty. Progress is saved first so playback after the download resumes
                    // there. Missing storage or a failed request shows a toast.
                    if (canStartDownload(filename) && filename != null && filename.length() > 0) {
                        boolean mounted = StorageUtils.isStorageAvailable();
                        if (mounted) {
                            audioCacheService.setProgress(item.uri, getSeekProgress());
                            boolean success = audioCacheService.downloadFile(filename, true);
                            if (!success) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Remote playback needs the bound cache service to check or fetch the file;
                // without it only a toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the command first and then binds if not yet bound, so the connection callback
     * refreshes the UI. When already bound the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        // If serviceRef yields null the callback returns early and serviceBound stays false.
        // Otherwise it reconciles playlists: an empty service playlist receives ours, an equal one
        // replaces our instance so both share its current index, and a different one is replaced
        // only when it is not preparing, playing or paused.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            playService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (playService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = playService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playService.setPlaylist(playlist);
                    playService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                    playService.setPlaylist(playlist);
                    playService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                if (playService != null) {
                    // This compares the playlist's current index with the shown track; the
                    // service's own index is checked further on through isSameAs.
                    boolean playlistActive = playlist.getCurrentIndex() == trackIndex;
                    if (playlistActive && playService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(playService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // With no local playlist, the service's playlist is adopted only for player type 2
                // when its className equals this class's name or contains its fragment. Its
                // current track is then shown.
                Playlist servicePlaylist = playService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (playService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            playService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Marks the cache as bound before checking the reference. It then selects the shared cache
        // file and merges this podcast's file before reading status or progress for the shown
        // item.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36258_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        if (playService != null) {
                            boolean playlistActive = playlist.isSamePlaylist(playService.getPlaylist()) && playService.trackIndex == trackIndex;
                            // Saved progress is restored only when the service is not playing this
                            // track, so a live position is not overwritten by an older stored one.
                            if (!playlistActive) {
                                restoreSeekProgress(item.uri);
                            }
                        } else {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives the player's state, position, track and error broadcasts sent through
     * localBroadcastManager while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // Only events from player type 2 that carry a current item count. The shown track
                // must also be the playlist's current index and the same item the service reports;
                // any other state event falls through to the reset below.
                if (playerType == 2 && playlist != null && currentItem != null) {
                    boolean playlistActive = playlist.getCurrentIndex() == trackIndex;
                    if (playlistActive && currentItem.isSameAs(playlist.getCurrentItem())) {
                        // STATE must be an exact PlaybackState name, because valueOf rejects
                        // anything else by throwing.
                        PlaybackState playbackState = PlaybackState.valueOf(state);
                        boolean isPlaying = playbackState == PlaybackState.Playing;
                        updatePlayPauseButtons(isPlaying);

                        if (playbackState == PlaybackState.Playing) {
                            updateSeekBar();
                            startBlinking();
                            applyCacheState(resolveCacheState(getCurrentAudioUrl(), CacheItem.CacheState.PLAYING));
                        } else if (playbackState == PlaybackState.Paused) {
                            stopBlinking();
                            applyCacheState(CacheItem.CacheState.PAUSED);
                        } else if (playbackState == PlaybackState.Stopped) {
                            resetSeekBar();
                            startBlinking();
                            applyCacheState(resolveCacheState(getCurrentAudioUrl(), CacheItem.CacheState.STOPPED));
                        } else {
                            if (playbackState == PlaybackState.Preparing) {
                                startBlinking();

                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isRemote()) {
                                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            // Preparing and the remaining states return here, so only Playing,
                            // Paused and Stopped reach the goto update below.
                            return;
                        }

                        // Only Playing can change which track is current, so only it refreshes the
                        // goto entry.
                        if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }

                // A state change for another track, player or playlist shows this episode as idle:
                // bar rewound, play button shown and time label blinking.
                resetSeekBar();
                updatePlayPauseButtons(false);
                startBlinking();
            } else {
                if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are accepted only for the shown file. They move the bar, update
                    // the label and are saved as that file's progress.
                    String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                    boolean isCurrentFile = isCurrentFile(filename);
                    if (isCurrentFile) {
                        int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(filename, position);
                        }
                    }

                    return;
                } else {
                    if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        return;
                    } else {
                        if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                            // A track change for this playlist switches the view to the new index;
                            // an equal index or another playlist's change is ignored.
                            int index = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                            if (index != trackIndex && isCurrentPlaylistActive()) {
                                showTrack(index);
                            }
                            return;
                        } else {
                            // Errors are shown only while the service is bound.
                            if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action) && playService != null) {
                                applyCacheState(CacheItem.CacheState.ERROR);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress and outcome for the shown file only. Each action matches FROM_URI
     * against getCurrentAudioUrl, then updates status text, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, both counts go through toKilobytes into the int-based
                    // ProgressBar, and the bar hides once progress reaches the total. For example,
                    // equal counts set visibility GONE.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressInt = TimeFormatter.toKilobytes(progress);
                        int totalInt = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            int visibility = progressInt < totalInt ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        // A total of 0 or less means the size is unknown, so only the bytes
                        // received so far are shown.
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    applyCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty message is shown inside the error_message text. Otherwise the
                    // generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        applyCacheState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors the cache service's events for the shown file into status text and menu visibility,
     * and records DOWNLOADED status in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Either of the two cache files this activity loads can trigger a menu refresh,
                // since both affect whether the file is cached.
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast36258_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    applyCacheState(CacheItem.CacheState.DOWNLOADED);
                    // Status is persisted only when the cache service and a playlist are present;
                    // the view update above happens in any case.
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "no service on this track". With one, its current position is
                        // stored together with the DOWNLOADED status so playback can resume from it.
                        int playProgress = isPlayingCurrentTrack() ? playService.getPosition() : -1;
                        if (playProgress != -1) {
                            audioCacheService.setProgressAndStatus(file, playProgress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    // The deleted message stays on the status line for 4500 ms before the runnable
                    // restores a state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The shown status comes from the player when it is playing or
                                // paused, and from the cache otherwise. If both services are
                                // unbound by then, only the menus are refreshed.
                                if (playService != null) {
                                    if (playService.isPlaying()) {
                                        applyCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (playService.isPaused()) {
                                        applyCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        applyCacheState(audioCacheService.getStatus(getCurrentAudioUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    applyCacheState(audioCacheService.getStatus(getCurrentAudioUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status line changes only after the
                    // delay.
                    Toast.makeText(Podcast36258_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A cancel reported by the cache shows CANCELLED without touching the download
                // bar, unlike the FileDownloader cancel.
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    applyCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentAudioUrl())) {
                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        applyCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentAudioUrl())) {
                    String cacheStateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (cacheStateString != null) {
                        // STATUS must be an exact CacheState name for valueOf. A null STATUS is
                        // skipped by the check above.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateString);
                        applyCacheState(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
