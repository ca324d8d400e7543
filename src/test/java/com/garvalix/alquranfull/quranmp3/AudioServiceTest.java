/*
 * Drives AudioService through its start intents under Robolectric, with the shadow media player in
 * place of real playback. Each test builds a three-track remote playlist and starts the cache and
 * audio services in a ServiceHost. It then sends PLAY, PAUSE, NEXT, PREVIOUS or STOP through
 * onStartCommand and advances the main looper. Afterwards it checks the playback state, the track
 * index, the local broadcasts, the foreground notification and the cache service's record of the
 * track. STATE_CHANGED and TRACK_CHANGED broadcasts are gathered in broadcasts for those checks.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for actions, extras and broadcast names; for example, "audio.action." plus an action
     * name is appended to it in send.
     */
    private static final String PKG = "com.garvalix.alquranfull.quranmp3.";
    private static final String[] FILES = {"http://podcasts.example.com/a.mp3", "http://podcasts.example.com/b.mp3",
            "http://podcasts.example.com/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private AudioCacheService cache;
    private AudioService service;
    private ServiceHost host;

    @Before
    public void setUp() {
        // Registering 5000 ms of media for each URL lets the shadow player prepare and play it.
        // The same length decides when a track ends in the timing tests.
        for (String file : FILES) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // The playlist is tied to Podcast11049 through its id and episode class name; all three
        // tracks are REMOTE, and the third array is left all null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast11049/podcast_playlist_17", null);
        expander.episodeClassName = PKG + "Podcast11049_Episode";
        playlist = expander.addTracks(FILES, new String[] {"One", "Two", "Three"}, new String[3],
                new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
        // The filter lists CATEGORY_DEFAULT because an intent only matches when the filter
        // contains every category the intent carries.
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The cache service is created first and the looper is idled before setPlaylist, so work
     * queued during creation has run. playerType 2 and caching on match the PLAYER_TYPE extra that
     * send puts in every intent.
     */
    private void startService() {
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        service = host.service(AudioService.class);
        idle();
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setCacheEnabled(true);
    }

    /**
     * Calls onStartCommand directly instead of starting the service, then idles so the posted
     * prepare and its broadcasts happen before the assertions.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PKG + "audio.action." + action, null, app, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(PKG + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs only tasks already due on the main looper; letting playback time pass needs idleFor
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(int trackIndex) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(trackIndex, service.trackIndex);
    }

    @Test
    public void playOfATrackReachesPlayingAndBroadcastsIt() {
        startService();
        send("PLAY", 1);
        assertPlaying(1);
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, broadcasts.get(0).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Playing", last.getStringExtra(PKG + "extra.STATE"));
        assertEquals(2, last.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals("Two", last.<AudioItem>getParcelableExtra(PKG + "extra.CURRENT_ITEM").title);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void controlsFollowTheRepeatRules() {
        startService();
        send("PLAY", 0);
        // PREVIOUS on the first track stays on track 0 under the playlist's default repeat mode.
        send("PREVIOUS", -1);
        assertPlaying(0);
        send("NEXT", -1);
        assertPlaying(1);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertPlaying(1);
        // From track 1 two NEXTs end on track 2: the second, sent on the last track, leaves it
        // there under the default repeat mode.
        send("NEXT", -1);
        send("NEXT", -1);
        assertPlaying(2);
        // With ALL_TRACKS, NEXT on the last track wraps to 0 and PREVIOUS on the first track wraps
        // to the last.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("NEXT", -1);
        assertPlaying(0);
        send("PREVIOUS", -1);
        assertPlaying(2);
        // STOP also resets the now-playing text to the no_track string.
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void playOfAnotherPlaylistAtThePausedIndexPlaysItsTrack() {
        String[] others = {"http://podcasts.example.com/x.mp3", "http://podcasts.example.com/y.mp3"};
        for (String file : others) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(7000, 0));
        }
        Playlist other = new Playlist.PlaylistExpander("Podcast11049/other", null)
                .addTracks(others, others, new String[2], new String[] {"REMOTE", "REMOTE"}).build();
        startService();
        send("PLAY", 1);
        // Two seconds of play move the cached position of the first playlist's track 1 to 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("PAUSE", -1);
        // After the playlist is swapped while paused, PLAY at the same index 1 must start the new
        // playlist's second track (7000 ms) instead of resuming the old one. The old track keeps
        // its 2000 ms, and the new one has no progress recorded yet (-1).
        service.setPlaylist(other);
        send("PLAY", 1);
        assertPlaying(1);
        assertEquals(7000, service.getDuration());
        assertEquals(2000, cache.getProgress(FILES[1]));
        assertEquals(-1, cache.getProgress(others[1]));
    }

    @Test
    public void theEndOfTheLastTrackStopsOrRepeatsAll() {
        startService();
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(service.isStopped());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertPlaying(0);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startService();
        assertTrue(cache.downloadFile(FILES[1], false));
        File file = new File(cache.getFilePath(FILES[1]));
        file.getParentFile().mkdirs();
        file.createNewFile();
        Intent downloaded = new Intent(PKG + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(PKG + "extra.FROM_URI", FILES[1]);
        downloaded.putExtra(PKG + "extra.TO_PATH", file.getPath());
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        idle();
        // Media info is also registered for the local path, because playback switches to that file
        // once the track counts as cached.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        send("PLAY", 1);
        assertPlaying(1);
        assertTrue(service.isLocalPlayback());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(FILES[1]));
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItThroughItsManager() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast11049/saved", null);
        // Saves the playlist under the same file name that the load intent below reads.
        new Playlist.PlaylistLoader(expander.addTracks(FILES, FILES, new String[3], new String[3]).build())
                .save(app, "Podcast11049_playlist.json");
        startService();
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 2);
        play.putExtra(PKG + "extra.PLAYLIST_ID", "Podcast11049/saved");
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Podcast11049_PlaylistManager.getPrefix());
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Podcast11049_PlaylistManager.createLoadIntent(app, "Podcast11049_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        host.run();
        assertPlaying(2);
        assertEquals("Podcast11049/saved", service.getPlaylist().id);
    }
}
