/*
 * Shows one podcast episode from a shared playlist and drives its playback and its offline copy
 * through a playback service and a cache service. onStart loads the playlist, shows the chosen
 * track, binds both services and registers three local broadcast receivers. onStop saves the cache
 * and undoes all of that. The connection callbacks and receivers keep the seek bar, play/pause
 * buttons, status text and download menu items in step with both services. currentTrack picks the
 * shown item, and most helpers compare it and the playlist with the service's own before acting.
 * showTrack fills the views and resyncs state each time the shown track changes.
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

public class Podcast15927_Episode extends AndromoActivity
{
    /**
     * Ids for items added to the context menu; onContextItemSelected switches on these values and
     * passes any other id to the superclass.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    /**
     * -1 means the activity index has not been looked up yet; onCreate resolves it once, and
     * showTrack passes it to AppUtils.getActivityName for the analytics category.
     */
    int styleId = -1;
    /**
     * Index of the shown item in playlist, -1 while none is shown. Only showTrack changes it, and
     * only after the playlist returns an item for the index. It survives recreation through the
     * "Track" key in the saved state.
     */
    private int currentTrack = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-visible action; when false
     * it removes the item.
     */
    private boolean shareEnabled = true;
    /**
     * Gates the download entries in the context menu and in onPrepareOptionsMenu; being static, it
     * applies to every instance of this activity.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Mode used by the play button and MENU_PLAY. onStart reloads it from PodcastPreferences each
     * time, so the STREAM value here holds only until the first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set from the binder in cacheConnection and set back to null on disconnect and in onStop;
     * every use checks it for null, because the binding finishes after onStart returns.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * May become the same instance the audio service holds: onServiceConnected swaps in the
     * service's playlist when both describe the same list, so current index and playback state are
     * then read from the shared object.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    // toggles the current time display on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the thread that built it; the cache receiver uses
     * it to restore the real status 4500 ms after a deletion message.
     */
    private final Handler handler = new Handler();
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private View buttonsView;
    /**
     * serviceBound and cacheBound turn true only inside the connection callbacks. bindingAudio and
     * cacheBindingStarted mark a bind request in flight, so onStart does not issue a second bind
     * while the first is pending.
     */
    private boolean serviceBound;
    private boolean bindingAudio;
    private boolean cacheBound;
    private boolean cacheBindingStarted;
    /**
     * Flipped by each blink tick: the tick applies the current value to the time text, then
     * inverts it, so the text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * ARGB colour with alpha 0xdf over white; applyTint keeps this default when called with -1 and
     * the toolbar theme attribute cannot be found.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background colour last given by onToolbarSwatchReady and applied to the controls and the
     * episode header.
     */
    private int toolbarColor;
    
    /**
     * Looks up the seek bar lazily. onStop clears the cached field, so the next call finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Polls the service once a second and reposts itself through seekBar.postDelayed only while
     * the service is playing. A pause or stop ends the loop, and updateSeekBar starts it again
     * when playback resumes. For example, at position 65000 ms the bar moves to 65000 and the time
     * text shows TimeFormatter.formatMillis(65000).
     */
    private final Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null
                && (audioService.isPlaying() || audioService.isPaused())) {
                // The bar moves only when the service holds this playlist and is on the shown
                // track; if another track plays, the loop keeps running but leaves the saved
                // position shown here untouched.
                boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean correctTrack = correctPlaylist && (audioService.trackIndex == currentTrack);
                if (correctTrack) {
                    int position = audioService.getPosition();
                    // A zero or negative position is shown as 0:00 with the bar at its start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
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

    /**
     * Prefers whatever the cache knows about the file and uses the passed state only as a
     * fallback. For example, while a cached file plays, a cache status of DOWNLOADED is shown
     * instead of PLAYING. The fallback applies when the cache says NONE or is not bound.
     */
    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState cacheState) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : cacheState;
    }

    /**
     * A value of -1 means take the text colour of the theme named by the toolbar_theme attribute.
     * If that attribute resolves to 0, tintColor keeps its previous value. The colour tints the
     * play and pause icons with SRC_IN, which paints the colour over each pixel while keeping the
     * icon's alpha, and colours the five text views below.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(tintColor);
        TextView statusT = (TextView)findViewById(R.id.status_text);
        if (statusT != null) statusT.setTextColor(tintColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(tintColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(tintColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(tintColor);
    }

    /**
     * Reconciles the screen's playlist with the service's once the audio binding completes; the
     * result decides which playlist later playback and broadcasts refer to.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceRef; when that yields null, nothing
            // else runs and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlists are reconciled, so it compares against the screen's
                // original playlist object.
                updateSeekBar();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist falls to the else branch, which hands
                    // this screen's playlist to the service.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        }
                        else {
                            // A different playlist that is preparing, playing or paused is left in
                            // the service, so binding never interrupts other playback; only an
                            // idle service is given this playlist, under player type 2.
                            boolean servicePlaying = servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                                || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                                || servicePlaylist.playbackState == AudioService.PlaybackState.Paused;
                            if (!servicePlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Makes the framework call onPrepareOptionsMenu again, so the go-to-track and
                    // download items are recomputed now that a service is known.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // If the service is paused on exactly the shown item, the time-text blink
                        // is stopped.
                        boolean currentMatches = playlist.getCurrentIndex() == currentTrack;
                        boolean paused = audioService.playbackState == AudioService.PlaybackState.Paused;
                        if (currentMatches && paused) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                                stopTimeBlink();
                            }
                        }
                    }
                }
                else {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // under player type 2, and only when its className equals this class or its
                    // classNameFragment occurs in the class name. It then shows the service's current
                    // track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                        String myClass = Podcast15927_Episode.this.getClass().getName();
                        if (myClass.equals(servicePlaylist.className)
                            || myClass.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears only the audio references; the receivers stay registered and guard their own
        // service use with null checks.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Binds the cache index, loads its files and then shows the cached status and saved position
     * of the shown track.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // cacheBound is set even when the reference is null, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file first, then merges the file specific to this
                // podcast into it. onStart repeats the same pair when already bound, and the
                // LOADED broadcast accepts either name.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast15927_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Becomes true when the audio service is on this playlist and track. In
                        // that case the service's live position wins, and the saved position is
                        // not restored over it.
                        boolean cacheIsStale = false;
                        if (audioService != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.trackIndex == currentTrack);
                            cacheIsStale = isCurrent;
                        }
                        if (!cacheIsStale) {
                            String fileName = item.uri;
                            restoreSeekProgress(fileName);
                        }
                    }
                    // Runs whenever the playlist is set, even if no item was found, so download,
                    // cancel and delete visibility follow the cache.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /** receives broadcasts from audio service */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each branch checks whether the event concerns the shown track before touching the
            // views, because the service also broadcasts for other screens' playlists.
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                // The event counts as this screen's only under player type 2, when the playlist's
                // current index equals the shown track and the broadcast item matches that
                // playlist item.
                boolean isCurrentItem = false;
                String stateDescription = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && audioItem != null)
                {
                    isCurrentItem = playlist.getCurrentIndex() == currentTrack && audioItem.isSameAs(playlist.getCurrentItem());
                }
                if (isCurrentItem)
                {
                    // Enum.valueOf throws if the STATE extra is null or names no constant; the
                    // branches below cover Playing, Paused, Stopped and Preparing, and any other
                    // state only updates the buttons.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateDescription);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startTimeBlink();
                        // The label comes from the cache when it knows the file, so a cached file
                        // reads as downloaded rather than playing.
                        showCacheStatus(resolveStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped rewinds the display to 0:00 and restarts the blink, and the
                        // status falls back to STOPPED, which showCacheStatus shows as blank text.
                        resetSeekBar();
                        startTimeBlink();
                        showCacheStatus(resolveStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        startTimeBlink();
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            // The buffering message appears only for a remote item not already in
                            // the cache; local or cached items prepare without it.
                            if (currentItem != null && currentItem.isRemote()
                                && (cacheService == null || !cacheService.isCached(currentItem.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // update the go-to-track item once playing
                    if (AudioService.PlaybackState.valueOf(stateDescription) == AudioService.PlaybackState.Playing)
                    {
                        updateGoToTrackItem();
                    }
                }
                else
                {
                    // A state change for any other item resets this screen to a stopped look: bar
                    // at zero, play button visible, time blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Matches on the file URL rather than the track index. The position is also
                // written to the cache, so restoreSeekProgress later returns the latest value for
                // this file.
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(fileUrl))
                {
                    int seekTo = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(fileUrl, seekTo);
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // no-op
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when the service holds this playlist;
                // with a different playlist the screen stays on its own track.
                int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrack && isPlaylistPlaying())
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // With the service unbound, errors are ignored here and the status text is left
                // unchanged.
                if (audioService != null)
                {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /** our audio file downloader receiver */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Requires a non-empty path, because getCurrentFileUrl returns an empty string
                // when no track is shown and an empty extra would otherwise match it.
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUrl()))
                {
                    long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total size the status shows "x of y" and the progress bar runs
                    // on TimeFormatter.toKilobytes values of both byte counts; with an unknown
                    // size only a running byte count is shown.
                    if (totalBytes > 0)
                    {
                        String downloading = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(downloading);
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches its maximum, so a
                            // finished download leaves no full bar behind.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String downloading = TimeFormatter.formatByteProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(downloading);
                    }
                    // Refreshing the menu items here lets the download and cancel entries follow
                    // the cache state as the transfer moves on.
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    // Cancellation shows the CANCELLED label and hides the bar.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    // A supplied error message is shown through the error_message format. Without
                    // one, the generic ERROR label from the cache state is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /** receives broadcasts from audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Reacts only when one of the two cache files this screen loads, the shared one or
                // the podcast-specific one, finishes loading.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15927_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file found already cached are handled alike: the bar
                // hides, the menu updates and the status reads DOWNLOADED.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // With the cache and playlist present, the new DOWNLOADED state is also
                    // written to the cache entry, together with the playback position when the
                    // service is on this track.
                    if (cacheService != null && playlist != null)
                    {
                        String fileUrl = fromUri;
                        // -1 stands for "audio service not on this track"; in that case only the
                        // status is stored, without a position.
                        int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (currentPosition != -1)
                        {
                            cacheService.setProgressAndStatus(fileUrl, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setStatus(fileUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // Shows a "deleted" message at once, then after 4500 ms a posted task replaces it
                // with the real state. That state is PLAYING or PAUSED when the service is in one
                // of those states; otherwise the cache status is used.
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // The delayed task reads the service fields when it runs, not when it is
                        // posted; onStop sets them to null, so after onStop it updates only the
                        // menu items.
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null)
                                    {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }
                                else if (cacheService != null)
                                {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast15927_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Leaves at once for a missing URL, an empty URL or another file, so cancellations
                // of other episodes leave this screen alone.
                if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(getCurrentFileUrl()))
                {
                    return;
                }
                showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the URL in the FILE extra, not in FROM_URI as the other
                // cache broadcasts do.
                String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(getCurrentFileUrl()))
                {
                    return;
                }
                String statusStr = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS string must be a CacheState constant name; otherwise Enum.valueOf
                    // throws inside the receiver.
                    CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                    showCacheStatus(status);
                    updateMenuItems();
                }
            }
        }
    }

    /** handles play button clicks */
    final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Plays in the mode loaded from preferences in onStart, then logs a Play analytics event
         * for this podcast.
         */
        public final void onClick(View v)
        {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15927");
        }
    }

    /** handles pause button clicks */
    final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View v)
        {
            // Does nothing unless the service is on this playlist and the shown track.
            pausePlayback();
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Must run before onCreate looks for the control stub and buttons, because they live in
        // this layout.
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = this.getResources();
        // Class names of the activities treated as possible parents, taken from a string array
        // resource.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Podcast15927_activity_title);
        return activityTitle;
    }

    /**
     * Sets up views and listeners only. The playlist is normally not loaded here, so the track
     * itself is shown by onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15927_activity_title);

        // setup custom layout
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is swapped for the episode controls layout before inflation; if inflation
            // yields no view, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // being given a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // set up button handlers
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (styleId == -1)
        {
            // Resolved once per instance; showTrack uses it to name the analytics category.
            styleId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast15927");
        }

        // restore current track index from savedInstanceState
        if (savedInstanceState != null)
        {
            // Only the index is restored here; onStart shows it once a playlist is available,
            // because showTrack returns early without one.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1)
            {
                showTrack(currentTrack);
            }
        }

        // Reads TRACK_INDEX from the launch intent when a playlist exists but no track was
        // restored; the loaded playlist from the manager replaces the field first.
        if (playlist != null && currentTrack == -1)
        {
            Intent data = this.getIntent();
            if (data != null)
            {
                int trackIndex = data.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15927_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        // load ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies real
        // colours.
        applyTint(-1);
    }

    /**
     * A background of -1 leaves the current backgrounds alone, but the text colour is always
     * passed to applyTint, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            android.widget.LinearLayout controls = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
            android.widget.LinearLayout header = (android.widget.LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Starts the service before binding, so it keeps running after this screen unbinds in onStop.
     * If already bound, it only refreshes the seek bar, and the PLAY intent delivered by
     * startService does the rest.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            bindingAudio = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is not already present, so entries from the superclass or a
     * repeated build never appear twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int stringRes)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, stringRes);
        }
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Without the cache
     * service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // skip the menu items if the cache service isn't available yet
        if (cacheService == null || playlist == null)
        {
            return;
        }

        // "Remote" here means a remote item with no cached copy; cached remote items take the
        // local-style branch below.
        boolean isCurrentItemRemote = false;
        AudioItem audioItem = playlist.getItem(currentTrack);
        if (audioItem != null && audioItem.isRemote()
            && !cacheService.isCached(getCurrentFileUrl()))
        {
            isCurrentItemRemote = true;
        }

        if (isCurrentItemRemote)
        {
            // Download entries need downloads enabled and a status other than queued, downloading,
            // downloaded or playing, and cancel needs queued or downloading. A file can be queued
            // and offer only cancel.
            if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the file is in none of the active or finished states
            // listed, so an item already streaming, playing, paused or downloaded gets no second
            // stream entry.
            CacheItem.CacheState fileStatus = cacheService != null ? cacheService.getStatus(getCurrentFileUrl()) : CacheItem.CacheState.NONE;
            boolean notBusy = fileStatus != CacheItem.CacheState.STREAMING
                && fileStatus != CacheItem.CacheState.DOWNLOADING
                && fileStatus != CacheItem.CacheState.DOWNLOADED
                && fileStatus != CacheItem.CacheState.PLAYING
                && fileStatus != CacheItem.CacheState.PAUSED;

            if (notBusy)
            {
                addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause needs the service playing the shown track; Stop also accepts paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // With no service, isCurrentTrackPlaying is false, so the condition holds and only
            // Play is added.
            if (audioService == null)
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears once the bar is past the start, whatever the playback state.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete appears for any cached copy of the current file, remote or not.
        if (cacheService.isCached(getCurrentFileUrl()))
        {
            addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that return true finish here without logging. Stream, Play and a download-and-play
     * with an item present leave the switch with break and fall through to the analytics event at
     * the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        // PendingIntents that differ only in request code are kept apart by the
                        // system. Each download-and-play request takes its request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        // The pending intent carries the playlist, track and title, so playback
                        // can start once the download completes, even with this screen gone.
                        PendingIntent playIntent = Podcast15927.getPlayPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else
                        {
                            // Without a bound cache service, the same request goes out as a
                            // started-service intent with AUTOPLAY set and the pending intent
                            // attached.
                            Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        // This break skips the return below and leads to the analytics logging
                        // after the switch; with no playlist or item, the case returns true
                        // without logging.
                        break;
                    }
                }
            }
            return true;

            case MENU_DOWNLOAD_ONLY:
            {
                if (cacheService != null)
                {
                    // Download only: the false argument matches the AUTOPLAY false put on the
                    // fallback intent.
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
                return true;

            case MENU_CANCEL_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    // Cancel needs a bound cache service; without one, the selection is silently
                    // ignored.
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
            }
                return true;

            case MENU_STREAM:
            {
                // Forces streaming whatever the preferred mode is.
                playEpisode(PlayerType.STREAM);
            }
                break;

            case MENU_PLAY:
            {
                playEpisode(playerMode);
            }
                break;

            case MENU_PAUSE:
                // Pauses only when the service is on this playlist and track, the same check
                // pausePlayback repeats.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // Stop is sent when the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying())
                {
                    Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;

            case MENU_REWIND:
                if (isPlaylistPlaying())
                {
                    // Seeks the service to zero and clears the saved progress of the playlist's
                    // current item, which can differ from the shown one. The bar here is reset
                    // only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case MENU_DELETE:
            {
                if (cacheService != null)
                {
                    // Deletion works with or without a bound cache service; without one, a DELETE
                    // intent is started instead.
                    cacheService.deleteFile(getCurrentFileUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
            }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15927");
        return true;
    }

    /**
     * Allows a download only when the cache is bound and the file is not queued, downloading,
     * downloaded or playing; for example a NONE or CANCELLED file returns true, and any file
     * returns false while unbound.
     */
    private boolean isDownloadable(String fileName)
    {
        if (cacheService == null)
        {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status != CacheItem.CacheState.QUEUED
            && status != CacheItem.CacheState.DOWNLOADING
            && status != CacheItem.CacheState.DOWNLOADED
            && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use this for
     * the cancel entry.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (cacheService == null)
        {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED
            || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file returns false; updateMenuItems uses this
     * for the cancel item.
     */
    private boolean isDownloading(String fileName)
    {
        if (cacheService == null)
        {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns NONE while the cache is unbound, so callers can compare without a null check.
     */
    private CacheItem.CacheState getCacheStatus(String url)
    {
        if (cacheService != null)
        {
            return cacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Records PAUSED in the cache before asking the service to pause, so the status survives in
     * the cache; another track or playlist causes no action.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.trackIndex == currentTrack)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Shows the go-to-track item when the service holds this playlist and the playlist's current
     * index differs from the shown track. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean shouldShow = audioService != null && currentTrack != -1
                && isPlaylistPlaying() && !isOnCurrentTrack();
            if (wasVisible != shouldShow)
            {
                goToTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the options menu only if
     * one of them changed; with no cache or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean needInvalidate = false;
        if (cacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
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
            if (needInvalidate)
            {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String url = getCurrentFileUrl();
        AudioItem audioItem = playlist.getItem(currentTrack);
        boolean isCurrentItemRemote = false;
        // An item counts as remote here only if it is remote and not yet cached, so download and
        // cancel disappear once a copy exists.
        if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(url))
        {
            isCurrentItemRemote = true;
        }
        if (downloadItem != null)
        {
            boolean wasVisible = downloadItem.isVisible();
            boolean shouldShow = isCurrentItemRemote && isDownloadable(url);
            if (wasVisible != shouldShow)
            {
                downloadItem.setVisible(shouldShow);
                needInvalidate = true;
            }
        }
        if (cancelDownloadItem != null)
        {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean shouldShow = isCurrentItemRemote && isDownloading(url);
            if (wasVisible != shouldShow)
            {
                cancelDownloadItem.setVisible(shouldShow);
                needInvalidate = true;
            }
        }
        if (deleteItem != null)
        {
            boolean wasVisible = deleteItem.isVisible();
            // Delete applies to remote items that have a cached copy; a local file never shows it.
            boolean shouldShow = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFileUrl());
            if (wasVisible != shouldShow)
            {
                deleteItem.setVisible(shouldShow);
                needInvalidate = true;
            }
        }
        if (needInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void refreshCacheStatus(String url)
    {
        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(url);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label, so a null state
     * would fail at getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                // The label text comes from the state's getLabel using this activity's context.
                String msg = status.getLabel(this);
                statusText.setText(msg);
            }
        }
    }

    /**
     * Shows arbitrary text such as download progress or errors, bypassing the state labels.
     */
    private void setStatusMessage(String msg)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(msg);
        }
    }

    /**
     * Central refresh whenever the shown track changes. It fills the text views, restores the
     * saved position, updates the menus and mirrors the service state. With no playlist, or no
     * item at the index, nothing changes, including currentTrack.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            currentTrack = trackIndex;
            String title = item.title;
            String description = item.description;
            String dateStr = "";
            if (item.date != null && item.date.length() > 0)
            {
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // units, measured against the present; a date DateParser cannot read is shown as
                // written.
                Date pubDate = DateParser.parse(item.date);
                Date now = new Date();
                if (pubDate != null)
                {
                    dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else
                {
                    dateStr = item.date;
                }
            }

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(title);
            }

            TextView trackText = (TextView)findViewById(R.id.track_text);
            // only show track label when a playlist is available
            if (currentTrack != -1 && playlist != null)
            {
                // Track numbers are shown one-based; index 0 in a 12-item playlist gives the
                // x_of_y string with arguments 1 and 12.
                String trackNum = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                if (trackText != null)
                {
                    trackText.setText(trackNum);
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

            TextView dateTextView = (TextView)findViewById(R.id.date_text);
            // An empty date string hides the date view instead of showing a blank line.
            if (dateStr == null || dateStr.length() <= 0)
            {
                if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (dateTextView != null)
                {
                    dateTextView.setText(dateStr);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null)
            {
                if (description == null)
                {
                    // A missing description is replaced by the no_description string; an empty one
                    // is shown as empty.
                    description = getString(R.string.no_description);
                }
                descriptionText.setText(description);
            }

            // With the artist set to an empty string, the artist heading, divider and text are
            // hidden.
            String artist = "";
            android.widget.TextView artistHeading = (android.widget.TextView)findViewById(R.id.artist_heading);
            android.view.View artistLine = (android.view.View)findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            if (artist != null && artist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            String resolvedUrl = item.uri;
            refreshCacheStatus(resolvedUrl);
            // The progress bar stays visible only while this file is downloading, so switching
            // tracks mid-download elsewhere hides it.
            CacheItem.CacheState status = getCacheStatus(resolvedUrl);
            if (status != CacheItem.CacheState.DOWNLOADING)
            {
                hideDownloadProgress();
            }
            // Item durations are in seconds while positions are in milliseconds, so the bar
            // maximum is scaled: 300 s gives a maximum of 300000. A zero duration leaves the
            // previous maximum and total time in place.
            if (item.duration > 0)
            {
                String durationStr = TimeFormatter.formatSeconds(item.duration);
                setTotalTime(durationStr);
                if (getSeekBar() != null)
                {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            // Restores the cached position first; syncPlaybackState runs after it and, if the
            // service is playing, updateSeekBar replaces it with the live position.
            restoreSeekProgress(resolvedUrl);

            updateGoToTrackItem();
            updateMenuItems();
            syncPlaybackState();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, styleId) + ")", "Show Track", title);
        }
    }

    /**
     * Always looks the bar up again rather than trusting the cached field. Returns without changes
     * until the service is bound, so onServiceConnected calls it again.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
        {
            return;
        }
        boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean correctTrack = correctPlaylist && (audioService.trackIndex == currentTrack);
        // A prepared service on the shown track supplies the live duration and position; otherwise
        // the bar shows the position saved in the cache for the shown item.
        if (audioService.isPrepared() && correctTrack)
        {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // The total time comes from the service here in milliseconds, overriding the
            // seconds-based value from showTrack.
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            if (audioService.isPlaying())
            {
                // Restarts the once-a-second progress loop only while the service is actually
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // restore the saved seek position from the cache
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.getItem(currentTrack);
            }
            if (cacheService != null && item != null)
            {
                int savedPosition = cacheService.getProgress(item.uri);
                if (savedPosition > 0)
                {
                    // Shows the position saved for this file, so a paused or stopped episode
                    // reopens at the point the user left it.
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // Without the cache or an item, the bar goes to zero while the time text keeps its
                // previous value.
                seekBar.setProgress(0);
            }
        }
        // Installs a fresh listener on each call; only user drags act. The service seeks only when
        // it is on the shown track, but the time text and the saved progress always follow the
        // drag, so the next play starts from the dragged point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean correctTrack = correctPlaylist && (audioService.trackIndex == currentTrack);
                    if (correctTrack)
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null)
                    {
                        cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }
        });
        // The pause button shows only when the service plays the shown track; otherwise the play
        // button shows.
        boolean isCorrectTrack = audioService.isPlaying() && correctTrack;
        updatePlayPauseButtons(isCorrectTrack);
    }

    /**
     * Returns the bar's position in milliseconds, or 0 without a bar; playEpisode sends it as the
     * start offset.
     */
    private int getSeekProgress()
    {
        int position = 0;
        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Only positive saved positions are applied, so a file never played leaves the bar as it was.
     */
    private void restoreSeekProgress(String url)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Mirrors the state branches of the broadcast receiver, reading the state straight from the
     * service. It does not check which track the service is on. Does nothing while unbound.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startTimeBlink();
            showCacheStatus(resolveStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            stopTimeBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startTimeBlink();
            showCacheStatus(resolveStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            startTimeBlink();
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(currentTrack);
                if (currentItem != null && currentItem.isRemote()
                    && (cacheService == null || !cacheService.isCached(currentItem.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Looks up the bar lazily on first use, then hides it if present.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    /**
     * Finds the current-time view on first use; startTimeBlink and the blink tick act only after
     * this has cached the view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    /**
     * Needs currentTimeText already found by setCurrentTime; before that the blink does not start.
     * Forcing the view visible means each blink cycle begins in the shown state.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer but leaves the view's visibility as the last tick set it.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Chooses how to start the shown track. Local and asset items play directly, and live streams
     * or other non-remote items do nothing. Without the cache a toast is shown. Cached items play
     * from the cache and STREAM mode streams. Any other mode starts a download with autoplay when
     * the file is downloadable.
     */
    private void playEpisode(PlayerType playerMode)
    {
        if (playlist == null || !playlist.isValidIndex(currentTrack))
        {
            return;
        }
        if (audioService != null)
        {
            // Before any branch runs, the bound service gets this playlist, player type 2 and
            // caching enabled, so the PLAY intent's track index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem currentItem = playlist.getItem(currentTrack);
        if (currentItem == null)
        {
            return;
        }
        if (currentItem.isLocal() || currentItem.isAsset())
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The start offset is the bar's position, which is also saved to the cache; a user who
            // dragged the bar before pressing play starts from there.
            int seekProgress = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
            if (cacheService != null)
            {
                cacheService.setProgress(currentItem.uri, seekProgress);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }
        if (currentItem.isLiveStream() || !currentItem.isRemote())
        {
            return;
        }
        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheService.isCached(currentItem.uri))
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int seekProgress = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
            cacheService.setProgress(currentItem.uri, seekProgress);
            CacheItem.CacheState playState;
            // The label is STREAMING only when the service is already streaming this same file;
            // otherwise a cached file reads PLAYING.
            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming())
            {
                playState = CacheItem.CacheState.PLAYING;
            }
            else
            {
                playState = CacheItem.CacheState.STREAMING;
            }
            showCacheStatus(playState);
            startAndBindAudio(intent);
            return;
        }
        if (playerMode == PlayerType.STREAM)
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int seekProgress = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
            cacheService.setProgress(currentItem.uri, seekProgress);
            CacheItem.CacheState playState;
            // In stream mode the label is PLAYING only when the service is already playing this
            // file locally; otherwise it reads STREAMING.
            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isLocalPlayback())
            {
                playState = CacheItem.CacheState.STREAMING;
            }
            else
            {
                playState = CacheItem.CacheState.PLAYING;
            }
            showCacheStatus(playState);
            startAndBindAudio(intent);
            return;
        }
        String url = currentItem.uri;
        // The download path needs a non-empty downloadable URL and available external storage. The
        // saved progress is written first, so autoplay after the download can resume from it.
        if (isDownloadable(url) && url != null && url.length() > 0)
        {
            if (!StorageUtils.isStorageAvailable())
            {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }
            int seekProgress = getSeekProgress();
            cacheService.setProgress(currentItem.uri, seekProgress);
            // The true argument requests autoplay when the download completes; a false result
            // means the cache did not start the download and a toast says so.
            boolean started = cacheService.downloadFile(url, true);
            if (!started)
            {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever its playback state or track; callers
     * that care about the track use isCurrentTrackPlaying.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Adds the track check to isPlaylistPlaying: the service must be on this playlist and its
     * trackIndex must equal the shown track, playing or not.
     */
    private boolean isCurrentTrackPlaying()
    {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
        return playing;
    }

    /**
     * Rejects null and empty URLs, so an empty URL never counts as the shown file, even when
     * nothing is shown.
     */
    private boolean isCurrentFile(String fileUrl)
    {
        boolean isCurrent = fileUrl != null && fileUrl.length() > 0
            && fileUrl.equals(getCurrentFileUrl());
        return isCurrent;
    }

    /**
     * Compares against the playlist's own current index, not the service's trackIndex.
     */
    private boolean isOnCurrentTrack()
    {
        boolean onCurrentTrack = playlist != null && (playlist.getCurrentIndex() == currentTrack);
        return onCurrentTrack;
    }

    /**
     * Returns an empty string rather than null when there is no playlist or item, so the
     * receivers' equals checks never throw.
     */
    private String getCurrentFileUrl()
    {
        String url = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
            {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Shows one of play or pause and points the buttons container's click at the opposite action.
     * For example, while playing, a tap on the container pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Resets the bar and the time text to zero but leaves the maximum and the total time
     * unchanged.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();

        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the dynamic items, so updateMenuItems and updateGoToTrackItem can
        // toggle them without rebuilding the menu.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Passes the inflater and true to the superclass overload, which completes the menu setup.
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-track item shows when the service holds this playlist and the playlist's
        // current index is set and differs from the shown track; it hides without a playlist or
        // service.
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean notOnCurrentTrack = currentIndex != -1 && currentIndex != currentTrack;
                goToTrackItem.setVisible(isPlayingCurrentList && notOnCurrentTrack);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }
        // The same rules as updateMenuItems, applied on every menu preparation, except that cancel
        // here also covers queued files through isQueuedOrDownloading.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String url = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(currentTrack);
            boolean isCurrentItemRemote = false;
            if (currentItem != null && currentItem.isRemote() && !cacheService.isCached(url))
            {
                isCurrentItemRemote = true;
            }
            if (downloadItem != null)
            {
                downloadItem.setVisible(isCurrentItemRemote && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isCurrentItemRemote && isQueuedOrDownloading(url));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFileUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.rewind:
            {
                // Same rewind steps as the context menu: seek the service to zero and clear the
                // saved progress of the playlist's current item.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop:
            {
                if (isPlaylistPlaying())
                {
                    Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;
            }
            case R.id.share:
            {
                // Share text is the title plus the item URI, with artist, album and date added in
                // parentheses. For example, title "Ep 5" with artist "A" and a parsable date gives
                // "Ep 5 (A, <formatted date>) <uri>". Without a playlist, the activity title is
                // shared.
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem shownItem = playlist.getItem(currentTrack);
                    if (shownItem != null)
                    {
                        String trackName = shownItem.title;
                        String artist = shownItem.artist;
                        String album = shownItem.album;
                        String dateText = shownItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        // Without any of the three fields, only the plain title is shared; an
                        // unparsable date adds nothing, leaving "()" when it is the only field.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            String infoText = trackName + " (";
                            if (hasArtist)
                            {
                                infoText += artist;
                                if (hasAlbum) infoText += ", " + album;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(dateText);
                                    if (pubDate != null)
                                    {
                                        infoText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                infoText += album;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(dateText);
                                    if (pubDate != null)
                                    {
                                        infoText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date pubDate = DateParser.parse(dateText);
                                if (pubDate != null)
                                {
                                    infoText += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            infoText += ")";
                            trackName = infoText;
                        }
                        shareText = trackName + " " + shownItem.uri;
                    }
                }
                else
                {
                    shareText = title;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to format and out as a plain-text send
                // intent, so the user picks the receiving app.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
            {
                final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;
            }
            case R.id.goto_current_track:
            {
                int msg;
                int currentIndex;
                // Jumps to the playlist's current index when it is set; otherwise a toast says
                // there is no current track or no playlist.
                if (playlist != null)
                {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    msg = R.string.no_current_track;
                }
                else
                {
                    msg = R.string.error_no_playlist;
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download:
            {
                // Plain download without autoplay; an unbound cache gets a DOWNLOAD intent
                // instead.
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
                return true;
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
            }
                return true;
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFileUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
            }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A reused instance replaces its intent and, when the manager has a loaded playlist, its
     * playlist. It then shows TRACK_INDEX; a missing index leaves the current track shown.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast15927_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
                playlist = loadedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves only the index; the playlist itself is taken again from
        // Podcast15927_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Loads the playlist, shows the track and reloads the play mode, then starts both service
     * bindings and registers the receivers. Every step is guarded, so a second onStart without
     * onStop neither rebinds nor registers twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // restore playlist and track if not already set
        if (playlist == null)
        {
            playlist = Podcast15927_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null)
        {
            // A remembered track wins over the launch intent, so rotation or return keeps the
            // track the user moved to.
            if (currentTrack != -1)
            {
                showTrack(currentTrack);
            }
            else
            {
                Intent data = this.getIntent();
                if (data != null)
                {
                    int trackIndex = data.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
        // needed, and startAndBindAudio starts it once playback begins.
        if (!serviceBound && !bindingAudio)
        {
            // bind to the audio service
            bindingAudio = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindingStarted)
        {
            // bind to the audio cache service
            cacheBindingStarted = true;
            // The cache service is started and then bound with BIND_IMPORTANT, so it keeps running
            // after this screen unbinds and can finish downloads.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // already bound — reload the cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast15927_cache.dat");
        }

        // create a broadcast receiver for audio events
        if (audioReceiver == null)
        {
            // Each receiver is created only if absent and registered with the local broadcast
            // manager, so only broadcasts sent in this process reach it; onStop unregisters and
            // clears all three.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // create a broadcast receiver for downloader events
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // create a broadcast receiver for cache service events
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Binding finishes later, so unless a service is already connected this returns early, and
        // onServiceConnected repeats the call.
        updateSeekBar();
    }

    /**
     * Saves the cache through the still-held reference, then drops both bindings and all three
     * receivers. Clearing statusText and seekBar makes the next lookups find the views again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save cache state
        AudioCacheService.requestSaveCache(this, cacheService);

        // remove bindings
        if (serviceBound)
        {
            // Resetting bindingAudio and cacheBindingStarted along with the bound flags lets the
            // next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingAudio = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingStarted = false;
            cacheService = null;
        }

        // clean up
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    // ad loader
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container as onCreate once the superclass signals a
        // delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
