package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
 * Detail screen for one episode of the shared podcast playlist. It drives AudioService with player
 * type 2 and AudioCacheService for downloads, and it follows both through local broadcasts that
 * are registered in onStart and unregistered in onStop.
 */
public class Podcast15926_Episode extends AndromoActivity
{
    /**
     * Handles AudioCache broadcasts. Each branch first checks that the broadcast's file matches
     * the track on screen, because the service reports on every file it handles.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(s))
            {
                String s1 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // These two names must match the files selected and merged in audioCacheConnection
                // and in onStart. A load of any other cache file is ignored.
                if(s1 != null && (s1.equals("audio_cache.dat") || s1.equals("Podcast15926_cache.dat")))
                    updateMenuItems();
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(s))
            {
                String s2 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // getCurrentFile returns "" when no track is shown, and the length check rejects
                // an empty extra, so nothing matches before a track is displayed.
                if(s2 != null && s2.length() > 0 && s2.equals(getCurrentFile()))
                    updateMenuItems();
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
            {
                String s3 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s3 != null && s3.length() > 0 && s3.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if(s3 != null && audioCacheService != null && playlist != null)
                    {
                        // -1 stands for "audio service not on this track". The status is then
                        // stored without a playback position.
                        int i = -1;
                        if(isCurrentlyPlaying())
                            i = audioService.getPosition();
                        if(i != -1)
                            audioCacheService.setProgressAndStatus(s3, i, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(s3, CacheState.DOWNLOADED);
                    }
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(s))
            {
                String s4 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s4 != null && s4.length() > 0 && s4.equals(getCurrentFile()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    // handler is final and created in the constructor, so this check only guards
                    // the posting. The runnable runs on the thread that built the activity.
                    if(handler != null)
                        handler.postDelayed(new Runnable() {

                            // After the "deleted" message has shown for 4500 ms, the status
                            // reverts to the live playback state. If the service is neither
                            // playing nor paused, or is not bound, it falls back to the cache
                            // state.
                            public final void run()
                            {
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
                                updateMenuItems();
                            }

                        }, 4500L);
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(Podcast15926_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(s))
            {
                String s5 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s5 != null && s5.length() > 0 && s5.equals(getCurrentFile()))
                {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(s))
            {
                String s6 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s6 != null && s6.length() > 0 && s6.equals(getCurrentFile()))
                {
                    String s7 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(s7 != null && s7.length() > 0)
                        setStatusText(context.getString(R.string.error_message, new Object[] {
                            s7
                        }));
                    else
                        setStatusText(CacheState.ERROR);
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(s))
            {
                String s8 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(s8 != null && s8.length() > 0 && s8.equals(getCurrentFile()))
                {
                    String s9 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    // STATUS must be the name of a CacheState constant, because valueOf throws on
                    // any other string. A missing extra is skipped.
                    if(s9 != null)
                    {
                        CacheState cachestate = CacheState.valueOf(s9);
                        setStatusText(cachestate);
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
     * Handles AudioService broadcasts. State changes are applied only when they concern this
     * screen's player type and the track on display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                // 2 is the player type this activity registers with the service. The default of 0
                // makes broadcasts without the extra fall into the reset branch.
                int i = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioitem = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // The broadcast item, the playlist's current index and the shown track must all
                // agree. Otherwise the controls drop to the idle look in the else branch.
                if(i == 2 && playlist != null && audioitem != null && playlist.getCurrentIndex() == trackIndex && audioitem.isSameAs(playlist.getCurrentItem()))
                {
                    // STATE must name an AudioService.PlaybackState constant. valueOf throws on
                    // null or an unknown name.
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(s1);
                    updatePlayButtons(playbackstate == AudioService.PlaybackState.Playing);
                    if(playbackstate == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        String s3 = getCurrentFile();
                        CacheState cachestate1 = CacheState.PLAYING;
                        // A non-NONE cache state, such as DOWNLOADED, takes precedence over the
                        // plain PLAYING label.
                        CacheState cachestate2 = resolveCacheStatus(s3, cachestate1);
                        setStatusText(cachestate2);
                    } else
                    if(playbackstate == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        CacheState cachestate = CacheState.PAUSED;
                        setStatusText(cachestate);
                    } else
                    if(playbackstate == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();
                        String s2 = getCurrentFile();
                        CacheState cachestate3 = CacheState.STOPPED;
                        CacheState cachestate4 = resolveCacheStatus(s2, cachestate3);
                        setStatusText(cachestate4);
                    } else
                    if(playbackstate == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if(playlist != null)
                        {
                            AudioItem audioitem1 = playlist.getItem(trackIndex);
                            // "Buffering" is shown only for a remote item that is not yet cached,
                            // since a cached or local file needs no network.
                            if(audioitem1 != null && audioitem1.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioitem1.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                    if(AudioService.PlaybackState.valueOf(s1) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else
                {
                    // The service is busy with another player or another track, so this screen
                    // shows a stopped, rewound control set.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(s))
            {
                String s4 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(isCurrentFile(s4))
                {
                    // The position is also written to the cache service so that a later visit
                    // resumes from it.
                    int j = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(j);
                        setCurrentTimeText(TimeFormatter.formatMillis(j));
                    }
                    if(audioCacheService != null)
                        audioCacheService.setProgress(s4, j);
                }
            } else
            if(!"com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(s))
                {
                    int k = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                    // The screen follows the service to a new track only when it differs from the
                    // one shown, which avoids redrawing the same episode.
                    if(k != trackIndex && isPlaylistActive())
                        showTrack(k);
                } else
                if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(s) && audioService != null)
                    setStatusText(CacheState.ERROR);
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Click handler used while playing: a tap pauses the shown track.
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
     * Click handler used while idle: a tap starts the shown track in the preferred play mode.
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
     * Handles FileDownloader progress, cancel and error broadcasts for the file on screen. It also
     * updates the inline download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(s))
            {
                String s1 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s1 != null && s1.length() > 0 && s1.equals(getCurrentFile()))
                {
                    long l = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long l1 = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);
                    // A total of 0 means the size is unknown. Only the received byte count is
                    // shown, and the progress bar is left as it was.
                    if(l1 > 0L)
                    {
                        String s2 = TimeFormatter.formatByteProgress(context, l, l1, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(s2);
                        // ProgressBar takes int values. Both counts pass through the same
                        // toKilobytes scaling, so their ratio is kept.
                        int i = TimeFormatter.toKilobytes(l);
                        int j = TimeFormatter.toKilobytes(l1);
                        if(downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(j);
                            downloadProgress.setProgress(i);
                            // At or past the total the bar is GONE (8). Otherwise it is VISIBLE
                            // (0).
                            if(i < j)
                                downloadProgress.setVisibility(0);
                            else
                                downloadProgress.setVisibility(8);
                        }
                    } else
                    {
                        String s3 = TimeFormatter.formatByteProgress(context, l, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(s3);
                    }
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(s))
            {
                String s4 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s4 != null && s4.length() > 0 && s4.equals(getCurrentFile()))
                {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else
            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(s))
            {
                String s5 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(s5 != null && s5.length() > 0 && s5.equals(getCurrentFile()))
                {
                    String s6 = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(s6 != null && s6.length() > 0)
                        setStatusText(context.getString(R.string.error_message, new Object[] {
                            s6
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


    public Podcast15926_Episode()
    {
        // -1 means "not resolved yet". onCreate looks the source id up by class name.
        sourceId = -1;
        // -1 means no track is shown. Every lookup through getItem(trackIndex) is guarded against
        // the null that results.
        trackIndex = -1;
        shareEnabled = true;
        playMode = PlayerType.STREAM;
        handler = new Handler();
        toolbarTint = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Binding to AudioService decides which playlist wins. An empty service takes ours. The
        // same playlist makes us adopt the service's instance so index and state are shared. A
        // different playlist replaces the service's only when nothing is preparing, playing or
        // paused.
        audioConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                // Nothing is set up when the binder yields no service.
                if(audioService == null)
                    return;
                audioServiceBound = true;
                updateSeekBar();
                if(playlist != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 == null || playlist1.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else
                    if(playlist.isSamePlaylist(playlist1))
                        playlist = playlist1;
                    else
                    if(playlist1.playbackState != AudioService.PlaybackState.Preparing && playlist1.playbackState != AudioService.PlaybackState.Playing && playlist1.playbackState != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the shown item, the time display is set to its
                    // paused look.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioitem = playlist.getCurrentItem();
                        if(audioitem != null && audioitem.isSameAs(audioService.getCurrentItem()))
                            stopBlink();
                    }
                } else
                {
                    // Without a playlist of our own, the service's playlist is adopted only if it
                    // came from player type 2 and from this activity class.
                    Playlist playlist2 = audioService.getPlaylist();
                    if(playlist2 != null && playlist2.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String s = getClass().getName();
                        if(s.equals(playlist2.className) || s.contains(playlist2.classNameFragment))
                        {
                            playlist = playlist2;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                audioServiceBound = false;
                audioService = null;
            }

        };
        audioCacheConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The cache service holds per-file status and saved positions that the status
                // text, menus and seek bar read.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                audioCacheBound = true;
                if(audioCacheService != null)
                {
                    // The shared cache file is selected first, then this podcast's own file is
                    // merged into it. The receiver's LOADED check expects exactly these two names.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast15926_cache.dat");
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if(audioitem != null)
                        {
                            updateCacheStatus(audioitem.uri);
                            boolean flag;
                            if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                                flag = true;
                            else
                                flag = false;
                            // When the service is already on this track, updateSeekBar shows the
                            // live position. The stored position would be stale, so it is not
                            // restored.
                            if(!flag)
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

            public final void run()
            {
                if(currentTimeView != null)
                {
                    TextView textview = currentTimeView;
                    int i;
                    // INVISIBLE (4) rather than GONE keeps the time's layout space, so
                    // neighbouring views do not shift while it blinks.
                    if(blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        progressUpdater = new Runnable() {

            // Refreshes the seek bar once a second while the service plays the shown track. While
            // paused it updates once and does not reschedule itself.
            public final void run()
            {
                if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    boolean flag;
                    boolean flag1;
                    if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        flag = true;
                    else
                        flag = false;
                    if(flag && audioService.trackIndex == trackIndex)
                        flag1 = true;
                    else
                        flag1 = false;
                    if(flag1)
                    {
                        int i = audioService.getPosition();
                        // A position of 0 or less shows "0:00".
                        if(i > 0)
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.formatMillis(i));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Rescheduling only while playing ends the loop by itself on pause or stop.
                    // updateSeekBar starts it again.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Lazy lookup, because onStop clears seekBar and the view has to be found again afterwards.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache state for the file unless it is NONE. Only in that case is the given
     * playback state used.
     */
    private CacheState resolveCacheStatus(String s, CacheState cachestate)
    {
        CacheState cachestate1;
        if(audioCacheService != null)
            cachestate1 = audioCacheService.getStatus(s);
        else
            cachestate1 = CacheState.NONE;
        if(cachestate1 != CacheState.NONE)
            return cachestate1;
        else
            return cachestate;
    }

    private void applyToolbarColor(int i)
    {
        // 0xffffffff is -1 as an int and means "no colour given". The tint then comes from the
        // theme attribute, and if that attribute does not resolve the previous tint stays.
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
        ImageView imageview1;
        ImageView imageview2;
        TextView textview1;
        TextView textview2;
        TextView textview3;
        TextView textview4;
        imageview1 = (ImageView)findViewById(R.id.play);
        if(imageview1 != null)
            imageview1.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        imageview2 = (ImageView)findViewById(R.id.pause);
        if(imageview2 != null)
            imageview2.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(toolbarTint);
        textview2 = (TextView)findViewById(R.id.status_text);
        if(textview2 != null)
            textview2.setTextColor(toolbarTint);
        textview3 = (TextView)findViewById(R.id.time_total);
        if(textview3 != null)
            textview3.setTextColor(toolbarTint);
        textview4 = (TextView)findViewById(R.id.track_text);
        if(textview4 != null)
            textview4.setTextColor(toolbarTint);
        TextView textview = (TextView)findViewById(R.id.date_text);
        if(textview != null)
            textview.setTextColor(toolbarTint);
    }

    /**
     * startService comes before bindService so the service keeps running after onStop unbinds.
     * audioBindRequested stops onStart from binding again while a bind is pending.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        if(!audioServiceBound)
        {
            audioBindRequested = true;
            // Flag 1 is Context.BIND_AUTO_CREATE.
            bindService(intent, audioConnection, 1);
        } else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if the id is not already present, so repeated menu creation does not
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu contextmenu, int i, int j)
    {
        if(contextmenu.findItem(i) == null)
            contextmenu.add(0, i, 0, j);
    }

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
     * Order of choice: local or playable items play at once. Remote items play from the cache if
     * cached, stream in STREAM mode, and are downloaded otherwise. Streamed or non-remote items
     * that are not playable do nothing.
     */
    private void playTrack(PlayerType playmode)
    {
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service gets this playlist and player type 2 before any PLAY intent, so TRACK_INDEX
        // refers to this playlist.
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
            Intent intent5 = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent5.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent5.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            // SEEK_TO is the seek bar's progress, which holds either the restored position or
            // where the user dragged.
            int k = getSeekPosition();
            intent5.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", k);
            // The start position is saved to the cache so the stored resume point matches what is
            // played.
            if(audioCacheService != null)
                audioCacheService.setProgress(audioitem.uri, k);
            setStatusText(CacheState.PLAYING);
            startAndBindService(intent5);
            return;
        }
        if(audioitem.isLiveStream() || !audioitem.isRemote())
            return;
        // Every remaining path needs the cache service.
        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
            return;
        }
        if(audioCacheService.isCached(audioitem.uri))
        {
            Intent intent6 = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent6.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent6.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int j = getSeekPosition();
            intent6.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", j);
            audioCacheService.setProgress(audioitem.uri, j);
            CacheState cachestate;
            // Cached, but if the service is streaming this same file, the label stays STREAMING.
            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                cachestate = CacheState.STREAMING;
            else
                cachestate = CacheState.PLAYING;
            setStatusText(cachestate);
            startAndBindService(intent6);
            return;
        }
        if(playmode == PlayerType.STREAM)
        {
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            int i = getSeekPosition();
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", i);
            audioCacheService.setProgress(audioitem.uri, i);
            CacheState cachestate1;
            // In STREAM mode the label is PLAYING only when the service is already playing this
            // file from local storage.
            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                cachestate1 = CacheState.PLAYING;
            else
                cachestate1 = CacheState.STREAMING;
            setStatusText(cachestate1);
            startAndBindService(intent);
            return;
        }
        // canDownload rejects files that are queued, downloading, downloaded or playing, so no
        // duplicate download is started.
        if(!canDownload(audioitem.uri))
            return;
        String s = audioitem.uri;
        if(s == null || s.length() <= 0)
            return;
        if(!StorageUtils.isStorageAvailable())
        {
            Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
            return;
        }
        // The resume point is stored before the download starts.
        audioCacheService.setProgress(audioitem.uri, getSeekPosition());
        if(!audioCacheService.downloadFile(s, true))
            Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
    }

    /**
     * true means playing: the pause button shows and a tap on the button row pauses. false shows
     * the play button and a tap plays.
     */
    private void updatePlayButtons(boolean flag)
    {
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(flag ? pauseClickListener : playClickListener);
        if(playButton != null)
            playButton.setVisibility(flag ? 8 : 0);
        if(pauseButton != null)
            pauseButton.setVisibility(flag ? 0 : 8);
    }

    /**
     * Download is allowed for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * It is refused outright when the cache service is not bound.
     */
    private boolean canDownload(String s)
    {
        if(audioCacheService == null)
            return false;
        CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate != CacheState.QUEUED && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING;
    }

    /**
     * Fills the screen for track i. trackIndex changes only when the playlist has an item at i, so
     * an invalid index leaves the current track in place.
     */
    private void showTrack(int i)
    {
        if(playlist == null)
            return;
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem == null)
            return;
        trackIndex = i;
        String s = audioitem.title;
        String s1 = audioitem.description;
        String s2 = "";
        if(audioitem.date != null && audioitem.date.length() > 0)
        {
            Date date = DateParser.parse(audioitem.date);
            Date date1 = new Date();
            if(date != null)
                s2 = DateUtils.getRelativeTimeSpanString(date.getTime(), date1.getTime(), 60000L, 0x50000).toString();
            else
                s2 = audioitem.date;
        }
        TextView textview = (TextView)findViewById(R.id.title_text);
        if(textview != null)
            textview.setText(s);
        TextView textview1 = (TextView)findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null)
        {
            // The display is 1-based. Index 0 of a 12-item playlist shows 1 and 12.
            String s3 = getString(R.string.x_of_y, new Object[] {
                Integer.valueOf(1 + trackIndex), Integer.valueOf(playlist.size())
            });
            if(textview1 != null)
            {
                textview1.setText(s3);
                textview1.setVisibility(0);
            }
        } else
        if(textview1 != null)
            textview1.setVisibility(8);
        TextView textview2 = (TextView)findViewById(R.id.date_text);
        if(s2 != null && s2.length() > 0)
        {
            if(textview2 != null)
            {
                textview2.setText(s2);
                textview2.setVisibility(0);
            }
        } else
        if(textview2 != null)
            textview2.setVisibility(8);
        TextView textview3 = (TextView)findViewById(R.id.description_text);
        if(textview3 != null)
        {
            if(s1 == null)
                s1 = getString(R.string.no_description);
            textview3.setText(s1);
        }
        TextView textview4 = (TextView)findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        TextView textview5 = (TextView)findViewById(R.id.artist_text);
        String s4 = "";
        boolean flag = s4.length() > 0;
        if(flag)
        {
            if(textview4 != null)
                textview4.setVisibility(0);
            if(view != null)
                view.setVisibility(0);
            if(textview5 != null)
            {
                textview5.setText(s4);
                textview5.setVisibility(0);
            }
        } else
        {
            if(textview4 != null)
                textview4.setVisibility(8);
            if(view != null)
                view.setVisibility(8);
            if(textview5 != null)
                textview5.setVisibility(8);
        }
        updateCacheStatus(audioitem.uri);
        // The download bar stays only while this file is downloading, since it may still show
        // another track's download.
        if(getCacheStatus(audioitem.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();
        if(audioitem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(audioitem.duration));
            if(getSeekBar() != null)
                seekBar.setMax(1000 * audioitem.duration);
        }
        restoreSeekPosition(audioitem.uri);
        updateGotoItem();
        updateMenuItems();
        // Runs last, so the buttons and status reflect the service's actual state for the new
        // track.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        String s5 = (new StringBuilder("Podcast (")).append(AppUtils.getActivityName(this, sourceId)).append(")").toString();
        Analytics.logEvent(s5, "Show Track", s);
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state.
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
     * True whenever the service holds this playlist and is on the shown track, whether playing,
     * paused or stopped.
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
     * Acts only when the service is on the shown track, so pausing here never stops another
     * episode. The cache status is set to PAUSED before the intent goes out.
     */
    private void pausePlayback()
    {
        if(audioService == null || playlist == null)
            return;
        boolean flag;
        if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            flag = true;
        else
            flag = false;
        if(!flag)
            return;
        if(audioCacheService != null)
            audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    private int getSeekPosition()
    {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers reject empty strings,
     * so "" never matches a broadcast file.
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
            downloadProgress.setVisibility(8);
    }

    /**
     * A stored position of 0 leaves the seek bar untouched.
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
     * The goto-current item shows when the service plays this playlist on a track other than the
     * one displayed. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem()
    {
        if(gotoCurrentTrackItem != null)
        {
            boolean flag = gotoCurrentTrackItem.isVisible();
            boolean flag1;
            if(audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
                flag1 = true;
            else
                flag1 = false;
            if(flag != flag1)
            {
                gotoCurrentTrackItem.setVisible(flag1);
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
     * Syncs the download, cancel and delete action items with the cache state of the shown file.
     * The menu is invalidated only when some visibility changed.
     */
    private void updateMenuItems()
    {
        boolean flag = false;
        if(audioCacheService == null || playlist == null)
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                flag = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                flag = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                flag = true;
            }
        } else
        {
            String s = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag1;
            // flag1 is true for a remote item that is not yet cached, the only case where download
            // or cancel can appear.
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(s))
                flag1 = true;
            else
                flag1 = false;
            if(downloadItem != null)
            {
                boolean flag8 = downloadItem.isVisible();
                boolean flag9;
                if(flag1 && canDownload(s))
                    flag9 = true;
                else
                    flag9 = false;
                if(flag8 != flag9)
                {
                    downloadItem.setVisible(flag9);
                    flag = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean flag7 = cancelDownloadItem.isVisible();
                boolean flag6;
                if(flag1 && isDownloading(s))
                    flag6 = true;
                else
                    flag6 = false;
                if(flag7 != flag6)
                {
                    cancelDownloadItem.setVisible(flag6);
                    flag = true;
                }
            }
            if(deleteItem != null)
            {
                boolean flag4 = deleteItem.isVisible();
                boolean flag3;
                if(audioitem != null && audioitem.isRemote())
                {
                    String s1 = getCurrentFile();
                    flag3 = audioCacheService.isCached(s1);
                } else
                {
                    flag3 = false;
                }
                if(flag4 != flag3)
                {
                    deleteItem.setVisible(flag3);
                    flag = true;
                }
            }
        }
        if(flag)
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
     * Brings the buttons, seek bar and status in line with the service's current state. The
     * branches mirror the STATE_CHANGED handling in AudioServiceReceiver, and the two must change
     * together.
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
            String s2 = getCurrentFile();
            CacheState cachestate = CacheState.PLAYING;
            CacheState cachestate1 = resolveCacheStatus(s2, cachestate);
            setStatusText(cachestate1);
            return;
        }
        if(playbackstate == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            CacheState cachestate2 = CacheState.PAUSED;
            setStatusText(cachestate2);
            return;
        }
        if(playbackstate == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlink();
            String s1 = getCurrentFile();
            CacheState cachestate3 = CacheState.STOPPED;
            CacheState cachestate4 = resolveCacheStatus(s1, cachestate3);
            setStatusText(cachestate4);
            return;
        }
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

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // The field is always looked up again here, because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
            return;
        boolean flag;
        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            flag = true;
        else
            flag = false;
        // The live duration and position are used only when the player is prepared and on the
        // shown track. Otherwise the stored cache position fills the bar.
        if(audioService.isPrepared() && flag)
        {
            seekBar.setMax(audioService.getDuration());
            int i = audioService.getPosition();
            if(i > 0)
            {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.formatMillis(i));
            } else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int j = audioService.getDuration();
            String s;
            if(j > 0)
                s = TimeFormatter.formatMillis(j);
            else
                s = "0:00";
            setTotalTimeText(s);
            // This starts the once-a-second progressUpdater loop.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
            AudioItem audioitem = null;
            if(playlist != null)
                audioitem = playlist.getItem(trackIndex);
            if(audioCacheService != null && audioitem != null)
            {
                int l = audioCacheService.getProgress(audioitem.uri);
                if(l > 0)
                {
                    seekBar.setProgress(l);
                    setCurrentTimeText(TimeFormatter.formatMillis(l));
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
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
            {
                // Only user drags seek. setProgress calls from the updater arrive with fromUser
                // false and would otherwise feed back into seekTo.
                if(flag && audioService != null)
                {
                    boolean flag1;
                    if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        flag1 = true;
                    else
                        flag1 = false;
                    // The service seeks only when it is on the shown track. The position is still
                    // saved to the cache, so a later play starts there through getSeekPosition.
                    if(flag1 && audioService.trackIndex == trackIndex)
                        audioService.seekTo(i);
                    setCurrentTimeText(TimeFormatter.formatMillis(i));
                    if(audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFile(), i);
                }
            }

            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }

        });
        // The pause button shows only when playing the shown track of this playlist.
        updatePlayButtons(audioService.isPlaying() && flag);
    }

    private void stopBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void startBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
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

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // Ids 11 to 19 are the ones added in onCreateContextMenu. Only the cases that break (11,
        // 14, 15) reach the analytics call after the switch.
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
            // A fresh request code per call keeps separate autoplay PendingIntents from being
            // treated as the same intent.
            int j = RequestCodes.next();
            PendingIntent pendingintent = Podcast15926.createPlayPendingIntent(this, playlist, trackIndex, audioitem.title, j);
            if(audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false, true, pendingintent);
            } else
            {
                // Without a bound cache service, the same download-and-autoplay request goes to
                // the service as an intent.
                Intent intent2 = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                intent2.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                intent2.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingintent);
                startService(intent2);
            }
            break;
        }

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

        case 13:
            if(audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFile());
            return true;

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
                Intent intent1 = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent1);
            }
            return true;

        case 18:
            if(isPlaylistActive())
            {
                // isPlaylistActive guarantees audioService is not null here. The rewind applies to
                // the service's current item.
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if(audioitem1 != null)
                        audioCacheService.setProgress(audioitem1.uri, 0);
                }
                // The on-screen bar is reset only when that current item is also the shown track.
                if(getSeekBar() != null && isCurrentlyPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case 19:
            if(audioCacheService != null)
            {
                audioCacheService.deleteCachedFile(getCurrentFile());
            } else
            {
                Intent intent3 = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                startService(intent3);
            }
            return true;
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15926");
        return true;
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15926_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            // The layout must be set before inflate(). A ViewStub can be inflated only once, after
            // which it leaves the view hierarchy.
            viewstub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(8);
        }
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
        if(sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast15926");
        if(bundle != null)
        {
            // "Track" is written in onSaveInstanceState. A missing key reads as 0. onStart later
            // shows this index in preference to the intent's TRACK_INDEX.
            trackIndex = bundle.getInt("Track");
            if(playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15926_PlaylistManager.getSharedPlaylist();
                showTrack(i);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        // -1 equals 0xffffffff, so applyToolbarColor takes the tint from the theme.
        applyToolbarColor(-1);
    }

    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if(contextmenu == null)
            return;
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist, only the header is shown.
        if(audioCacheService != null && playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag;
            // flag is true for a remote file that is not cached. That case offers download and
            // stream items, while the other case offers plain play controls.
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(getCurrentFile()))
                flag = true;
            else
                flag = false;
            if(!flag)
            {
                if(audioService == null)
                {
                    // isCurrentlyPlaying is false when audioService is null, so the ||
                    // short-circuits before audioService is dereferenced.
                    if(!isCurrentlyPlaying() || !audioService.isPlaying())
                        addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                } else
                {
                    if(!isCurrentlyPlaying() || !audioService.isPlaying())
                        addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                    if(isCurrentlyPlaying() && audioService.isPlaying())
                        addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                    if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
                }
            } else
            {
                if(downloadsEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                String s = getCurrentFile();
                boolean flag2;
                if(audioCacheService != null)
                {
                    CacheState cachestate = audioCacheService.getStatus(s);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if(cachestate != CacheState.STREAMING && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING && cachestate != CacheState.PAUSED)
                        flag2 = true;
                    else
                        flag2 = false;
                } else
                {
                    flag2 = false;
                }
                if(flag2)
                    addMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
                // isCurrentlyPlaying checks audioService for null, which makes the following
                // dereference reachable only with a bound service.
                if(isCurrentlyPlaying() && audioService.isPlaying())
                    addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind is offered only once the bar has moved past 0.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
            if(audioCacheService.isCached(getCurrentFile()))
                addMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateMenuItems and updateGotoItem change visibility later. They
        // stay null until the menu is created, and those methods check for that.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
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

    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            // setIntent makes later getIntent calls see the new TRACK_INDEX. A value of -1 keeps
            // the current track.
            setIntent(intent);
            Playlist playlist1 = Podcast15926_PlaylistManager.getSharedPlaylist();
            if(playlist1 != null)
                playlist = playlist1;
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if(i != -1)
                showTrack(i);
        }
    }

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
                Intent intent3 = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                startService(intent3);
            }
            return true;

        case R.id.download:
            if(audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false);
            } else
            {
                Intent intent4 = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent4.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                intent4.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                startService(intent4);
            }
            return true;

        case R.id.goto_current_track:
            if(playlist != null)
            {
                int i = playlist.getCurrentIndex();
                if(i != -1)
                    showTrack(i);
                else
                    Toast.makeText(this, R.string.no_current_track, 1).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            return true;

        case R.id.preferences:
        {
            Intent intent2 = new Intent(this, PodcastPreferences.class);
            startActivity(intent2);
            return true;
        }

        case R.id.rewind:
            if(isPlaylistActive())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem2 = playlist.getCurrentItem();
                    if(audioitem2 != null)
                        audioCacheService.setProgress(audioitem2.uri, 0);
                }
                if(getSeekBar() != null && isCurrentlyPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.share:
        {
            // The shared text has the form "title (artist, album, date) url". Title "Ep 3", artist
            // "A", album "B", with no date, gives "Ep 3 (A, B) " followed by the url. Missing
            // parts are skipped and an unparseable date is dropped.
            String s1 = "";
            String s2 = getTitle().toString();
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if(audioitem != null)
                {
                    s1 = audioitem.title;
                    String s3 = audioitem.artist;
                    String s4 = audioitem.album;
                    String s5 = audioitem.date;
                    boolean flag;
                    boolean flag1;
                    boolean flag2;
                    if(s3 != null && s3.length() > 0)
                        flag = true;
                    else
                        flag = false;
                    if(s4 != null && s4.length() > 0)
                        flag1 = true;
                    else
                        flag1 = false;
                    if(s5 != null && s5.length() > 0)
                        flag2 = true;
                    else
                        flag2 = false;
                    if(flag || flag1 || flag2)
                    {
                        s1 = (new StringBuilder(String.valueOf(s1))).append(" (").toString();
                        if(flag)
                        {
                            s1 = (new StringBuilder(String.valueOf(s1))).append(s3).toString();
                            if(flag1)
                                s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(s4).toString();
                            if(flag2)
                            {
                                Date date1 = DateParser.parse(s5);
                                if(date1 != null)
                                    s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(DateUtils.formatDateTime(this, date1.getTime(), 0x80010)).toString();
                            }
                        } else
                        if(flag1)
                        {
                            s1 = (new StringBuilder(String.valueOf(s1))).append(s4).toString();
                            if(flag2)
                            {
                                Date date = DateParser.parse(s5);
                                if(date != null)
                                    s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 0x80010)).toString();
                            }
                        } else
                        if(flag2)
                        {
                            Date date2 = DateParser.parse(s5);
                            if(date2 != null)
                                s1 = (new StringBuilder(String.valueOf(s1))).append(DateUtils.formatDateTime(this, date2.getTime(), 0x80010)).toString();
                        }
                        s1 = (new StringBuilder(String.valueOf(s1))).append(")").toString();
                    }
                    s1 = (new StringBuilder(String.valueOf(s1))).append(" ").toString();
                    s1 = (new StringBuilder(String.valueOf(s1))).append(audioitem.uri).toString();
                }
                // With a playlist but no item at trackIndex, the shared text is empty. The
                // activity title is used only when there is no playlist.
                s2 = s1;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                s2
            }));
            startActivity(intent);
            return true;
        }

        case R.id.stop:
            if(isPlaylistActive())
            {
                Intent intent1 = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent1);
            }
            return true;
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The goto-current item shows when the service holds this playlist and its current index
        // is set and differs from the shown track.
        if(gotoCurrentTrackItem != null)
            if(playlist != null && audioService != null)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(flag && i != -1 && i != trackIndex);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        // The static downloadsEnabled switch hides all three download items, in addition to the
        // per-file checks.
        if(downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String s = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag1;
            if(audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(s))
                flag1 = true;
            else
                flag1 = false;
            if(downloadItem != null)
                downloadItem.setVisible(flag1 && canDownload(s));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(flag1 && isQueuedOrDownloading(s));
            if(deleteItem != null)
            {
                boolean flag2;
                if(audioitem != null && audioitem.isRemote() && audioCacheService.isCached(getCurrentFile()))
                    flag2 = true;
                else
                    flag2 = false;
                deleteItem.setVisible(flag2);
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

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same key.
        bundle.putInt("Track", trackIndex);
    }

    public void onStart()
    {
        super.onStart();
        if(playlist == null)
        {
            playlist = Podcast15926_PlaylistManager.getSharedPlaylist();
        }
        if(playlist != null)
        {
            int i;
            // A track already shown or restored wins over the launching intent's TRACK_INDEX.
            if(trackIndex != -1)
            {
                i = trackIndex;
                showTrack(i);
            } else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    i = intent.getIntExtra("TRACK_INDEX", -1);
                    if(i != -1)
                        showTrack(i);
                }
            }
        }
        // The play mode is read again on every start, so preference changes apply after returning
        // from PodcastPreferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flags stop a second bind while the first connection is still pending.
        // onStop clears them together with the bound flags.
        if(!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent1 = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent1.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent1, audioConnection, 1);
        }
        if(!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent intent2 = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. Flag 65 includes BIND_AUTO_CREATE (1).
            startService(intent2);
            bindService(intent2, audioCacheConnection, 65);
        } else
        if(audioCacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15926_cache.dat");
        }
        // Receivers are registered once per start. onStop unregisters them and sets them to null
        // so the next onStart registers them afresh.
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
            IntentFilter intentfilter1 = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentfilter1.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentfilter1.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentfilter1.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentfilter1);
        }
        if(audioCacheReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentfilter2.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter2.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter2.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentfilter2.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentfilter2.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentfilter2);
        }
        // The seek bar is refreshed at once in case the service is already bound from an earlier
        // start.
        updateSeekBar();
    }

    public void onStop()
    {
        super.onStop();
        // The cache is saved before the service reference is cleared below.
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
        // The cached views are cleared so getSeekBar and setStatusText look them up again after
        // the next start.
        statusView = null;
        seekBar = null;
    }

    protected void onToolbarSwatchReady(int i, int j)
    {
        // A swatch colour of -1 (0xffffffff) leaves the control backgrounds unchanged. The tint j
        // follows the same -1 rule in applyToolbarColor.
        if(i != 0xffffffff)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
            LinearLayout linearlayout1 = (LinearLayout)findViewById(R.id.episode_header);
            if(linearlayout1 != null)
                linearlayout1.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(j);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Static, so the switch applies to every instance of this activity.
     */
    private static boolean downloadsEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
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
    private int trackIndex;
    private boolean shareEnabled;
    private PlayerType playMode;
    private LocalBroadcastManager broadcastManager;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private final Handler handler;
    private int toolbarTint;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection audioCacheConnection;
    private Runnable progressUpdater;
}
