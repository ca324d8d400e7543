/*
 * Shows one podcast episode with play, pause, seek and download controls. It drives a bound
 * AudioService for playback and a bound AudioCacheService for cached files, saved positions and
 * per-file status. onStart takes the shared playlist, shows the track at trackIndex, binds both
 * services and registers three local broadcast receivers, and onStop saves the cache and undoes
 * all of it. Playback, download and cache events come back as broadcasts, and each receiver acts
 * only when the event's URI or item matches the shown track from getCurrentFile. The status line,
 * seek bar, play/pause buttons and menu items are recomputed from the two services' state and the
 * playlist's current index.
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

public class Podcast15926_Episode extends AndromoActivity
{
    /**
     * Handles AudioCacheService broadcasts registered in onStart. Apart from LOADED, which matches
     * on the cache file name, every branch compares the broadcast URI with getCurrentFile, so
     * events for other episodes leave the screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Either of the two files loaded in audioCacheConnection may report here, and both
                // change which tracks count as cached, so the menu is recomputed.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15926_cache.dat")))
                    updateMenuItems();
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A download starting for the shown track changes which of download and cancel
                // apply, so the menu is refreshed.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateMenuItems();
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // The progress bar is hidden, the menu refreshed and the label set before the
                    // cache record is written. That record is written only when the cache service
                    // and the playlist both exist.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if(fromUri != null && audioCacheService != null && playlist != null)
                    {
                        // -1 stands for "audio service not on this track". The status is then
                        // stored without a playback position.
                        int position = -1;
                        // isCurrentlyPlaying only checks that the service is on this playlist and
                        // index, so the position is stored whenever the service sits on the shown
                        // track, whether playing, paused or stopped.
                        if(isCurrentlyPlaying())
                            position = audioService.getPosition();
                        if(position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // The deleted message stays for 4500 ms. Then the runnable below replaces it
                    // with the live playback state or, failing that, the cache status.
                    setStatusText(context.getString(R.string.status_deleted));
                    if(handler != null)
                        handler.postDelayed(new Runnable() {

                            public final void run()
                            {
                                // Live playback state wins over the stored cache state: Playing
                                // first, then Paused, then whatever the cache reports for the
                                // shown file. With no audio service the cache status is used
                                // directly.
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                        setStatusText(CacheState.PLAYING);
                                    else
                                    if(audioService.isPaused())
                                        setStatusText(CacheState.PAUSED);
                                    else
                                    if(audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                } else
                                if(audioCacheService != null)
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                // Removing the cached copy makes download possible again. In this
                                // branch the menu is refreshed only inside the delayed runnable.
                                updateMenuItems();
                            }

                        }, 4500L);
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast15926_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A cancelled cache job only changes the label and the menu. The download
                    // progress bar is hidden by FileDownloaderReceiver's CANCELLED branch instead.
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A non-empty message is formatted into the error_message string. A missing or
                    // empty one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        setStatusText(CacheState.ERROR);
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if(status != null)
                    {
                        // The extra must hold the name of a CacheState constant, because
                        // Enum.valueOf throws IllegalArgumentException for any other text.
                        setStatusText(CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Handles AudioService broadcasts. These move the buttons, seek bar, blinking and status for
     * the shown track, and follow the service when it changes track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioitem = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // Player type 2 is the value this screen assigns to the service in playTrack and
                // in the connection callback. The event is applied only when it carries that type,
                // the playlist's current index is the shown track, and the broadcast item matches
                // the playlist's current item. Anything else counts as other playback.
                if(playerType == 2 && playlist != null && audioitem != null && playlist.getCurrentIndex() == trackIndex && audioitem.isSameAs(playlist.getCurrentItem()))
                {
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(playbackstate == AudioService.PlaybackState.Playing);
                    if(playbackstate == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        // resolveCacheStatus lets any cache state other than NONE, such as
                        // DOWNLOADING, replace the plain PLAYING label.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                    } else
                    if(playbackstate == AudioService.PlaybackState.Paused)
                    {
                        // stopBlink starts the blink timer, so while paused the current time
                        // flashes. The Playing, Stopped and Preparing cases call startBlink, which
                        // stops it and leaves the time visible.
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    } else
                    if(playbackstate == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped zeroes the displayed position but leaves the cached progress
                        // alone.
                        resetSeekBar();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    } else
                    if(playbackstate == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if(playlist != null)
                        {
                            // The buffering text appears only for a remote item not yet in the
                            // cache. Local, asset or cached items keep their current label.
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            if(shownItem != null && shownItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(shownItem.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                    // The goto-current-track item is rechecked only once a track is really
                    // playing.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else
                {
                    // Another track, playlist or player type is active, so this screen shows no
                    // progress and offers play.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                // isCurrentFile also rejects null and empty names, so a broadcast without FILE is
                // dropped.
                if(isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        // The position goes straight to the seek bar, whose max is set in the same
                        // unit by updateSeekBar or showTrack.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Saving every position update lets restoreSeekPosition and updateSeekBar put
                    // the bar back where playback left off after the screen is reopened.
                    if(audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else
            if(!"com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    // The screen follows the service to its new track only when it shows the
                    // service's playlist and the new index differs from the shown one.
                    int newIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                    if(newIndex != trackIndex && isPlaylistActive())
                        showTrack(newIndex);
                } else
                if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action) && audioService != null)
                    setStatusText(CacheState.ERROR);
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Used for the pause button and, while playing, for the whole buttons area (see
     * updatePlayButtons).
     */
    final class PauseClickListener
        implements android.view.View.OnClickListener
    {

        public final void onClick(View view)
        {
            pausePlayback();
        }

        private PauseClickListener()
        {
        }

    }

    /**
     * Plays the shown track in playMode, which onStart reads from PodcastPreferences, then logs an
     * analytics event.
     */
    final class PlayClickListener
        implements android.view.View.OnClickListener
    {

        public final void onClick(View view)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast15926");
        }

        private PlayClickListener()
        {
        }

    }

    /**
     * Follows byte-level progress of downloads for the shown track. Cache-level results arrive
     * separately through AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);
                    // A total of 0 means the size is unknown. Only the downloaded amount is shown,
                    // and the progress bar is left as it is.
                    if(totalBytes > 0L)
                    {
                        setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int max and progress while the byte counts are longs,
                        // so both are passed through toKilobytes first.
                        int progressKb = TimeFormatter.toKilobytes(progressBytes);
                        int totalKb = TimeFormatter.toKilobytes(totalBytes);
                        if(downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // At or past the total the bar is GONE. Otherwise it is VISIBLE.
                            if(progressKb < totalKb)
                                downloadProgress.setVisibility(View.VISIBLE);
                            else
                                downloadProgress.setVisibility(View.GONE);
                        }
                    } else
                    {
                        setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A running download makes cancel available and download unavailable, so the
                    // menu is recomputed on every progress step.
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheState.CANCELLED);
                    // Unlike the cache service's CANCELLED branch, this one also hides the
                    // progress bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        setStatusText(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }


    /**
     * Sets defaults and builds the click listeners, service connections and runnables once per
     * activity instance. A sourceId or trackIndex of -1 means not yet known, and onCreate or
     * onStart fill them in.
     */
    public Podcast15926_Episode()
    {
        sourceId = -1;
        trackIndex = -1;
        shareEnabled = true;
        // STREAM holds until onStart replaces it with the saved default play mode.
        playMode = PlayerType.STREAM;
        handler = new Handler();
        // Starting tint, replaced by applyToolbarColor once the toolbar colours are known.
        toolbarTint = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Connects to AudioService and reconciles playlists in three cases. If the service has no
        // playlist, it gets this screen's. If it has an equal one, this screen adopts the
        // service's instance. If it has a different one and is idle, that playlist is replaced. A
        // playlist the service is preparing, playing or paused on is left alone.
        audioConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder carries a reference to the service. When that reference yields null,
                // the bound flag stays false and nothing is updated.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                if(audioService == null)
                    return;
                audioServiceBound = true;
                updateSeekBar();
                if(playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is what the STATE_CHANGED branch filters on, so this
                        // screen reacts to the service's state events.
                        audioService.playerType = 2;
                    } else
                    if(playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else
                    if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Menu visibility depends on the service, so the options menu is rebuilt after
                    // connecting.
                    supportInvalidateOptionsMenu();
                    // A shown track that is paused in the service starts the time flashing again
                    // after reconnect, as the Paused broadcast would.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioitem = playlist.getCurrentItem();
                        if(audioitem != null && audioitem.isSameAs(audioService.getCurrentItem()))
                            stopBlink();
                    }
                } else
                {
                    // With no playlist yet, this screen reopens whatever the service has loaded.
                    // That happens only for player type 2 and when the service's playlist names
                    // this activity class, in full or by fragment.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String className = getClass().getName();
                        if(className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Cleared so later calls see no service. onStop clears the same fields when it
                // unbinds.
                audioServiceBound = false;
                audioService = null;
            }

        };
        audioCacheConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // audioCacheBound is set even if the reference is null, and every later use still
                // checks audioCacheService itself.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                audioCacheBound = true;
                if(audioCacheService != null)
                {
                    // The shared cache file is selected first and this podcast's own file is
                    // merged into it. onStart repeats the same pair when the service is already
                    // bound.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast15926_cache.dat");
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if(audioitem != null)
                        {
                            // The cache status could not be read before binding, so it is shown
                            // now.
                            updateCacheStatus(audioitem.uri);
                            boolean onShownTrack;
                            // If the audio service is already on this track, the live position
                            // from updateSeekBar is kept instead of the saved one.
                            if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                                onShownTrack = true;
                            else
                                onShownTrack = false;
                            if(!onShownTrack)
                                restoreSeekPosition(audioitem.uri);
                        }
                        updateMenuItems();
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                audioCacheBound = false;
                audioCacheService = null;
            }

        };
        // Toggles the visibility of the current time text
        blinkTimer = new BlinkTimer(new Runnable() {

            // Each run applies blinkVisible and then flips it, so successive runs alternate the
            // time between visible and invisible.
            public final void run()
            {
                if(currentTimeView != null)
                {
                    TextView textview = currentTimeView;
                    int visibility;
                    // INVISIBLE rather than GONE keeps the time's layout space, so
                    // neighbouring views do not shift while it blinks.
                    if(blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    textview.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Polls the service once per second while it plays and copies the position into the seek
        // bar. It posts itself again only while isPlaying, so a pause or stop ends the loop after
        // one more update, and updateSeekBar starts it again.
        progressUpdater = new Runnable() {

            public final void run()
            {
                if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    boolean samePlaylist;
                    boolean onShownTrack;
                    if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        samePlaylist = true;
                    else
                        samePlaylist = false;
                    // Only the shown track's position is copied. Playback of another track keeps
                    // the loop running without touching the bar.
                    if(samePlaylist && audioService.trackIndex == trackIndex)
                        onShownTrack = true;
                    else
                        onShownTrack = false;
                    if(onShownTrack)
                    {
                        int position = audioService.getPosition();
                        // A position of 0 or less is shown as 0:00.
                        if(position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Finds the seek bar once and caches it. onStop clears the cache so the view is looked up
     * again, and null comes back when the layout has no seek bar.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Example: a cache status of DOWNLOADED is returned as it is. NONE, or no bound cache service,
     * returns the fallback such as PLAYING or STOPPED.
     */
    private CacheState resolveCacheStatus(String file, CacheState fallback)
    {
        CacheState cacheState;
        if(audioCacheService != null)
            cacheState = audioCacheService.getStatus(file);
        else
            cacheState = CacheState.NONE;
        if(cacheState != CacheState.NONE)
            return cacheState;
        else
            return fallback;
    }

    /**
     * 0xffffffff is the int -1, so applyToolbarColor(-1) from onCreate asks for the theme colour.
     * With a toolbar_theme attribute, the text colour of that theme becomes toolbarTint. With an
     * attribute id of 0, toolbarTint keeps its last value. Any other argument becomes the tint
     * directly.
     */
    private void applyToolbarColor(int i)
    {
        if(i == 0xffffffff)
        {
            int j = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(j != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, j));
                toolbarTint = i;
            }
        } else
        {
            toolbarTint = i;
        }
        ImageView playImage;
        ImageView pauseImage;
        TextView currentTimeText;
        TextView statusText;
        TextView totalTimeText;
        TextView trackText;
        // The tint recolours the play and pause icons through SRC_IN, which keeps each icon's
        // shape, and colours the five text views. Missing views are skipped.
        playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(toolbarTint);
        statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
            statusText.setTextColor(toolbarTint);
        totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(toolbarTint);
        trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
            trackText.setTextColor(toolbarTint);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
            dateText.setTextColor(toolbarTint);
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onStop.
     * Binding happens only once, and when the screen is already bound the seek bar is refreshed
     * instead.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        if(!audioServiceBound)
        {
            // Set before bindService so onStart does not bind a second time before
            // onServiceConnected arrives.
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless an item with that id already exists, so
     * overlapping checks in onCreateContextMenu cannot add duplicates.
     */
    private static void addMenuItem(ContextMenu contextmenu, int i, int j)
    {
        if(contextmenu.findItem(i) == null)
            contextmenu.add(0, i, 0, j);
    }

    /**
     * STOPPED and READY clear the line, and every other state shows its label.
     */
    private void setStatusText(CacheState cachestate)
    {
        if(statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null)
            if(cachestate == CacheState.STOPPED || cachestate == CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(cachestate.getLabel(this));
    }

    private void setStatusText(String s)
    {
        if(statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null)
            statusView.setText(s);
    }

    /**
     * Chooses how to play the shown track. Local or asset items and cached remote items start at
     * once, and remote items in STREAM mode are streamed. Other remote items go to downloadFile.
     * Before any of this, the seek bar's position is saved as the item's progress so playback or a
     * later visit resumes there. Live streams and items neither local, asset nor remote are
     * ignored.
     */
    private void playTrack(PlayerType playmode)
    {
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service is pointed at this playlist before the PLAY intent, whose TRACK_INDEX is an
        // index into it.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if(audioitem == null)
            return;
        if(audioitem.isLocal() || audioitem.isAsset())
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // SEEK_TO carries the seek bar position, for example 0 for a fresh track or the
            // restored progress for a partly played one.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null)
                audioCacheService.setProgress(audioitem.uri, seekPosition);
            setStatusText(CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }
        if(audioitem.isLiveStream() || !audioitem.isRemote())
            return;
        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioCacheService.isCached(audioitem.uri))
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioitem.uri, seekPosition);
            CacheState cachestate;
            // The label is STREAMING only when the service is already streaming this same file,
            // and PLAYING otherwise.
            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                cachestate = CacheState.STREAMING;
            else
                cachestate = CacheState.PLAYING;
            setStatusText(cachestate);
            startAndBindService(intent);
            return;
        }
        // The item is remote, uncached and in STREAM mode, so it plays straight from its URI.
        if(playmode == PlayerType.STREAM)
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioitem.uri, seekPosition);
            CacheState cachestate;
            // This is the inverse of the cached case: PLAYING only if the service is already
            // playing this file locally, and STREAMING otherwise.
            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                cachestate = CacheState.PLAYING;
            else
                cachestate = CacheState.STREAMING;
            setStatusText(cachestate);
            startAndBindService(intent);
            return;
        }
        // Past this point the item is downloaded. A file already queued, downloading, downloaded
        // or playing is not requested again.
        if(!canDownload(audioitem.uri))
            return;
        String uri = audioitem.uri;
        if(uri == null || uri.length() <= 0)
            return;
        // Without external storage the user sees a toast and nothing is requested.
        if(!StorageUtils.isStorageAvailable())
        {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        audioCacheService.setProgress(audioitem.uri, getSeekPosition());
        // A false return means the download did not start, and the user is told by a toast.
        if(!audioCacheService.downloadFile(uri, true))
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows pause while playing and play otherwise. It also points the buttons area's click at the
     * matching action, so a tap anywhere there toggles.
     */
    private void updatePlayButtons(boolean playing)
    {
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * Any other state, including NONE, allows a download.
     */
    private boolean canDownload(String s)
    {
        if(audioCacheService == null)
            return false;
        CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate != CacheState.QUEUED && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING;
    }

    /**
     * Fills the screen for track index. trackIndex changes only when the playlist has an item at index, so
     * an invalid index leaves the current track in place.
     */
    private void showTrack(int index)
    {
        if(playlist == null)
            return;
        AudioItem audioitem = playlist.getItem(index);
        if(audioitem == null)
            return;
        // trackIndex is set before the views are filled, because getCurrentFile and the helpers
        // called below read it.
        trackIndex = index;
        String title = audioitem.title;
        String description = audioitem.description;
        String dateLabel = "";
        // A parsable date becomes a relative span at minute resolution with abbreviated units and
        // months. An unparsable one is shown as the raw string.
        if(audioitem.date != null && audioitem.date.length() > 0)
        {
            Date date = DateParser.parse(audioitem.date);
            Date now = new Date();
            if(date != null)
                dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateLabel = audioitem.date;
        }
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null)
            titleView.setText(title);
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null)
        {
            // Example: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y string.
            String trackNumber = getString(R.string.x_of_y, new Object[] {
                Integer.valueOf(1 + trackIndex), Integer.valueOf(playlist.size())
            });
            if(trackView != null)
            {
                trackView.setText(trackNumber);
                trackView.setVisibility(View.VISIBLE);
            }
        } else
        if(trackView != null)
            trackView.setVisibility(View.GONE);
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if(dateLabel != null && dateLabel.length() > 0)
        {
            if(dateView != null)
            {
                dateView.setText(dateLabel);
                dateView.setVisibility(View.VISIBLE);
            }
        } else
        if(dateView != null)
            dateView.setVisibility(View.GONE);
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if(descriptionView != null)
        {
            // A null description falls back to no_description, while an empty one is shown as it
            // is.
            if(description == null)
                description = getString(R.string.no_description);
            descriptionView.setText(description);
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        boolean hasArtist = artist.length() > 0;
        if(hasArtist)
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if(artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if(artistView != null)
            {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if(artistLine != null)
                artistLine.setVisibility(View.GONE);
            if(artistView != null)
                artistView.setVisibility(View.GONE);
        }
        // The progress bar stays only if this track is downloading, so switching tracks does not
        // leave another download's bar on screen.
        updateCacheStatus(audioitem.uri);
        if(getCacheStatus(audioitem.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();
        // The item duration is formatted as seconds and scaled by 1000 for the seek bar, matching
        // positions formatted with formatMillis. For example, 90 gives a max of 90000. A duration
        // of 0 leaves the previous max and total time.
        if(audioitem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(audioitem.duration));
            if(getSeekBar() != null)
                seekBar.setMax(1000 * audioitem.duration);
        }
        // The saved position, goto item and menu are applied before syncPlaybackState, so the live
        // playback state overrides the saved position and status last.
        restoreSeekPosition(audioitem.uri);
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        // The category names the podcast through sourceId, as "Podcast (" plus the activity name
        // plus ")", and the label is the track title.
        String analyticsCategory = (new StringBuilder("Podcast (")).append(AppUtils.getActivityName(this, sourceId)).append(")").toString();
        Analytics.logEvent(analyticsCategory, "Show Track", title);
    }

    /**
     * True when the service is bound and holds a playlist equal to this screen's, whatever track
     * it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String s)
    {
        if(audioCacheService == null)
            return false;
        CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the shown one without consulting the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String s)
    {
        if(audioCacheService == null)
            return false;
        CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate == CacheState.QUEUED || cachestate == CacheState.DOWNLOADING;
    }

    /**
     * True when the service is on this playlist at the shown index, whether playing, paused or
     * stopped.
     */
    private boolean isCurrentlyPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String s)
    {
        return s != null && s.length() > 0 && s.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String s)
    {
        if(audioCacheService != null)
            return audioCacheService.getStatus(s);
        else
            return CacheState.NONE;
    }

    /**
     * Pauses only when the service is on the shown track. The PAUSED status is written to the
     * cache before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if(audioService == null || playlist == null)
            return;
        boolean onShownTrack;
        if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            onShownTrack = true;
        else
            onShownTrack = false;
        if(!onShownTrack)
            return;
        if(audioCacheService != null)
            audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * The seek bar position is the resume point that playTrack passes on. With no seek bar it is
     * 0.
     */
    private int getSeekPosition()
    {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Returns the shown item's URI, or an empty string that matches no broadcast because callers
     * require a non-empty URI.
     */
    private String getCurrentFile()
    {
        if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem != null)
                return audioitem.uri;
        }
        return "";
    }

    /**
     * Without a cache service nothing happens and the current status text stays.
     */
    private void updateCacheStatus(String s)
    {
        if(audioCacheService != null)
        {
            CacheState cachestate = audioCacheService.getStatus(s);
            setStatusText(cachestate);
        }
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A saved progress of 0 or less leaves the seek bar as it is.
     */
    private void restoreSeekPosition(String s)
    {
        if(audioCacheService != null)
        {
            int i = audioCacheService.getProgress(s);
            if(i > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.formatMillis(i));
            }
        }
    }

    /**
     * Visible when the service plays this playlist but the current index differs from the shown
     * track, offering a jump back. The menu is rebuilt only when the visibility changes.
     */
    private void updateGotoItem()
    {
        if(gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean visible;
            if(audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
                visible = true;
            else
                visible = false;
            if(wasVisible != visible)
            {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Recomputes visibility of the download, cancel and delete items, and rebuilds the options
     * menu only if one of them changed. Without a cache service or a playlist, all three are
     * hidden.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if(audioCacheService == null || playlist == null)
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else
        {
            String file = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean remoteNotCached;
            // True for a remote item that is not yet cached, the only case where download
            // or cancel can appear.
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(file))
                remoteNotCached = true;
            else
                remoteNotCached = false;
            if(downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible;
                // Download: a remote, uncached file in a state that canDownload allows.
                if(remoteNotCached && canDownload(file))
                    visible = true;
                else
                    visible = false;
                if(wasVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible;
                // Cancel: a remote, uncached file whose cache status is DOWNLOADING.
                if(remoteNotCached && isDownloading(file))
                    visible = true;
                else
                    visible = false;
                if(wasVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if(deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible;
                // Delete: a remote item whose file is in the cache. Local and asset items do not
                // offer it.
                if(audioitem != null && audioitem.isRemote())
                {
                    visible = audioCacheService.isCached(getCurrentFile());
                } else
                {
                    visible = false;
                }
                if(wasVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }
        if(changed)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Applies the service's playback state to buttons, seek bar, blinking and status as the
     * STATE_CHANGED broadcast does, but without checking which track the service is on.
     */
    private void syncPlaybackState()
    {
        if(audioService == null)
            return;
        updatePlayButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackstate = audioService.getPlaybackState();
        if(playbackstate == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
            return;
        }
        if(playbackstate == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            setStatusText(CacheState.PAUSED);
            return;
        }
        if(playbackstate == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
            return;
        }
        // Preparing shows the buffering text only for a remote item not yet in the cache, as in
        // the broadcast case.
        if(playbackstate == AudioService.PlaybackState.Preparing)
        {
            startBlink();
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if(audioitem != null && audioitem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioitem.uri)))
                    setStatusText(getString(R.string.buffering));
            }
        }
    }

    /**
     * Zeroes the bar and the time text without touching the cached progress.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on every call. It fills the bar from the live service when the
     * service is prepared on the shown track, or from the cached progress otherwise. Without a
     * service it returns early, leaving the listener and buttons unchanged.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
            return;
        boolean onShownTrack;
        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            onShownTrack = true;
        else
            onShownTrack = false;
        if(audioService.isPrepared() && onShownTrack)
        {
            // Live values: the max comes from the service duration and the progress from its
            // position, with 0:00 for a position of 0 or less.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if(position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            String totalTime;
            if(duration > 0)
                totalTime = TimeFormatter.formatMillis(duration);
            else
                totalTime = "0:00";
            setTotalTimeText(totalTime);
            // Starts the once-per-second progressUpdater loop while the service plays.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
            // Off this track, the saved cache progress is shown. With no cache service or item,
            // the bar is zeroed and the time text is left as it is.
            AudioItem audioitem = null;
            if(playlist != null)
                audioitem = playlist.getItem(trackIndex);
            if(audioCacheService != null && audioitem != null)
            {
                int savedPosition = audioCacheService.getProgress(audioitem.uri);
                if(savedPosition > 0)
                {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else
            {
                seekBar.setProgress(0);
            }
        }
        // Only user drags act. A drag seeks the service only when it is on the shown track, but it
        // always updates the time text and the saved progress, so dragging on an idle track sets
        // where playTrack will start.
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                if(fromUser && audioService != null)
                {
                    boolean samePlaylist;
                    if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        samePlaylist = true;
                    else
                        samePlaylist = false;
                    if(samePlaylist && audioService.trackIndex == trackIndex)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if(audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }

            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }

        });
        // Pause is shown only when the service is playing this very track.
        updatePlayButtons(audioService.isPlaying() && onShownTrack);
    }

    /**
     * Starts blinkTimer, whose runnable alternates the current time's visibility.
     */
    private void stopBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops blinkTimer and forces the time visible so it cannot stay hidden mid-blink. Nothing
     * happens until currentTimeView has been found.
     */
    private void startBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast15926_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Reachability of the parent is checked with the shared static ParentChecker and the value
     * "material".
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Finishes the activity before the default back handling runs.
     */
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles context menu ids 11 to 19 added in onCreateContextMenu. Cases that return true skip
     * logging, while cases 11, 14 and 15 break out of the switch and log a play event.
     */
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        switch(menuitem.getItemId())
        {
        default:
            return super.onContextItemSelected(menuitem);

        case 11:
        {
            if(playlist == null)
                return true;
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem == null)
                return true;
            // A fresh request code for each call keeps this PendingIntent from being matched with
            // an earlier one made for another track.
            int requestCode = RequestCodes.next();
            PendingIntent pendingintent = Podcast15926.createPlayPendingIntent(this, playlist, trackIndex, audioitem.title, requestCode);
            // With the cache service bound, the download is requested directly. Otherwise a
            // DOWNLOAD intent carrying AUTOPLAY and the pending play intent starts the service to
            // do it.
            if(audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false, true, pendingintent);
            } else
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingintent);
                startService(intent);
            }
            break;
        }

        // Id 12 downloads without autoplay, through the bound service or a DOWNLOAD intent.
        case 12:
            if(audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false);
            } else
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        // Id 13 cancels only when the cache service is bound.
        case 13:
            if(audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFile());
            return true;

        // Id 14 forces streaming whatever the preferred play mode is, while id 15 uses that mode.
        case 14:
            playTrack(PlayerType.STREAM);
            break;

        case 15:
            playTrack(playMode);
            break;

        case 16:
            if(isCurrentlyPlaying())
                pausePlayback();
            return true;

        case 17:
            if(isPlaylistActive())
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Rewind acts only while the service holds this playlist. The service and the saved
        // progress of the playlist's current item go to 0, and the bar is zeroed only if the
        // service is on the shown track.
        case 18:
            if(isPlaylistActive())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null)
                        audioCacheService.setProgress(currentItem.uri, 0);
                }
                if(getSeekBar() != null && isCurrentlyPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // Delete goes through the bound cache service, or through a DELETE intent when the service
        // is not bound.
        case 19:
            if(audioCacheService != null)
            {
                audioCacheService.deleteCachedFile(getCurrentFile());
            } else
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15926");
        return true;
    }

    /**
     * Inflates the episode controls, wires the play and pause buttons and their context menus,
     * resolves sourceId and, where a playlist is already set, shows a track. onStart also shows
     * the track after fetching the shared playlist.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15926_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            viewstub.setInflatedId(View.NO_ID);
            View controls = viewstub.inflate();
            if(controls == null)
                viewstub.setVisibility(View.GONE);
        }
        // Long presses on the play button, the pause button and the buttons area open the menu
        // built in onCreateContextMenu.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);
        // The activity index of the podcast screen, used for the analytics category in showTrack.
        if(sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast15926");
        if(bundle != null)
        {
            // Restores the index saved by onSaveInstanceState. Bundle.getInt returns 0 when the
            // key is absent.
            trackIndex = bundle.getInt("Track");
            if(playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // With no restored track, the index comes from the launching intent and the playlist from
        // the shared manager.
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15926_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 equals 0xffffffff, so the tint comes from the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from current state, using the ids handled in
     * onContextItemSelected. Nothing beyond the header is added until the cache service is bound
     * and a playlist exists.
     */
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if(contextmenu == null)
            return;
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean remoteNotCached;
            // True for a remote file that is not cached. That case offers download and
            // stream items, while the other case offers plain play controls.
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(getCurrentFile()))
                remoteNotCached = true;
            else
                remoteNotCached = false;
            if(!remoteNotCached)
            {
                // With no service bound isCurrentlyPlaying is false, so this branch adds play and
                // never reaches isPlaying.
                if(audioService == null)
                {
                    if(!isCurrentlyPlaying() || !audioService.isPlaying())
                        addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                } else
                {
                    if(!isCurrentlyPlaying() || !audioService.isPlaying())
                        addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                    // Pause appears only while the shown track plays, and stop while it plays or
                    // is paused.
                    if(isCurrentlyPlaying() && audioService.isPlaying())
                        addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                    if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
                }
            } else
            {
                // The download items need downloads enabled and a state canDownload permits.
                // Cancel covers queued as well as running downloads.
                if(downloadsEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                String file = getCurrentFile();
                boolean canStream;
                if(audioCacheService != null)
                {
                    CacheState cachestate = audioCacheService.getStatus(file);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if(cachestate != CacheState.STREAMING && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING && cachestate != CacheState.PAUSED)
                        canStream = true;
                    else
                        canStream = false;
                } else
                {
                    canStream = false;
                }
                if(canStream)
                    addMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
                if(isCurrentlyPlaying() && audioService.isPlaying())
                    addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind appears only once the bar has moved past 0.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
            // Delete appears for any cached file, whichever branch ran above.
            if(audioCacheService.isCached(getCurrentFile()))
                addMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
     * updateGotoItem can toggle them later. Share is forced onto the toolbar with its icon, or
     * removed when sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * For a reused instance, the new intent replaces the one returned by getIntent, and the shared
     * playlist replaces the current one if present. A given TRACK_INDEX is shown, while -1 keeps
     * the current track.
     */
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast15926_PlaylistManager.getSharedPlaylist();
            if(sharedPlaylist != null)
                playlist = sharedPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1)
                showTrack(index);
        }
    }

    /**
     * Handles the options menu. Download, cancel, delete, rewind and stop mirror the matching
     * context menu actions.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch(menuitem.getItemId())
        {
        default:
            return super.onOptionsItemSelected(menuitem);

        case R.id.cancel_download:
            if(audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFile());
            return true;

        case R.id.delete:
            if(audioCacheService != null)
                audioCacheService.deleteCachedFile(getCurrentFile());
            else
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;

        case R.id.download:
            if(audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false);
            } else
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        // Jumps to the playlist's current index. An index of -1 means nothing is current, and the
        // user is told by a toast.
        case R.id.goto_current_track:
            if(playlist != null)
            {
                int currentIndex = playlist.getCurrentIndex();
                if(currentIndex != -1)
                    showTrack(currentIndex);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.preferences:
        {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }

        // Same as context menu id 18: the service and the current item's saved progress go to 0,
        // and the bar only if the service is on the shown track.
        case R.id.rewind:
            if(isPlaylistActive())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null)
                        audioCacheService.setProgress(currentItem.uri, 0);
                }
                if(getSeekBar() != null && isCurrentlyPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // Builds "title (artist, album, date) uri", leaving out missing parts. For example, title
        // T with album B and a parsable date gives "T (B, <date>) uri", and with no artist, album
        // or date it gives "T uri". Without a playlist the activity title is shared, and with a
        // playlist but no item at trackIndex the text is empty.
        case R.id.share:
        {
            String trackText = "";
            String shareText = getTitle().toString();
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if(audioitem != null)
                {
                    trackText = audioitem.title;
                    String artist = audioitem.artist;
                    String album = audioitem.album;
                    String dateText = audioitem.date;
                    boolean hasArtist;
                    boolean hasAlbum;
                    boolean hasDate;
                    if(artist != null && artist.length() > 0)
                        hasArtist = true;
                    else
                        hasArtist = false;
                    if(album != null && album.length() > 0)
                        hasAlbum = true;
                    else
                        hasAlbum = false;
                    if(dateText != null && dateText.length() > 0)
                        hasDate = true;
                    else
                        hasDate = false;
                    if(hasArtist || hasAlbum || hasDate)
                    {
                        trackText = (new StringBuilder(String.valueOf(trackText))).append(" (").toString();
                        if(hasArtist)
                        {
                            trackText = (new StringBuilder(String.valueOf(trackText))).append(artist).toString();
                            if(hasAlbum)
                                trackText = (new StringBuilder(String.valueOf(trackText))).append(", ").append(album).toString();
                            if(hasDate)
                            {
                                // An unparsable date is skipped but the parentheses stay. With
                                // only an unparsable date, the result is "T () uri".
                                Date date = DateParser.parse(dateText);
                                if(date != null)
                                    trackText = (new StringBuilder(String.valueOf(trackText))).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                            }
                        } else
                        if(hasAlbum)
                        {
                            trackText = (new StringBuilder(String.valueOf(trackText))).append(album).toString();
                            if(hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if(date != null)
                                    trackText = (new StringBuilder(String.valueOf(trackText))).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                            }
                        } else
                        if(hasDate)
                        {
                            Date date = DateParser.parse(dateText);
                            if(date != null)
                                trackText = (new StringBuilder(String.valueOf(trackText))).append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                        }
                        trackText = (new StringBuilder(String.valueOf(trackText))).append(")").toString();
                    }
                    trackText = (new StringBuilder(String.valueOf(trackText))).append(" ").toString();
                    trackText = (new StringBuilder(String.valueOf(trackText))).append(audioitem.uri).toString();
                }
                shareText = trackText;
            }
            // The text is sent as plain text wrapped in the listening_to string, and startActivity
            // is called with the SEND intent directly.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                shareText
            }));
            startActivity(intent);
            return true;
        }

        // Stop is sent only while the service holds this playlist.
        case R.id.stop:
            if(isPlaylistActive())
            {
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Sets visibility directly each time the menu is prepared. Goto shows when the service holds
     * an equal playlist whose current index is set and differs from the shown track. Download,
     * cancel and delete follow the remote and cached rules of updateMenuItems but also need
     * downloadsEnabled, and cancel here covers queued downloads too.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoCurrentTrackItem != null)
            if(playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        if(downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String file = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean remoteNotCached;
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(file))
                remoteNotCached = true;
            else
                remoteNotCached = false;
            if(downloadItem != null)
                downloadItem.setVisible(remoteNotCached && canDownload(file));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(file));
            if(deleteItem != null)
            {
                boolean cached;
                if(audioitem != null && audioitem.isRemote() && audioCacheService.isCached(getCurrentFile()))
                    cached = true;
                else
                    cached = false;
                deleteItem.setVisible(cached);
            }
        } else
        {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the shown index under "Track", which onCreate reads back.
     */
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Restores the playlist and track, reads the play mode, binds both services once, registers
     * the three receivers and refreshes the seek bar. The requested flags and the null receiver
     * fields keep any of this from happening twice before onStop.
     */
    public void onStart()
    {
        super.onStart();
        if(playlist == null)
        {
            playlist = Podcast15926_PlaylistManager.getSharedPlaylist();
        }
        if(playlist != null)
        {
            int index;
            // A known trackIndex is shown again, which refreshes status and controls after
            // returning to the screen. Otherwise the intent's TRACK_INDEX is used.
            if(trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            } else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1)
                        showTrack(index);
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with a START action. It is started through
        // startAndBindService when something plays.
        if(!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_AUTO_CREATE and BIND_IMPORTANT.
        // When it is already bound, its cache files are selected and merged again as in
        // audioCacheConnection.
        if(!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        if(audioCacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15926_cache.dat");
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent through it inside
        // this app's process arrive.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(fileDownloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentfilter);
        }
        if(audioCacheReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentfilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentfilter);
        }
        // Binding is asynchronous, so the connection callbacks refresh the screen again once the
        // services arrive.
        updateSeekBar();
    }

    /**
     * Asks for the cache to be saved while the service reference is still set, then unbinds both
     * services. It clears the requested flags so onStart binds again, unregisters the receivers,
     * and drops the cached status and seek bar views so they are looked up again.
     */
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if(audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusView = null;
        seekBar = null;
    }

    /**
     * A first colour other than -1 paints the controls and header backgrounds. The second colour
     * becomes the tint through applyToolbarColor, where -1 again means the theme's text colour.
     */
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != 0xffffffff)
        {
            toolbarColor = i;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(j);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shared by all instances. It gates the download items in the context and options menus.
     */
    private static boolean downloadsEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    /**
     * audioServiceBound is true from onServiceConnected until onStop or a disconnect.
     * audioBindRequested is true from bindService until onStop.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * -1 until onCreate looks it up.
     */
    int sourceId;
    private int toolbarColor;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, -1 when none is shown.
     */
    private int trackIndex;
    private boolean shareEnabled;
    private PlayerType playMode;
    private LocalBroadcastManager broadcastManager;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Next visibility for the blink runnable: true means the next run shows the time.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Runs the delayed status restore after a deleted-file broadcast.
     */
    private final Handler handler;
    private int toolbarTint;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection audioCacheConnection;
    private Runnable progressUpdater;
}
