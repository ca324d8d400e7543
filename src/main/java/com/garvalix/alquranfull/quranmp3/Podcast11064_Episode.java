/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching from this
 * screen. On start it binds to an audio player service and an audio cache service, and registers
 * three local broadcast receivers. Commands go to the bound service objects directly, or as
 * start-service intents when a binding is missing. Most incoming broadcasts are matched against
 * the file of the shown track (playlist item at trackIndex) and become updates to the seek bar,
 * play/pause buttons, status text and menu items. onStop saves the cache, unbinds both services
 * and unregisters the receivers, so each onStart rebuilds these links.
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

public class Podcast11064_Episode extends AndromoActivity
{
    /**
     * Stays -1 until onCreate looks it up by activity index; showTrack uses it to name the
     * analytics event.
     */
    int podcastId = -1;

    /**
     * When true, onCreateOptionsMenu forces the share item to show as an always-visible action
     * with its own icon; when false the share item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Mode used by the play button and the context-menu play item. onStart replaces it with the
     * preference default each time. STREAM plays an uncached remote file directly; any other value
     * downloads it first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu; when false
     * those entries never appear.
     */
    private static boolean downloadsEnabled = true;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Colour used for the play/pause tint and the time, status, track and date texts. It keeps
     * this starting value when the theme offers no toolbar text colour.
     */
    private int accentColor = 0xDFFFFFFF;

    /*
     * A BroadcastReceiver to get messages from AudioService
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Inner class, so it reads and changes the activity's fields directly. It is registered in
     * onStart and unregistered in onStop, so it only reacts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

                // Any broadcast that is not for the player type this screen sends in its PLAY
                // intents (2), or whose current item is not the shown track, puts the controls
                // back to idle: seek bar at zero, play button shown, time blinking.
                if (playerType != 2 || playlist == null || audioItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                    return;
                }

                AudioService.PlaybackState state;

                // Enum.valueOf needs the STATE extra to be the exact name of a PlaybackState
                // constant; a null or unknown name throws.
                state = AudioService.PlaybackState.valueOf(stateString);

                updateControlButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing)
                {
                    // Start the seek bar
                    setupSeekBar();
                    startBlinking();

                    // The cache's own status wins over the fallback, so a file the cache marks
                    // DOWNLOADED keeps showing DOWNLOADED while it plays; PLAYING is shown only
                    // when the cache reports NONE.
                    CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                    showCacheStatus(cacheState);
                    updateGotoMenuItem();
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    // Stopping the blink while paused leaves the current time visible and steady;
                    // every other state restarts it.
                    stopBlinking();
                    showCacheStatus(CacheItem.CacheState.PAUSED);
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    resetSeekBar();
                    startBlinking();

                    CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                    showCacheStatus(cacheState);
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    startBlinking();

                    // The buffering message is only for remote items the cache does not yet hold;
                    // local, asset and cached files skip it.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // Position ticks for any other file are dropped, so a track playing elsewhere in
                // the playlist never moves this seek bar.
                if (!isCurrentFile(filename))
                    return;

                int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                // getSeekBar looks the view up again if onStop cleared the field, so the first
                // tick after a restart still reaches the bar.
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }

                // Every tick is saved as the file's progress, which restoreSeekPosition and
                // setupSeekBar later read to resume from the same millisecond.
                if (audioCacheService != null)
                    audioCacheService.setProgress(filename, seekPosition);
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //now playing text changed
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                //track changed
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this screen's
                // playlist; a change in another playlist leaves the shown episode alone.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
            {
                // The ERROR label is shown only while bound to the audio service.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    /*
     * A BroadcastReceiver to get FileDownloader messages
     */
    private FileDownloaderReceiver downloadReceiver;
    
    /**
     * Handles download progress, cancel and error broadcasts. Each branch first drops messages
     * whose FROM_URI is missing, empty or not the shown track's file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

                // A positive total gives an "x of y" message plus the progress bar. A total of 0
                // gives only the bytes received so far and leaves the bar untouched.
                if (totalBytes > 0)
                {
                    String fileSizeStatus = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(fileSizeStatus);

                    // ProgressBar takes int values, so the long byte counts go through
                    // TimeFormatter.toKilobytes before setMax and setProgress.
                    int progressUnits = TimeFormatter.toKilobytes(progressBytes);
                    int totalUnits = TimeFormatter.toKilobytes(totalBytes);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    
                    if (downloadProgress != null)
                    {
                        downloadProgress.setMax(totalUnits);
                        downloadProgress.setProgress(progressUnits);
                        // The bar hides once progress reaches the total. For example, 512 of 2048
                        // units keeps it visible; 2048 of 2048 hides it.
                        downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                    }
                }
                else
                {
                    String fileSizeStatus = TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(fileSizeStatus);
                }

                // Refreshes the download, cancel and delete items. updateMenuItems invalidates the
                // menu only when a visibility changes, so repeated progress ticks stay cheap.
                updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                showCacheStatus(CacheItem.CacheState.CANCELLED);

                hideDownloadProgress();

                updateMenuItems();
            } else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // A non-empty error text from the extra is shown verbatim inside the error_message
                // template; otherwise the generic ERROR label is used.
                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);

                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /*
     * A BroadcastReceiver to get AudioCacheService messages
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache-service broadcasts about files being stored, deleted, cancelled, failing
         * or changing status. Apart from LOADED, each branch acts only when its FROM_URI or FILE
         * extra names the shown track's file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the two cache data files this screen selects and merges (see
                // cacheConnection) refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11064_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename != null && filename.length() > 0)
                {
                    if (filename.equals(getCurrentFileName()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                hideDownloadProgress();
                updateMenuItems();

                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden
                // and the status and menu switch to the cached state.
                showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                if (audioCacheService != null && playlist != null)
                {
                    // pos stays -1 without an audio service on this track; then only the DOWNLOADED
                    // status is recorded and the saved progress is left alone.
                    int pos = -1;
                    // isPlayingThisTrack is true only with a bound audioService, so getPosition is
                    // called on a live service object here.
                    if (isPlayingThisTrack())
                        pos = audioService.getPosition();
                    if (pos != -1)
                        audioCacheService.setProgressAndStatus(filename, pos, CacheItem.CacheState.DOWNLOADED);
                    else
                        audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                // Shows the deleted message first. The runnable posted below puts the real status
                // back after 4500 ms (4.5 s).
                setStatusMessage(context.getString(R.string.status_deleted));
                if (uiHandler != null)
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            //Let the deleted message stay for a short time
                            if (audioService != null)
                            {
                                // The player's own state comes first: playing or paused overrides
                                // whatever the cache records. Without a player, the cache's status
                                // for the file is shown.
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheStatus(CacheItem.CacheState.PAUSED);
                                else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
                            }
                            else if (audioCacheService != null)
                                showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));

                            updateMenuItems();
                        }
                    }, 4500);

                // The toast appears right away, independent of the delayed status restore above.
                Toast.makeText(Podcast11064_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);

                updateMenuItems();
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries its file name in the FILE extra, not FROM_URI as the other
                // cache broadcasts do.
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFileName()))
                    return;

                String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be the exact name of a CacheState constant, or valueOf
                    // throws. A null extra is skipped by the check above.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
                    showCacheStatus(cacheState);
                    updateMenuItems();
                }
            }
        }
    }

    /*
     * audioService Service connections
     */
    private AudioService audioService;

    /**
     * True from a successful onServiceConnected until onStop unbinds or the service disconnects;
     * startPlaybackService and onStart read it to avoid binding twice.
     */
    private boolean audioServiceBound;

    /**
     * Null whenever the cache is not bound. Most callers then either fall back to start-service
     * intents or do nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * cacheStartRequested stops onStart from starting and binding the cache again while the first
     * connection has not yet arrived; onStop clears both flags.
     */
    private boolean cacheBound, cacheStartRequested;
    /**
     * Set when a bind to the audio service is issued and cleared in onStop, so a second onStart
     * before the connection callback does not bind again.
     */
    private boolean audioBindPending;

    /**
     * Background colour taken from the toolbar swatch, also painted onto the controls and header
     * bars.
     */
    private int toolbarColor;

    /**
     * On connect it selects the shared cache file, then merges this podcast's own file into it,
     * the same order onStart uses on a restart. After that it shows the shown track's cache status
     * and restores its saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference can yield null; then only cacheBound is set and nothing is
            // loaded.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11064_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        //Avoid overwriting the position of the track that is being played
                        boolean isPlayingThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // The service's live position on the playing track is newer than the saved
                        // one, so the seek bar is only overwritten for tracks the service is not
                        // on.
                        if (!isPlayingThis)
                            restoreSeekPosition(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * On connect it reconciles this screen's playlist with the one the service holds, then shapes
     * the seek bar and buttons to match.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cast the IBinder and get audioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            setupSeekBar();

            if (playlist != null)
            {
                //A playlist was passed to this activity
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service simply takes this screen's playlist and player type.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // Same playlist: this screen uses the service's playlist object from then on,
                    // so getCurrentIndex and playbackState are read from what the service holds.
                    if (playlist.isSamePlaylist(svcPlaylist))
                        playlist = svcPlaylist;
                    else
                    {
                        // not the same playlist; use the passed-in playlist only if we're not playing
                        if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing && svcPlaylist.playbackState != AudioService.PlaybackState.Playing && svcPlaylist.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the blink started elsewhere is
                // stopped so the paused time stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    //See if we're paused either on this file or in another file
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
            }
            else
            {
                //Let's try to get the playlist from the Service
                Playlist svcPlaylist = audioService.getPlaylist();
                // With no playlist of its own, this screen adopts the service's playlist only when
                // it holds items, uses player type 2, and records this activity's class name or a
                // fragment of it.
                if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String expectedName = Podcast11064_Episode.this.getClass().getName();
                    if (expectedName.equals(svcPlaylist.className) || expectedName.contains(svcPlaylist.classNameFragment))
                    {
                        //The service's playlist was started from this activity
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };


    /**
     * Compares only playlist identity and track index, not play state, so a paused or stopped
     * service on this track also counts as "playing this track".
     */
    private boolean isPlayingThisTrack()
    {
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            boolean svcPlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (svcPlaylistIsSame && audioService.trackIndex == trackIndex)
                playing = true;
        }

        return playing;
    }

    /**
     * Uses the playlist's current index rather than the service's, and is false without a
     * playlist.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * False without a cache service. Otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING; for example NONE, CANCELLED and ERROR allow a new download.
     */
    private boolean isDownloadable(String file)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancelling; false without a cache
     * service.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: updateMenuItems shows its cancel item only for
     * DOWNLOADING.
     */
    private boolean isDownloading(String file)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Empty names never match, so a broadcast with an empty file cannot equal the "" that
     * getCurrentFileName returns when nothing is shown.
     */
    private boolean isCurrentFile(String filename)
    {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileName());
    }

    /**
     * True only when a service is bound and holds the same playlist as this screen. Stop and
     * rewind act only in that case.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private CacheItem.CacheState getCacheStatus(String file)
    {
        // NONE stands for "no record" whenever the cache service is not bound.
        if (audioCacheService != null)
            return audioCacheService.getStatus(file);

        return CacheItem.CacheState.NONE;
    }

    ///////////////
    // Play-related code
    ///////////////
    private void startPlaybackService(Intent intent)
    {
        // Starting the service before binding keeps it running after this screen unbinds in
        // onStop. When already bound, the connection callback will not fire again, so the seek bar
        // is refreshed here instead.
        startService(intent);
        if (!audioServiceBound)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState fallback)
    {
        // Example: the cache reports DOWNLOADED, so DOWNLOADED is returned; the cache reports NONE
        // or is unbound, so the caller's fallback (PLAYING or STOPPED) is returned.
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE)
            return fallback;
        return cacheState;
    }

    private void playWithType(PlayerType playerType)
    {
        // Does nothing unless a playlist exists and trackIndex is valid for it.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // Hands this playlist to a bound service before any PLAY intent, so the TRACK_INDEX
            // extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local and asset items go straight to the player. Remote items that are not live streams
        // go through the cache checks below. Live streams get no action in this method.
        if (item.isLocal() || item.isAsset())
        {
            Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek bar position, in milliseconds, becomes SEEK_TO and is also saved as the
            // file's progress, so a restart resumes where the bar shows.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);

            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);

            showCacheStatus(CacheItem.CacheState.PLAYING);

            startPlaybackService(playIntent);
        }
        else if (!item.isLiveStream() && item.isRemote())
        {
            if (audioCacheService != null)
            {
                //see if this is in cache
                if (audioCacheService.isCached(item.uri))
                {
                    //this is in the cache, let's use the AudioService
                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(item.uri, seekPosition);

                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    // STREAMING is shown when the service is already streaming this same file,
                    // even though the cache now holds it.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        state = CacheItem.CacheState.STREAMING;
                    showCacheStatus(state);

                    startPlaybackService(intent);
                }
                else
                {
                    if (playerType == PlayerType.STREAM)
                    {
                        //This is not in the cache yet, so play it as a stream
                        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                        // An uncached file is labelled STREAMING unless the service is already
                        // playing this same file locally.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                            state = CacheItem.CacheState.PLAYING;
                        else
                            state = CacheItem.CacheState.STREAMING;
                        showCacheStatus(state);

                        startPlaybackService(intent);
                    }
                    else
                    {
                        //Let's download this file and play it once it's downloaded
                        if (!isDownloadable(item.uri))
                            return;

                        String filename = item.uri;
                        if (filename == null || filename.length() <= 0)
                            return;

                        if (StorageUtils.isStorageAvailable())
                        {
                            audioCacheService.setProgress(item.uri, getSeekPosition());

                            // The current seek position is saved first so that playback after the
                            // download can resume from it. A false return from downloadFile
                            // becomes a toast.
                            if (!audioCacheService.downloadFile(filename, true))
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pausePlayback()
    {
        // Same test as isPlayingThisTrack. Pausing is sent only when the service is on this
        // playlist and track, so it never pauses another episode.
        boolean isPlayingThisTrack = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

        if (isPlayingThisTrack)
        {
            // The cache records PAUSED before the PAUSE intent is sent, so the stored status
            // already matches when the state broadcast arrives.
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);

            startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }


    /**
     * Reschedules itself every 1000 ms while the service plays. A pause ends the chain after one
     * last update, and setupSeekBar starts it again. Positions of 0 or less show "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Only the service's own track moves this bar; for other tracks the runnable keeps
                // polling without changing the UI.
                boolean isPlayingThis = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
                if (isPlayingThis)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };


    private void setupSeekBar()
    {
        // Looks the view up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isPlayingThis = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
        
        // For the seek bar
        if (audioService.isPrepared() && isPlayingThis)
        {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            setTotalTime(totalDuration > 0 ? TimeFormatter.formatMillis(totalDuration) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(seekBarUpdater, 1000);
        }
        else
        {
            // Without a bound cache or a shown item, the bar simply starts at 0.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Ignoring programmatic changes matters: the updater and broadcasts call
                // setProgress every tick, and treating those as user drags would seek the player
                // to where it already is.
                if (!fromUser)
                    return;
                
                if (audioService != null)
                {
                    boolean isPlayingThis = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
                    // Dragging seeks the player only when it is on this track. The new position is
                    // still displayed and, when the cache is bound, saved as the file's progress,
                    // so a later play starts there.
                    if (isPlayingThis)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFileName(), progress);
                }
            }
        });

        // The pause button shows only while the service is actually playing this track; otherwise
        // the play button is shown.
        boolean enableControls = audioService.isPlaying() && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        updateControlButtons(enableControls);
    }

    ///////////////////
    // Play and pause buttons
    ///////////////////
    private class PlayClickListener implements View.OnClickListener
    {
        /**
         * Plays in the mode read from preferences in onStart, then logs a play event for
         * analytics.
         */
        @Override
        public void onClick(View view)
        {
            playWithType(playerType);
            
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11064");
        }
    }

    /**
     * Only pauses when the service is on this screen's track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    private View buttonsView;

    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Views are found lazily and kept. The whole buttons area becomes a click target for pause or
     * play to match the state, and exactly one of the two buttons is visible at a time.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    ///////////////////
    // Context Menu section
    ///////////////////
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 match the
        // cases in onContextItemSelected, and each id is added at most once.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist the menu shows only its header title.
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        
        // Remote files not yet cached get download, cancel and stream choices. Cached, local and
        // asset items get play, pause and stop.
        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileName()))
        {
            if (downloadsEnabled && isDownloadable(getCurrentFileName()))
            {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileName()))
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

            CacheItem.CacheState state = getCacheStatus(getCurrentFileName());
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED)
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

            // For pause or stop
            if (isPlayingThisTrack() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
        else
        {
            // For play
            if (audioService != null)
            {
                // A null audioService is handled here by short-circuit: !isPlayingThisTrack() is
                // true without a service, so audioService.isPlaying() is not reached.
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                // For pause or stop
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                //If not currently playing this audio item (and, of course, it is not paused),
                //  then give the option to play it.
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind is offered only when the bar is past zero. Delete is offered whenever the cache
        // holds the file, in either branch above.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

        if (audioCacheService.isCached(getCurrentFileName()))
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
    {
        // findItem keeps ids unique, so repeated calls never add the same entry twice.
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, 0, titleResId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch(item.getItemId())
        {
        // Download-and-play: the PendingIntent built for this playlist and track is handed to the
        // cache, directly or through a DOWNLOAD intent with AUTOPLAY set, to start playback after
        // the file arrives.
        case 11:
            if(this.playlist == null)
                return true;
            
            AudioItem playlistItem = this.playlist.getItem(this.trackIndex);
            if (playlistItem != null)
            {
                // RequestCodes.next supplies the request code. Android treats PendingIntents with
                // equal intents and equal request codes as one, so distinct codes keep separate
                // download-and-play requests apart.
                int requestCode = RequestCodes.next();
                PendingIntent playPendingIntent = Podcast11064.createPlayPendingIntent(this, this.playlist, trackIndex, playlistItem.title, requestCode);

                if (audioCacheService != null)
                    audioCacheService.downloadFile(this.getCurrentFileName(), false, true, playPendingIntent);
                else
                {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast11064");
            }
            break;

        // Download only: AUTOPLAY is false, so the file is stored without starting playback.
        case 12:
            if (audioCacheService != null)
                audioCacheService.downloadFile(this.getCurrentFileName(), false);
            else
            {
                intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;

        case 13:
            if (audioCacheService != null)
                audioCacheService.cancelDownload(this.getCurrentFileName());
            break;

        // Streams regardless of the default play mode in preferences.
        case 14:
            playWithType(PlayerType.STREAM);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11064");
            
            break;

        // Uses the default play mode, exactly like the play button.
        case 15:
            playWithType(playerType);
            
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11064");
            
            break;

        case 16:
            if (isPlayingThisTrack())
                pausePlayback();
            break;

        case 17:
            // Stop is sent only while the service holds this screen's playlist.
            boolean isPlaylistActive = isPlaylistActive();
            if (isPlaylistActive)
            {
                Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            break;

        case 18:
            // Rewinds the service and zeroes the saved progress of the playlist's current item,
            // which may differ from the shown track. The bar is reset only when the shown track is
            // the one playing.
            isPlaylistActive = isPlaylistActive();
            if (isPlaylistActive)
            {
                //To have correct positioning for next play or to support future resuming of playback
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setProgress(currentItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingThisTrack())
                {
                    //UI correction if we are playing the rewound item
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;

        case 19:
            if (audioCacheService != null)
                audioCacheService.deleteCachedFile(this.getCurrentFileName());
            else
            {
                intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", this.getCurrentFileName());
                startService(intent);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * -1 until showTrack accepts an index. It is saved under "Track" across configuration changes.
     */
    private int trackIndex = -1;
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Found lazily by the download broadcasts and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Set from the playlist manager in onStart and onNewIntent, or adopted from the audio service
     * in audioConnection.
     */
    private Playlist playlist;

    /**
     * Inflates the episode controls, wires the play and pause buttons with click listeners and
     * context menus, looks up the podcast index, restores the saved track, loads the banner and
     * applies the theme accent colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11064_activity_title);
        
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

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
        {
            //Context menu for the area of the music control buttons
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11064");

        // Only the saved index is restored here; onStart later calls showTrack with it once a
        // playlist is loaded.
        if (savedInstanceState != null)
        {
            //Layout changes such as going from portrait to landscape
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast11064_PlaylistManager.getLoadedPlaylist();
                
                showTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyAccentColor to take the colour from the toolbar theme.
        applyAccentColor(-1);
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int suggestedBackGroundColor, int suggestedTitleColor)
    {
        // A background of -1 leaves the bars unpainted. The title colour is still applied as the
        // accent, and -1 again means the theme colour.
        if (suggestedBackGroundColor != -1)
        {
            toolbarColor = suggestedBackGroundColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);

            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }

        applyAccentColor(suggestedTitleColor);
    }

    /**
     * A colour of -1 is replaced by the toolbar theme's text colour. When the theme has no
     * toolbar_theme attribute (id 0), accentColor keeps its previous value. The play and pause
     * icons are tinted with SRC_IN, so only their drawn pixels take the colour.
     */
    private void applyAccentColor(int color)
    {
        // -1 means: take the color from the toolbar theme, if there is one
        if (color == -1)
        {
            int textColorPrimaryResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textColorPrimaryResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textColorPrimaryResId));
                accentColor = color;
            }
        }
        else
            accentColor = color;

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(accentColor);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);

        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(accentColor);

        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11064_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // References to four items are kept so updateMenuItems and updateGotoMenuItem can toggle
        // them later without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction)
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

    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Cases that return directly handle their action in place; preferences and share fall
        // through to startActivity at the end with the intent they built.
        switch (item.getItemId())
        {
        case R.id.cancel_download:
            if (audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFileName());
            return true;

        case R.id.delete:
            if (audioCacheService != null)
                audioCacheService.deleteCachedFile(getCurrentFileName());
            else
            {
                Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                startService(deleteIntent);
            }
            return true;

        case R.id.download:
            if (audioCacheService != null)
                audioCacheService.downloadFile(getCurrentFileName(), false);
            else
            {
                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case R.id.goto_current_track:
        {
            int messageResId;
            // Jumps to the playlist's current index. An index of -1 or a missing playlist becomes
            // a toast instead.
            if (playlist != null)
            {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1)
                {
                    showTrack(currentTrackIndex);
                    return true;
                }
                messageResId = R.string.no_current_track;
            }
            else
                messageResId = R.string.error_no_playlist;

            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            return true;
        }

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.rewind:
            // Same rewind as context item 18: service to 0, saved progress of the playlist's
            // current item to 0, and the UI reset only when the shown track is playing.
            if (isPlaylistActive())
            {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setProgress(currentItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingThisTrack())
                {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case R.id.share:
        {
            // Without a playlist the window title is shared. With a playlist the message becomes
            // the built text, or "" when there is no item at trackIndex.
            String shareText = "";
            String message = getTitle().toString();
            if (playlist != null)
            {
                AudioItem shareItem = playlist.getItem(trackIndex);
                if (shareItem != null)
                {
                    String title = shareItem.title;
                    String author = shareItem.artist;
                    String album = shareItem.album;
                    String date = shareItem.date;
                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;

                    // Build "title (author, album, date)" from the available details
                    if (hasAuthor || hasAlbum || hasDate)
                    {
                        String details = title + " (";
                        if (hasAuthor)
                        {
                            details = details + author;
                            if (hasAlbum)
                                details = details + ", " + album;
                            if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasAlbum)
                        {
                            details = details + album;
                            if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasDate)
                        {
                            Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null)
                                details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        title = details + ")";
                    }
                    // The episode uri follows the title after a single space.
                    shareText = title + " " + shareItem.uri;
                }
                message = shareText;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The message is wrapped in the listening_to string resource before it is sent as
            // plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
            break;
        }

        case R.id.stop:
            // Stop is sent only when the service holds this screen's playlist.
            if (isPlaylistActive())
                startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is visible only when the service holds this playlist and its current index
        // is valid and differs from the shown track.
        if (this.gotoCurrentItem != null)
        {
            if (playlist == null || audioService == null)
                gotoCurrentItem.setVisible(false);
            else
            {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoCurrentItem.setVisible(visible);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a remote file the cache does not hold yet. Here cancel also
            // shows for QUEUED files via isQueuedOrDownloading. Delete needs a remote file the
            // cache does hold.
            boolean isCacheable = item != null && item.isRemote() && !audioCacheService.isCached(filename);
            
            if (downloadItem != null)
                downloadItem.setVisible(isCacheable && isDownloadable(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileName()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A reused instance receives a new episode here. setIntent makes later getIntent calls,
     * including the one in onStart, read this intent's TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            this.setIntent(intent); 

            // A null result from the manager keeps the current playlist; a TRACK_INDEX of -1 keeps
            // the shown track.
            Playlist loadedPlaylist = Podcast11064_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    public void onStart()
    {
        // Shows a track first (the restored index, else the intent's TRACK_INDEX), then reads the
        // play mode, binds both services, registers receivers and finally prepares the seek bar.
        // Binding is asynchronous, so service-dependent updates finish later in the connection
        // callbacks.
        super.onStart();

        if (playlist == null)
            playlist = Podcast11064_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
            if (this.trackIndex != -1)
            {
                showTrack(this.trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack(track); 
                }
            }
        }
        
        //Default playing mode can change in the preferences
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting; the service is started later by startPlaybackService when the
        // user plays something.
        if (!audioServiceBound && !audioBindPending)
        {
            audioBindPending = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartRequested)
        {
            cacheStartRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache is started and bound, so it outlives this screen's binding. BIND_IMPORTANT
            // raises the bound service's priority to that of this client.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When still bound from before, the cache files are selected and merged again, in the
            // same order as in cacheConnection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11064_cache.dat");
            
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so each start registers each receiver exactly once.
        if (audioReceiver == null)
        {
            //Register to listen to AudioService broadcasts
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

        if (downloadReceiver == null)
        {
            //Register to listen to FileDownloader broadcasts
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

        if (cacheReceiver == null)
        {
            //Register to listen to AudioCacheService broadcasts
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // With no audio service yet this only finds the view; audioConnection calls it again once
        // connected.
        setupSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    
    @Override
    public void onStop()
    {
        // Saves the cache while audioCacheService is still set, before the unbind below clears it.
        // Resetting the flags lets the next onStart bind again.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the cached views makes the next lookup go through findViewById again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Read back in onCreate as "Track".
        state.putInt("Track", trackIndex);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    ///////////////
    private void showTrack(int trackIndex)
    {
        // Nothing changes, trackIndex included, unless the playlist has an item at the requested
        // index.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String desc = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0)
        {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            // A parsed date is shown as relative time with minute resolution and abbreviated
            // units; an unparseable date is shown as given.
            if (parsedDate != null)
                date = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.date;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null)
        {
            // The index is shown 1-based: trackIndex 2 in a 10-item playlist reads as 3 of 10.
            String tracks = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (trackText != null)
            {
                trackText.setText(tracks);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null)
            trackText.setVisibility(View.GONE);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null)
            dateText.setVisibility(View.GONE);

        // Now show the description of this item
        TextView descText = (TextView) findViewById(R.id.description_text);
        // A null description is replaced by the no_description string.
        if (descText != null)
            descText.setText(desc == null ? getString(R.string.no_description) : desc);

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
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

        // Update cache info (e.g., partially played file)
        updateCacheStatus(item.uri);

        // The progress bar stays only while this file is DOWNLOADING, so switching tracks hides a
        // bar left by another download.
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // Update total time
        if (item.duration > 0)
        {
            // The item duration is in seconds and the bar works in milliseconds: 95 s gives a
            // maximum of 95000.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000); // in ms
        }

        // Pick up where we left off
        restoreSeekPosition(item.uri);

        // Refreshes the menus and then adopts the service's state, which can overwrite the status
        // and position just shown.
        updateGotoMenuItem();
        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    private void updateCacheStatus(String path)
    {
        if(audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(path);
            showCacheStatus(state);
        }
    }

    /**
     * STOPPED and READY show an empty status line; any other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        
        if (statusText != null)
        {
            if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    private String getCurrentFileName()
    {
        // Returns "" when there is no playlist or no item at trackIndex, which is why callers
        // check length before comparing names.
        if (playlist == null)
            return "";

        AudioItem item = playlist.getItem(trackIndex);
        if( item == null)
            return "";

        return item.uri;
    }

    private void resetSeekBar()
    {
        // Lazy lookup, since onStop clears seekBar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        
        setCurrentTime("0:00");
    }

    private int getSeekPosition()
    {
        // The seek bar holds milliseconds, so this is the position the next PLAY intent sends; 0
        // without a bar.
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void restoreSeekPosition(String file)
    {
        if (audioCacheService == null)
            return;
        
        // Only positive saved positions are applied; 0 leaves the bar wherever it already is.
        int savedSeekPosition = audioCacheService.getProgress(file);

        //Restore the saved playback position on the seek bar
        if (savedSeekPosition > 0 && getSeekBar() != null)
        {
            seekBar.setProgress(savedSeekPosition);
            setCurrentTime(TimeFormatter.formatMillis(savedSeekPosition));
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
     * Menu items are compared with their wanted visibility, and the menu is invalidated only when
     * one actually changes, which matters because download progress calls this on every tick.
     */
    private void updateMenuItems()
    {
        boolean needsInvalidation = false;

        // Without a cache service or playlist, all three cache items are hidden.
        if (audioCacheService == null || playlist == null)
        {
            //This check needs to be done to avoid NullPointerException(s)
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }
        else
        {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = item != null && item.isRemote() && !audioCacheService.isCached(filename);

            if (downloadItem != null)
            {
                boolean isDownloadable = isCacheable && isDownloadable(filename);
                if (downloadItem.isVisible() != isDownloadable)
                {
                    downloadItem.setVisible(isDownloadable);
                    needsInvalidation = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // Here the cancel item follows isDownloading only, so a QUEUED file does not show
                // it until its download starts.
                boolean isDownloading = isCacheable && isDownloading(filename);
                if (cancelDownloadItem.isVisible() != isDownloading)
                {
                    cancelDownloadItem.setVisible(isDownloading);
                    needsInvalidation = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isCached = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileName());
                if (deleteItem.isVisible() != isCached)
                {
                    deleteItem.setVisible(isCached);
                    needsInvalidation = true;
                }
            }
        }

        if (needsInvalidation)
            supportInvalidateOptionsMenu();
    }

    /**
     * Visible when a service holds this playlist and its current index differs from the shown
     * track; rebuilds the menu only when visibility changes.
     */
    private void updateGotoMenuItem()
    {
        if (this.gotoCurrentItem != null)
        {
            boolean isVisible = this.gotoCurrentItem.isVisible();
            boolean shouldBeVisible = this.audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (isVisible != shouldBeVisible)
            {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void stopBlinking()
    {
        // Pausing the blink leaves the time text in whatever visibility the last tick set.
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startBlinking()
    {
        // Starts only after setCurrentTime has found the time view; the text is forced visible so
        // the blink begins from a shown state.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void syncWithService()
    {
        // This is used to sync with an already-running service
        if (audioService == null)
            return;

        // Update UI
        updateControlButtons(audioService.isPlaying());

        // Mirrors the state handling in AudioServiceReceiver, but reads the state straight from
        // the bound service, for a screen that opens while playback is already running.
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startBlinking();
            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
            showCacheStatus(cacheState);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlinking();
            CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
            showCacheStatus(cacheState);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startBlinking();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /*
     * blinkTimer is used by the currentTimeText
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time text between visible and invisible using blinkVisible;
        // the tick rate is set inside BlinkTimer.
        @Override
        public void run()
        {
            if (null != currentTimeText)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Toggled by each blink tick; read to choose the next visibility.
     */
    private boolean blinkVisible;

    private void setCurrentTime(String time)
    {
        // Finds the view lazily, and startBlinking depends on this lookup having happened.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time)
    {
        // Found lazily, like the current-time text.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);
    }
}
