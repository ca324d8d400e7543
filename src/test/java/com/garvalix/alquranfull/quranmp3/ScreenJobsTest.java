/*
 * Runs one set of screen tests once for each list-screen class named in a resource file, pairing
 * each with the class of the same name plus "_Episode". Before each test, a stub podcast host
 * starts serving stubs/files, async tasks are made to run inline, every media source reports a
 * fixed duration, and storage is marked mounted. The helpers open the list, count its rows, pick
 * context menu entries by title, tap controls and open an episode from a row. Each helper then
 * calls host.run() before anything is asserted, and tests reach the services through
 * host.service().
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import podcasthost.PodcastHostServer;

/**
 * The jobs of every podcast list screen and its episode screen, against the stub podcast host.
 * The screens in the build are listed in src/test/resources/list-screens.txt.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Expected URI of the row at index 0. Tests compare it with the service's current item and use
     * it as the key for cache and metadata lookups.
     */
    private static final String EPISODE_1 = "http://podcasts.example.com/audio/sample.wav?episode=1";

    /**
     * The "{0}" pattern names each parameterized run after its list-screen class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws IOException {
        List<Object[]> screens = new ArrayList<>();
        // The path is relative to the working directory. Blank lines are skipped and the rest are
        // trimmed, so "  a.B  " yields "a.B".
        try (BufferedReader in = new BufferedReader(new FileReader("src/test/resources/list-screens.txt"))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().length() > 0) {
                    screens.add(new Object[] { line.trim() });
                }
            }
        }
        return screens;
    }

    private final Class<? extends Activity> listScreen;
    private final Class<? extends Activity> episodeScreen;
    private PodcastHostServer server;
    private ServiceHost host;

    /**
     * Throws ClassNotFoundException if either the list class or its "_Episode" partner is missing;
     * asSubclass throws ClassCastException if either is not an Activity.
     */
    public ScreenJobsTest(String listScreenName) throws ClassNotFoundException {
        listScreen = Class.forName(listScreenName).asSubclass(Activity.class);
        episodeScreen = Class.forName(listScreenName + "_Episode").asSubclass(Activity.class);
    }

    @Before
    public void startHost() throws IOException {
        server = PodcastHostServer.start(new File("stubs/files"));
        // Running the tasks on the calling thread makes their results visible as soon as the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports 300000 ms with no preparation delay, which is why the episode
        // screen is expected to show "5:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        // Mounted by default; errorPathsShowTheirMessages switches it to removed to reach the
        // storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new host per test keeps service state from leaking between runs.
        host = new ServiceHost();
    }

    @After
    public void stopHost() throws IOException {
        server.stop();
    }

    private Activity openList() {
        // setup() drives the activity through creation, start and resume before the host is run.
        Activity screen = Robolectric.buildActivity(listScreen).setup().get();
        host.run();
        return screen;
    }

    private static int rows(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A missing adapter counts as zero rows, which is what the test expects when the feed
        // cannot be fetched.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Picks an entry of the row's context menu, as a long press and a tap would. */
    private void choose(Activity screen, int track, int title) {
        // A new menu is filled by the screen for the given track, then matched by title text. If
        // no entry matches, an AssertionError names the missing title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    /** Taps a control of the screen's layout. */
    private void tap(Activity screen, int id) {
        // performClick returns true only when a click listener is attached, so the assertion also
        // fails for controls without a handler.
        assertTrue(screen.findViewById(id).performClick());
        host.run();
    }

    private Activity openEpisode(Activity list, int track) {
        ((PlaylistAdapter.ItemClickListener) list).onItemClick(track);
        // getNextStartedActivity consumes the started intent, and the episode screen is then built
        // from that same intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
        host.run();
        return episode;
    }

    @Test
    public void listShowsTheFeedRefreshesAndLoadsTheSavedList() throws IOException {
        Activity screen = openList();
        // The stub feed yields three rows.
        assertEquals(3, rows(screen));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.run();
        assertEquals(3, rows(screen));
        // With the server down, a newly opened list still shows three rows, so they come from the
        // saved list rather than the network.
        server.stop();
        assertEquals(3, rows(openList()));
    }

    @Test
    public void playbackFollowsTheService() {
        Activity screen = openList();
        AudioService audio = host.service(AudioService.class);
        choose(screen, 0, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);
        tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        tap(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        tap(screen, R.id.next);
        assertEquals(1, audio.trackIndex);
        tap(screen, R.id.prev);
        assertEquals(0, audio.trackIndex);
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, so three taps
        // return to the start.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // These menu items set the shuffle mode outright instead of toggling it.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        tap(screen, R.id.stop);
        assertTrue(audio.isStopped());
        // Streaming must start again after stop so that the context menu pause has something to
        // pause.
        choose(screen, 0, R.string.audio_context_menu_stream);
        choose(screen, 0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(screen, 0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowOpensTheEpisodeScreenWhoseControlsDriveTheService() {
        Activity list = openList();
        Activity episode = openEpisode(list, 1);
        AudioService audio = host.service(AudioService.class);
        assertEquals("Episode 2: Morning", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.trackIndex);
        assertEquals("5:00", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true. A progress of 60000 ms is one minute
        // into the 300000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, audio.getPosition());
        tap(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertNotNull(share);
        // Another episode downloaded meanwhile keeps its own saved position.
        Activity other = openEpisode(list, 0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Records the position before downloading, so the test can show the download leaves it
        // unchanged.
        int saved = cache.getProgress(EPISODE_1);
        assertTrue(shadowOf(other).clickMenuItem(R.id.download));
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
        assertEquals(saved, cache.getProgress(EPISODE_1));
        assertTrue(shadowOf(other).clickMenuItem(R.id.delete));
        host.run();
        assertFalse(cache.isCached(EPISODE_1));
    }

    @Test
    public void contextMenuDownloadsAndDeletesAnEpisode() {
        Activity screen = openList();
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(screen, 0, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
        File file = new File(cache.getFilePath(EPISODE_1));
        // 8044 bytes is the size of the file the stub host serves for this episode.
        assertEquals(8044, file.length());
        Activity episode = openEpisode(screen, 0);
        // The toolbar's delete entry is expected to be visible once the episode is cached.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        choose(screen, 0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE_1));
    }

    @Test
    public void trackInfoDialogShowsTheFileTags() throws Exception {
        // Registered for the episode URI with an empty header map before the list opens, so the
        // track info dialog can read the artist tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1, new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Reciter");
        Activity screen = openList();
        choose(screen, 0, R.string.track_info);
        // Takes the most recently created dialog, which the track info entry is expected to have
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Test Reciter", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void optionsMenuOpensSettingsAndUpLeadsHome() {
        Activity screen = openList();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // android.R.id.home is the toolbar's up button.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorPathsShowTheirMessages() throws IOException {
        // Stopping the server before the first open leaves the list with no adapter rows.
        server.stop();
        Activity screen = openList();
        assertEquals(0, rows(screen));
        // Reassigning the field means the @After method stops this new server.
        server = PodcastHostServer.start(new File("stubs/files"));
        screen = openList();
        // This item was not produced by the screen's own menu building, so selecting it should end
        // in the could-not-get-selected-item toast.
        MenuItem share = new ContextMenuBuilder(screen).add(4, 7, 0, "share");
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Removed storage combined with DOWNLOAD as the default play mode makes play on the
        // episode screen report that external storage is unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Activity episode = openEpisode(screen, 0);
        tap(episode, R.id.play);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
    }
}
