/*
 * Shows the details of one podcast episode, chosen by trackIndex from a playlist held by
 * Podcast11070_PlaylistManager, and lets the user play, pause, stream, download, delete or share
 * it. onStart binds to AudioService for playback and to AudioCacheService for downloaded files and
 * saved positions, and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. Broadcasts from the services are matched against
 * getCurrentFileUrl() or the playlist index, so only events about the shown episode change the
 * status text, seek bar, play/pause buttons and menu items. The playlist can be handed to the
 * service or taken over from it, so both sides may end up sharing one Playlist object.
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

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity to display the details of a Podcast Episode
 */

public class Podcast11070_Episode extends AndromoActivity
{
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" key each time it is asked.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Static and set to true, so download entries in the context menu and the download, cancel and
     * delete options-menu items depend only on cache and playlist state; switching it to false
     * hides them in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    // Player type used by this activity when talking to the AudioService
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Created in onCreate; onStart registers all three receivers through it, so onCreate must have
     * run before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart stop the same receiver type from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * May be replaced by the service's own playlist object when both describe the same list, so
     * index changes made by the service are then seen here too.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown, with -1 meaning none loaded yet; getCurrentFileUrl, the
     * receivers and every service check compare against it.
     */
    private int trackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; playCurrentTrack uses it to choose streaming
     * over downloading for a remote file not yet cached.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean shareEnabled = true;

    /**
     * Bound to the thread that creates the activity, so runnables posted here, such as the delayed
     * status restore after a file delete, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the current-time view between visible and invisible, so the
                // paused position flashes; stopBlinking forces it back to visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Filled in by onCreateOptionsMenu and null before the menu exists, which is why
     * updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu check each one for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // UI Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private View buttonsView;

    // Color theme
    private int tintColor = 0xdfffffff;                             // Action bar icon/text light gray #dfffffff
    /**
     * Holds the palette primary color once onToolbarSwatchReady receives one other than -1; it
     * also becomes the background of the music controls and episode header.
     */
    private int toolbarColor;                                       // Toolbar color (set in onToolbarSwatchReady)

    // Activity parameters
    int podcastThemeId = -1;

    // Audio service
    private boolean audioServiceBinding;
    /**
     * Binding marks a bindService call in progress and Connected marks that onServiceConnected has
     * run; onStop clears both so the next onStart binds again instead of assuming a live
     * connection.
     */
    private boolean audioServiceConnected;
    private AudioService audioService;

    // File cache
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service: binding is set before bindService in onStart,
     * bound is set in onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;

    // Play/Pause Listeners
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * updatePlayPauseButtons puts one of these two listeners on the whole buttons area, so a tap
     * there does the opposite of the current state: pause while playing, play otherwise.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    ////////////
    // Menu Items
    ////////////

    // Context menu items
    private static final int MENU_ITEM_ID_BASE = 11;
    /**
     * Context menu ids run from 11 to 19, for example DOWNLOAD is 11 + 1 = 12 and DELETE is 11 + 8
     * = 19; they must stay distinct because addMenuItemIfAbsent and onContextItemSelected look
     * items up by id.
     */
    private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = MENU_ITEM_ID_BASE + 0;
    private static final int MENU_ITEM_ID_DOWNLOAD = MENU_ITEM_ID_BASE + 1;
    private static final int MENU_ITEM_ID_CANCEL_DOWNLOAD = MENU_ITEM_ID_BASE + 2;
    private static final int MENU_ITEM_ID_STREAM = MENU_ITEM_ID_BASE + 3;
    private static final int MENU_ITEM_ID_PLAY = MENU_ITEM_ID_BASE + 4;
    private static final int MENU_ITEM_ID_PAUSE = MENU_ITEM_ID_BASE + 5;
    private static final int MENU_ITEM_ID_STOP = MENU_ITEM_ID_BASE + 6;
    private static final int MENU_ITEM_ID_REWIND = MENU_ITEM_ID_BASE + 7;
    private static final int MENU_ITEM_ID_DELETE = MENU_ITEM_ID_BASE + 8;

    /**
     * Receives cache-service broadcasts; every branch except LOADED reads a file URI extra and
     * acts only when it equals getCurrentFileUrl(), so events about other episodes leave this
     * screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // LOADED carries a file name rather than a URI; it matters only for the two cache
            // files this activity selects and merges when the cache service connects.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                // Update menu items
                if ((filename != null) && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast11070_cache.dat")))
                    updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A download starting only changes which menu entries apply; the percentage text
                // comes later from the FileDownloader PROGRESS broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                    updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    // On completion the progress bar is hidden, the menus switch from download to
                    // delete, and the DOWNLOADED status is written back to the cache with the live
                    // position when the service is on this episode.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    // Store the progress status in the cache
                    setProgressStatus(fromUri, CacheState.DOWNLOADED);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A file already present in the cache is handled exactly like a finished download.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    // Store the progress status in the cache
                    setProgressStatus(fromUri, CacheState.DOWNLOADED);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    // The deleted message stays for 4500 ms, then the delayed runnable replaces it
                    // with the playback or cache status; the toast is shown at once, before that
                    // delay ends.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (Podcast11070_Episode.this.handler != null)
                        Podcast11070_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    // Status precedence after a delete: playing first, then
                                    // paused, then whatever the cache reports; with no audio
                                    // service the cache status is used directly.
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheState.PAUSED);
                                    else if (Podcast11070_Episode.this.audioCacheService != null)
                                        updateStatusText(Podcast11070_Episode.this.audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                else if (Podcast11070_Episode.this.audioCacheService != null)
                                    updateStatusText(Podcast11070_Episode.this.audioCacheService.getStatus(getCurrentFileUrl()));
                                // Runs after the delay whichever branch was taken, so the download
                                // and delete items reflect the file being gone.
                                updateMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast11070_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    // A cancelled cache download only resets the status and menus here; the
                    // progress bar is hidden by the FileDownloader CANCELLED broadcast instead.
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();

                } // Otherwise, it's for another file
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    // A non-empty error message from the service is shown inside the error_message
                    // string; otherwise the generic ERROR label of CacheState is used.
                    final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                        updateStatusText(CacheState.ERROR);

                    updateMenuItems();

                } // Otherwise, it's for another file
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast names the file in the FILE extra, not FROM_URI; the STATUS extra
                // must be the exact name of a CacheState constant, since Enum.valueOf throws for
                // any other string.
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    final String statusStr = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if (statusStr != null)
                    {
                        final CacheState status = CacheState.valueOf(statusStr);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                } // Otherwise, it's for another file
            }
        }
    }

    /**
     * FileDownloaderReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Download progress from the file downloader, filtered to the shown episode like the
            // cache broadcasts.
            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    final long byteProgress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    final String formattedProgress;
                    // A total of 0 or less means the size is unknown, so only the byte count is
                    // shown and the progress bar is left as it is.
                    if (totalBytes > 0)
                    {
                        formattedProgress = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusText(TimeFormatter.formatByteProgress(context, byteProgress, totalBytes, formattedProgress));

                        // Update progress-bar
                        int progress = TimeFormatter.toKilobytes(byteProgress);
                        // Both values go through the same toKilobytes conversion so setMax and
                        // setProgress share one unit and fit the int the ProgressBar takes.
                        int total = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while progress is below the total and
                            // disappears once they are equal, for example visible at 512 of 1024
                            // and gone at 1024 of 1024.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        formattedProgress = context.getString(R.string.downloading_x_bytesize);
                        setStatusText(TimeFormatter.formatByteProgress(context, byteProgress, formattedProgress));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Downloader cancellation also hides the progress bar, unlike the cache-service
                // CANCELLED branch.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // Same message-or-label choice as the cache ERROR branch, plus the progress bar is
                // hidden because the download has ended.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
                {
                    final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusText(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * AudioServiceReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Play state is applied only when the broadcast is for the podcast player type 2, the
            // playlist's current index is the shown track and the broadcast item is the same as
            // that playlist item.
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                final int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Only change play/pause setting if our playlist is playing
                if ((playerType == PLAYER_TYPE_PODCAST) && (playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Maps the state name to buttons, blinking and status text; a Playing state
                    // also rechecks whether the go-to-current-track item should show.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateStr));

                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // Any state change for another player, playlist or track leaves this episode
                    // idle: position back to zero, play button shown, blinking stopped.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by file URL; each one moves the seek bar and time
                // text and is also saved in the cache so the episode resumes there later.
                final String fileUrl = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (isCurrentFile(fileUrl))
                {
                    final int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to a new track only while this activity's
                // playlist is the one in the service; an index equal to the shown one causes no
                // reload.
                final int playlistIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if (playlistIndex != trackIndex && isPlaylistActive())
                    loadTrack(playlistIndex);
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // Service errors are shown only while connected to the service, and without
                // checking which file they concern.
                if (audioService != null)
                    updateStatusText(CacheState.ERROR);
            }
        }
    }

    private final class PlayClickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            // Plays with the preference-chosen mode, unlike the Stream context item, which forces
            // PlayerType.STREAM.
            playCurrentTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11070");
        }
    }

    private final class PauseClickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            // pausePlayback does nothing unless the service holds this playlist and sits on this
            // track.
            pausePlayback();
        }
    }

    /**
     * Runs once the audio service binds, whether from onStart or from startAudioService; it
     * reconciles this activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // This is called when the connection with the service has been established, giving us the service object we can
            // use to interact with the service.  Because we have bound to a explicit service that we know is running in our
            // own process, we can cast its IBinder to a concrete class and directly access it.
            ServiceBinder binder = (ServiceBinder) service;
            // A binder whose service reference is already gone leaves the connected flag false, so
            // the next startAudioService binds again.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;
            // The seek bar is refreshed before the playlist sync below, so it reflects whatever
            // the service was playing at bind time.
            updateSeekBar();

            // Sync our playlist with the service
            if (playlist != null)
            {
                // Only update playback if we're not in the middle of playing tracks
                final Playlist currentPlaylist = audioService.getPlaylist();
                // Four cases: an empty service takes our playlist; the same playlist is adopted
                // from the service so both share one object; a different playlist that is
                // preparing, playing or paused is left alone; any other state is replaced with
                // ours.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    // Hand this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // The current activity is using the same playlist; simply make sure both are in sync
                    playlist = currentPlaylist;
                }
                else if ((currentPlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                        (currentPlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                        (currentPlaylist.playbackState == AudioService.PlaybackState.Paused))
                {
                    // Keep the service's playlist while it is preparing, playing or paused
                }
                else
                {
                    // Hand this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }

                // Make sure the actionbar is updated with the new playlist's menu-items
                supportInvalidateOptionsMenu();

                // Proper activity initialization is required when returning to the activity with the current playlist
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))
                {
                    // Returning to a paused episode restarts the blinking time display, since no
                    // state broadcast arrives for a pause that happened while the activity was
                    // stopped.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            }
            else
            {
                // With no playlist of our own, a non-empty podcast playlist in the service is
                // adopted if it was created by this activity's class, matched by full name or name
                // fragment, and its current track is shown.
                final Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0) &&
                        (audioService.getPlayerType() == PLAYER_TYPE_PODCAST))
                {
                    final String thisClassName = Podcast11070_Episode.this.getClass().getName();
                    if (thisClassName.equals(currentPlaylist.className) ||
                            thisClassName.contains(currentPlaylist.classNameFragment))
                    {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every audioService null check skip service calls until
            // the next bind.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may be null; cacheServiceBound is set either way, so onStop still
            // unbinds.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected first and the podcast's own cache file is
                // merged into it; onStart repeats the same two calls when the service is already
                // bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11070_cache.dat");

                if (playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // The status is shown first, then the saved position is applied only if
                        // the service is not already on this track, because in that case the
                        // service's live position is the one to keep.
                        updateCacheStatus(currentItem.uri);

                        // Set the track position (important!)
                        boolean playlistIsOnCurrentTrack = (audioService != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);
                        if (!playlistIsOnCurrentTrack)
                            restoreCachedProgress(currentItem.uri);
                    }
                    // Menus are refreshed only with a playlist; without one updateMenuItems would
                    // hide everything anyway.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the view up only when the field is null; callers then read the seekBar field directly
     * after a non-null result.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Despite its name, this only checks that the service holds the same playlist and sits on the
     * same index; it is true while paused or stopped on this track too.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null) &&
                (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex);
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isOnCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist reports equal to ours, whatever
     * track or state the service is in.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty URLs never match, so broadcasts without a file do not touch the screen.
     */
    private boolean isCurrentFile(final String fileUrl)
    {
        return (fileUrl != null) && (fileUrl.length() > 0) &&
                (fileUrl.equals(getCurrentFileUrl()));
    }

    /**
     * Only DOWNLOADING counts here; a queued file returns false.
     */
    private boolean isDownloading(final String fileUrl)
    {
        if (audioCacheService == null)
            return false;
        final CacheState status = audioCacheService.getStatus(fileUrl);
        return (status == CacheState.DOWNLOADING);
    }

    /**
     * Used for the cancel-download entries, so a file waiting in the queue can be cancelled before
     * its download starts.
     */
    private boolean isQueuedOrDownloading(final String fileUrl)
    {
        if (audioCacheService == null)
            return false;
        final CacheState status = audioCacheService.getStatus(fileUrl);
        return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
    }

    /**
     * Download is offered for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * NONE, ERROR, CANCELLED and PAUSED all allow it; without a cache service it is never offered.
     */
    private boolean canDownload(final String fileUrl)
    {
        if (audioCacheService == null)
            return false;
        final CacheState status = audioCacheService.getStatus(fileUrl);
        return (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) &&
                (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
    }

    private CacheState getCacheStatus(final String fileUrl)
    {
        // NONE stands in for every file while the cache service is unbound.
        return (audioCacheService != null) ? audioCacheService.getStatus(fileUrl) : CacheState.NONE;
    }

    private void setCurrentTimeText(final String currentTime)
    {
        // The time views are found lazily and kept until the activity is destroyed; only
        // statusView and seekBar are cleared in onStop.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setStatusText(final String status)
    {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(status);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label, so the line is
     * empty for an idle episode.
     */
    private void updateStatusText(final CacheState status)
    {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
        {
            if ((status == CacheState.STOPPED) || (status == CacheState.READY))
                statusView.setText("");
            else
                statusView.setText(status.getLabel(this));
        }
    }

    private void hideDownloadProgress()
    {
        // Hides rather than resets the bar; the next PROGRESS broadcast sets max and progress
        // again.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index, such as trackIndex -1.
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    private void setProgressStatus(final String fileUrl, final CacheState status)
    {
        // Without a cache service, playlist or URL nothing is written.
        if ((fileUrl != null) && (audioCacheService != null) && (playlist != null))
        {
            // -1 marks "service not on this track, no position". In that case only the status is
            // written and the stored position is kept.
            final int currentSeekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (currentSeekPosition != -1)
                audioCacheService.setProgressAndStatus(fileUrl, currentSeekPosition, status);
            else
                audioCacheService.setStatus(fileUrl, status);
        }
    }

    ///////////////////////////////////////////////////
    // updatePlayPauseButtons
    ///////////////////////////////////////////////////

    private boolean blinkVisible;
    /**
     * Exactly one of the play and pause buttons is visible, and the surrounding buttons area gets
     * the listener for the opposite action.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            View.OnClickListener listener = playing ? pauseListener : playListener;
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses how to start the shown episode: local or asset items play at once; live or
     * non-remote items do nothing; remote items play from cache, stream, or download depending on
     * cache state and playerType; without a cache service a toast is shown.
     */
    private void playCurrentTrack(final PlayerType playerType)
    {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        // Set play mode to non-shuffle/non-contiguous play of the tracks following current track
        if (audioService != null)
        {
            // The playlist is handed to the service before any PLAY intent so the TRACK_INDEX
            // extra refers to this list; caching is enabled on the service for every play.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setCacheEnabled(true);
        }

        final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (currentItem == null)
            return;
        else if (currentItem.isLocal() || currentItem.isAsset())
        {
            // Local and asset items play at once from the seek bar's position. That position is
            // stored in the cache first, so the cache remembers where playback began.
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            // Playback starts at the seek bar position, so a bar restored from the cache resumes
            // where the user left off.
            final int seekTo = getSeekProgress();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(currentItem.uri, seekTo);

            updateStatusText(CacheState.PLAYING);

            startAudioService(intent);
        }
        else if (currentItem.isLiveStream() || !currentItem.isRemote())
        {
            // Nothing to play for live streams or non-remote items
        }
        else if (audioCacheService != null)
        {
            // A cached remote file plays from the seek bar position; the status says STREAMING
            // only if the service already reports streaming this same file.
            if (audioCacheService.isCached(currentItem.uri))
            {
                final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                final int seekTo = getSeekProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(currentItem.uri, seekTo);

                updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                        CacheState.STREAMING : CacheState.PLAYING);

                startAudioService(intent);
            }
            else if (playerType == PlayerType.STREAM)
            {
                // Stream mode plays the remote URL directly; the status reads PLAYING only if the
                // service is already playing this file locally.
                final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                final int seekTo = getSeekProgress();
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(currentItem.uri, seekTo);

                updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ?
                        CacheState.PLAYING : CacheState.STREAMING);

                startAudioService(intent);
            }
            else if (canDownload(currentItem.uri))
            {
                // Download mode needs a non-empty URL and available storage; the current position
                // is saved first so the finished download can resume from it, and a false return
                // from downloadFile shows a toast.
                final String url = currentItem.uri;
                if ((url != null) && (url.length() > 0))
                {
                    final boolean mounted = StorageUtils.isStorageAvailable();
                    if (mounted)
                    {
                        audioCacheService.setProgress(currentItem.uri, getSeekProgress());
                        if (!audioCacheService.downloadFile(url, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    }

    /**
     * Zero when the seek bar is absent, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void pausePlayback()
    {
        // Only the episode the service is on can be paused; the PAUSED status is written to the
        // cache before the PAUSE intent is sent.
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
        {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the options menu only when
     * some visibility actually changed, so repeated progress broadcasts do not rebuild the menu
     * each time.
     */
    private void updateMenuItems()
    {
        boolean invalidateOptions = false;
        if ((audioCacheService != null) && (playlist != null))
        {
            final String fileUrl = getCurrentFileUrl();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items not yet cached; delete applies only
            // to remote items that are cached.
            final boolean isRemoteNotCached = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(fileUrl);

            if (downloadItem != null)
            {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean makeVisible = isRemoteNotCached && canDownload(fileUrl);
                if (wasVisible != makeVisible)
                {
                    downloadItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                final boolean makeVisible = isRemoteNotCached && isDownloading(fileUrl);
                if (wasVisible != makeVisible)
                {
                    cancelDownloadItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null)
            {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean makeVisible = (currentItem != null) && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
                if (wasVisible != makeVisible)
                {
                    deleteItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }
        }
        else
        {
            // With no cache service or no playlist, all three download-related items are hidden.
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
        }

        if (invalidateOptions)
            supportInvalidateOptionsMenu();
    }

    /**
     * Polls the service every 1000 ms while it plays this episode and moves the seek bar and time
     * text; the loop ends once the service stops playing and is restarted by updateSeekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) &&
                    (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                final boolean currentPlaylistIsActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (currentPlaylistIsActive && (audioService.trackIndex == trackIndex))
                {
                    final int seekPosition = audioService.getPosition();
                    // A position of 0 or below shows as 0:00 with the bar at the start.
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Rescheduling depends only on the service playing, so while another track plays
                // the loop keeps running without updating the bar.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Puts the bar and time text back to zero without touching the position stored in the cache.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop clears the field; the max must be set
     * before the progress or the bar has no length.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            final boolean playlistIsOnCurrentTrack = (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            // With the service prepared on this episode the live position and duration are shown;
            // otherwise the position saved in the cache is used.
            if (audioService.isPrepared() && playlistIsOnCurrentTrack)
            {
                // Must initialize time options before updating progress, otherwise SeekBar will appear to have no length
                seekBar.setMax(audioService.getDuration());
                // Initialize the seek bar
                final int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    final String formattedTime = TimeFormatter.formatMillis(seekPosition);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formattedTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                // A duration of 0 or less is shown as 0:00 rather than formatted.
                setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

                // Start progress as soon as SeekBar is ready
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                // Without a cache service or an item there is no saved position, so the bar starts
                // at 0 and the time text is left as it was.
                if ((audioCacheService != null) && (currentItem != null))
                {
                    // Restore cached track position
                    final int seekPosition = audioCacheService.getProgress(currentItem.uri);
                    if (seekPosition > 0)
                    {
                        final String formattedTime = TimeFormatter.formatMillis(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formattedTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks only when it is on this episode, while the
            // new position is stored in the cache every time, so for example a drag to 30000 ms is
            // remembered for a later play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if ((fromUser == true) && (audioService != null))
                    {
                        boolean playlistIsOnCurrentTrack = (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (playlistIsOnCurrentTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Reset the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying() && playlistIsOnCurrentTrack);
        }
    }

    /**
     * The PLAY intent starts the service; if not yet connected it is also bound so the connection
     * callback can sync and refresh the seek bar, otherwise the seek bar is refreshed here.
     */
    private void startAudioService(final Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected)
        {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Applies one playback state to buttons, blinking and status text; only Playing shows the
     * pause button.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState state)
    {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            // The cache's status wins over the plain PLAYING label when it has one, for example a
            // DOWNLOADED file shows DOWNLOADED while playing.
            updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            updateStatusText(CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            // Buffering is shown only for remote files not in the cache, or when the cache service
            // is unbound.
            stopBlinking();

            final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if ((currentItem != null) && currentItem.isRemote() &&
                    ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)))
                setStatusText(getString(R.string.buffering));
        }
    }

    /**
     * Same mapping as onPlaybackStateChanged, but reads the state straight from the service, so
     * loadTrack can show the right status even when no broadcast arrived; it does not check which
     * track the service is on.
     */
    private void updateStateFromService()
    {
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            final AudioService.PlaybackState serviceState = audioService.getPlaybackState();
            if (serviceState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
            }
            else if (serviceState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                updateStatusText(CacheState.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
            }
            else if (serviceState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();

                final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((currentItem != null) && currentItem.isRemote() &&
                        ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri)))
                    setStatusText(getString(R.string.buffering));
            }
        }
    }

    /**
     * Returns the cache status unless it is NONE or the service is unbound, in which case the
     * fallback is returned; for example NONE with fallback STOPPED gives STOPPED.
     */
    private CacheState resolveCacheStatus(final String fileUrl, final CacheState fallback)
    {
        final CacheState cacheStatus = (audioCacheService != null) ?
                audioCacheService.getStatus(fileUrl) : CacheState.NONE;
        return (cacheStatus != CacheState.NONE) ? cacheStatus : fallback;
    }

    private void stopBlinking()
    {
        // Needs the time view already found; the view is always left visible so a stopped blink
        // never leaves it hidden.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * An index with no item is ignored and trackIndex keeps its old value; otherwise every detail
     * view, the cache status, the seek bar range and position, the menus and the play state are
     * refreshed for the new track.
     */
    private void loadTrack(final int index)
    {
        if (playlist == null)
            return;
        final AudioItem track = playlist.getItem(index);
        if (track == null)
            return;

        this.trackIndex = index;
        final String currentTitle = track.title;
        final String description = track.description;

        String pubDate = "";
        // A parsable date is shown relative to now, abbreviated and rounded to minutes; an
        // unparsable one is shown as the raw string, and an empty one hides the date view.
        if ((track.date != null) && (track.date.length() > 0))
        {
            final Date parsedDate = DateParser.parse(track.date);
            final Date currentDate = new Date();
            if (parsedDate != null)
                pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                pubDate = track.date;
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(currentTitle);

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
            // Positions are shown 1-based, for example trackIndex 2 in a playlist of 10 passes 3
            // and 10 to the x_of_y string.
            String pageText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null)
            {
                trackView.setText(pageText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null)
            trackView.setVisibility(View.GONE);

        final TextView dateView = (TextView) findViewById(R.id.date_text);
        if ((pubDate != null) && (pubDate.length() > 0))
        {
            if (dateView != null)
            {
                dateView.setText(pubDate);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
            dateView.setVisibility(View.GONE);

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null)
            descriptionView.setText((description != null) ? description : getString(R.string.no_description));

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String authorStr = "";

        if (authorStr.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
                artistView.setText(authorStr);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        updateCacheStatus(track.uri);
        // The progress bar stays only if this episode is mid-download; a bar from the previous
        // track is hidden.
        if (getCacheStatus(track.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        if (track.duration > 0)
        {
            // duration is in seconds while the bar works in milliseconds, so 125 seconds gives a
            // max of 125000; a duration of 0 keeps the previous max.
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));

            if (getSeekBar() != null)
            {
                final int max = track.duration * 1000;
                seekBar.setMax(max);
            }
        }

        // Restore cached track position
        restoreCachedProgress(track.uri);

        // updateStateFromService runs last so a live service state overrides the cache status text
        // set above.
        updateGotoTrackItem();
        updateMenuItems();
        updateStateFromService();

        // Analytics logging
        getActivityTitleForAnalytics();
        // Logs the track title under a category built from the activity name found for
        // podcastThemeId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastThemeId) + ")", "Show Track", currentTitle);
    }

    private void restoreCachedProgress(final String fileUrl)
    {
        if (audioCacheService != null)
        {
            final int cachedPosition = audioCacheService.getProgress(fileUrl);
            // Only positive saved positions move the bar, so a stored 0 leaves the current bar
            // position untouched.
            if ((cachedPosition > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(cachedPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
            }
        }
    }

    private void updateCacheStatus(final String fileUrl)
    {
        if (audioCacheService != null)
        {
            // Nothing is shown while the cache service is unbound; the connection callback calls
            // this again once it binds.
            final CacheState status = audioCacheService.getStatus(fileUrl);
            updateStatusText(status);
        }
    }

    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            final boolean wasVisible = gotoTrackItem.isVisible();
            // Shown only while the service holds this playlist and the playlist's current index
            // differs from the shown track, so the user can jump to the playing episode; the menu
            // is invalidated only on a change.
            final boolean makeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
            if (wasVisible != makeVisible)
            {
                gotoTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onStart()
    {
        // Order matters: the playlist and track are loaded first, then services are bound and
        // receivers registered, and the seek bar is refreshed last.
        super.onStart();

        // Check for current playlist and associated track being played
        if (playlist == null)
            playlist = Podcast11070_PlaylistManager.getCurrentPlaylist();
        // A trackIndex kept from before a stop is reloaded; otherwise the TRACK_INDEX intent extra
        // is used, and -1 loads nothing.
        if (playlist != null)
        {
            // If not already loaded, load the current track
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else
            {
                // Load the track specified in the Intent
                final Intent intent = this.getIntent();
                if (intent != null)
                {
                    final int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentIndex != -1)
                        loadTrack(currentIndex);
                }
            }
        }

        // Read on every start so a changed preference applies when returning from the preferences
        // screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioServiceConnected && !audioServiceBinding)
        {
            // The audio service is only bound here, with the START action and podcast player type;
            // it is started later by startAudioService when playback begins.
            audioServiceBinding = true;
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            // The cache service is both started and bound, so it keeps running after this activity
            // unbinds in onStop; BIND_IMPORTANT raises its priority while bound.
            cacheServiceBinding = true;
            final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the AudioCacheService
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            // Already bound, the cache files are selected and merged again, the same as on first
            // connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11070_cache.dat");
        }

        // Load broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Each receiver type is registered only when its field is null; onStop unregisters it
            // and clears the field, so each start registers exactly one of each.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            // The filter lists four downloader actions, and the receiver acts on PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            // The filter lists six cache actions, and the receiver also handles LOADED and
            // DOWNLOADING, which arrive only if they are added here.
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Always update the seek bar when switching into the activity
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

        // The cache save is requested before unbinding, while audioCacheService still refers to
        // the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // When the activity is stopped, always disconnect from the AudioService
        if (audioServiceConnected)
        {
            // The binding flag is cleared along with the connection so onStart binds afresh next
            // time.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The status view and seek bar are looked up again after the next start; the other cached
        // views stay.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track" and read back in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // A new intent replaces the stored one so a later onStart reads the same TRACK_INDEX; the
        // local trackIndex here shadows the field, and loadTrack sets the field.
        if (intent != null)
        {
            // Update the current activity's intent
            setIntent(intent);

            // Restore any active playlist
            final Playlist activePlaylist = Podcast11070_PlaylistManager.getCurrentPlaylist();
            // The manager's playlist replaces ours only when it exists.
            if (activePlaylist != null)
                playlist = activePlaylist;

            // Switch to the specified track
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast11070_activity_title);

        // Inflate music-controls view (which may be null)
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The episode controls layout is inflated into the stub; View.NO_ID keeps its own root
            // id, which onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of View.NO_ID makes the inflated root keep the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize the play/pause buttons' onClick listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            // Long-press on the play or pause buttons, or on the buttons area, opens the context
            // menu built in onCreateContextMenu.
            playButton.setOnClickListener(playListener);
            // Support long-press (dynamic context menu)
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            // Support long-press (dynamic context menu)
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            // Support long-press on buttons view (dynamic context menu)
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance and used to name the activity in analytics events.
        if (podcastThemeId == -1)
            podcastThemeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11070");

        // Restore playlist position
        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is absent; a track is loaded here only if a
            // playlist is already set.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                loadTrack(trackIndex);
        }

        // Restore current activity's track index
        if ((playlist != null) && (trackIndex == -1))
        {
            // With a playlist but no track, the playlist is refreshed from the manager and the
            // TRACK_INDEX extra is loaded; an index of -1 is ignored by loadTrack.
            final Intent intent = this.getIntent();
            if (intent != null)
            {
                final int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11070_PlaylistManager.getCurrentPlaylist();
                loadTrack(currentTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no palette color yet, so the tint comes from the toolbar theme;
        // onToolbarSwatchReady calls this again with a palette color.
        applyColorTheme(-1);
    }

    /**
     * The header is always set; entries are added only when both the cache service and a playlist
     * exist, and each depends on cache and playback state at the moment of the long-press.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null))
            return;

        final AudioItem currentItem = playlist.getItem(trackIndex);
        // Remote files not yet cached get download, cancel, stream, pause and stop entries; local
        // or cached files get play, pause and stop entries.
        if ((currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFileUrl()))
        {
            // Add options to download file
            if (downloadsEnabled && canDownload(getCurrentFileUrl()))
            {
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            // Always include download cancel option if file is being downloaded
            if (isQueuedOrDownloading(getCurrentFileUrl()))
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            // Add in-place play/pause/stop menu options (if appropriate)
            final String filename = getCurrentFileUrl();
            CacheState status;
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean conditions = (audioCacheService != null) &&
                    ((status = audioCacheService.getStatus(filename)) != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) &&
                    (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING) && (status != CacheState.PAUSED);

            if (conditions)
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_STREAM, R.string.audio_context_menu_stream);

            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);

            // Stop appears whether the service is playing or paused on this episode.
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
        }
        else
        {
            // File is either local or cached, so we can play it immediately
            if (audioService == null)
            {
                // Without a service isCurrentTrackPlaying is false, so play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind needs a seek bar past zero.
        if ((seekBar != null) && (seekBar.getProgress() > 0))
            addMenuItemIfAbsent(menu, MENU_ITEM_ID_REWIND, R.string.audio_context_menu_rewind);

        // Delete is offered for any cached file, local or remote.
        if (audioCacheService.isCached(getCurrentFileUrl()))
            addMenuItemIfAbsent(menu, MENU_ITEM_ID_DELETE, R.string.audio_context_menu_delete);
    }

    static private void addMenuItemIfAbsent(ContextMenu menu, int id, int stringId)
    {
        // Adds an item only when no item with that id exists yet, so each id appears at most once
        // in the menu.
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem currentItem;
        switch (item.getItemId())
        {
            case MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
                // Nothing happens without a current item; a fresh request code keeps this
                // PendingIntent separate from others, and it is passed along so playback starts
                // after the download ends.
                if ((playlist == null) || ((currentItem = playlist.getItem(trackIndex)) == null))
                    return true;
                // Create a PendingIntent to start playback immediately after download completes
                final int id = RequestCodes.next();
                final PendingIntent pendingPlayIntent = Podcast11070.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, id);
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingPlayIntent);
                else
                {
                    // With the cache service unbound the same request goes to it as a
                    // started-service intent with the URI and autoplay extras.
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11070");
                return true;

            case MENU_ITEM_ID_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // A plain download sets AUTOPLAY false and sends no play intent.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_ITEM_ID_CANCEL_DOWNLOAD:
                // Cancel has no fallback intent; it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;

            case MENU_ITEM_ID_DELETE:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case MENU_ITEM_ID_REWIND:
                // The service seeks to 0 and the saved position of the playlist's current item,
                // the one the service holds, is reset; the visible bar is reset only when the
                // service is on the shown episode.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null) && ((currentItem = playlist.getCurrentItem()) != null))
                        audioCacheService.setProgress(currentItem.uri, 0);
                    if ((getSeekBar() != null) && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case MENU_ITEM_ID_STREAM:
                playCurrentTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11070");
                return true;

            case MENU_ITEM_ID_PLAY:
                playCurrentTrack(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11070");
                return true;

            case MENU_ITEM_ID_PAUSE:
                // Pause is sent only when the service is on this episode.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case MENU_ITEM_ID_STOP:
                // Stop is sent whenever the service holds this playlist, whichever track it is on.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        // Keeps references to the items whose visibility changes later; they stay valid until the
        // menu is created again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store references to certain menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up Share action
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                // Sharing is pinned to the action bar with its own share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Passes the inflater along with true to the parent's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set visibility of the Goto Current Track menu item
        final MenuItem gotoTrackItem = this.gotoTrackItem;
        // The go-to item shows when the service holds this playlist and the playlist's current
        // index is set and differs from the shown track.
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                final boolean playlistUnchanged = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistUnchanged && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // Visibility is computed from scratch each time; this differs from updateMenuItems in
        // letting cancel show for queued files too.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
        {
            final String fileUrl = getCurrentFileUrl();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isRemoteNotCached = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(fileUrl);

            if (downloadItem != null)
                downloadItem.setVisible(isRemoteNotCached && canDownload(fileUrl));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(fileUrl));

            if (deleteItem != null)
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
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
        Intent intent;
        switch (item.getItemId())
        {
            // Goto current track button
            case R.id.goto_current_track:
                // Loads the playlist's current track, or shows a toast when there is none or no
                // playlist at all.
                if (playlist != null)
                {
                    final int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                        loadTrack(currentTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // Same stop rule as the context menu item.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same rewind rule as the context menu item.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    final AudioItem currentItem;
                    if ((audioCacheService != null) && (playlist != null) && ((currentItem = playlist.getCurrentItem()) != null))
                        audioCacheService.setProgress(currentItem.uri, 0);
                    if ((getSeekBar() != null) && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Same download request as the context menu item, with autoplay off.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;

            // Same delete request as the context menu item.
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case R.id.share:
            {
                // Without a playlist the share text uses the activity title; with one, it becomes
                // the item's text followed by its URI.
                String shareText = "";
                String title = this.getTitle().toString();
                if (playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String itemText = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String pubDate = currentItem.date;
                        final boolean hasArtist = (artist != null) && (artist.length() > 0);
                        final boolean hasAlbum = (album != null) && (album.length() > 0);
                        final boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                        // Build "title (artist, album, date)" from the available details
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            String details = itemText + " (";
                            if (hasArtist)
                            {
                                details = details + artist;
                                if (hasAlbum)
                                    details = details + ", " + album;
                                if (hasDate)
                                {
                                    final Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                details = details + album;
                                if (hasDate)
                                {
                                    final Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                            {
                                final Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null)
                                    details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemText = details + ")";
                        }
                        shareText = itemText + " " + currentItem.uri;
                    }
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is placed inside the listening_to string and sent as plain text
                // to any app that takes ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // Try to apply tint from palette swatch, if available
        if (primaryColor != -1)
        {
            // A primary color of -1 leaves the backgrounds unchanged; any other value colors the
            // music controls and the episode header.
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        // The secondary color is passed on even when the primary was -1; a secondary of -1 falls
        // back to the theme text color.
        applyColorTheme(secondaryColor);
    }

    ///////////////////////////////////////////////////
    // Color theme setup
    ///////////////////////////////////////////////////

    private void applyColorTheme(final int secondaryColor)
    {
        // Get preferred color theme
        if (secondaryColor == -1)
        {
            // With no secondary color the tint is the text color of the toolbar theme; a missing
            // theme attribute keeps the previous tint, which starts as 0xdfffffff.
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                tintColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
            tintColor = secondaryColor;

        // Apply color theme
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN recolors the button images with the tint while keeping their shapes.
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(tintColor);
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(tintColor);

        // The track and date texts share the tint with the time and status texts.
        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        final TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }
}
