/*
 * Exercises the playlist manager service by calling its onHandleIntent directly and collecting
 * what it broadcasts locally, with a host server serving files from stubs/files for the feed
 * fetches. setUp installs a placeholder as the static current playlist before every test, because
 * an expansion fills that placeholder in. handle() runs one request, idles the main looper so the
 * queued local broadcasts reach the receiver, and returns the short name of the first one. The
 * tests cover expansion followed by a save and a reload, rejection of a saved file by age,
 * cancellation before and during an expansion, and a feed fetch that fails.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import podcasthost.PodcastHostServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; handle() cuts it and "broadcast." off to
     * leave short names such as PLAYLIST_LOADED.
     */
    private static final String PM = "com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.";
    /**
     * The extras use their own prefix, which lacks the Podcast11049 segment that PM has.
     */
    private static final String EXTRA = "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.";
    private static final String FILE = "Podcast11049_playlist.json";
    /**
     * One host serves the whole class: it is started before the first test and stopped after the
     * last.
     */
    private static PodcastHostServer server;

    private Podcast11049_PlaylistManager manager;
    /**
     * The receiver appends here in arrival order, and handle() clears the list first, so index 0
     * is always the first reply to the current request.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @BeforeClass
    public static void startHost() throws Exception {
        server = PodcastHostServer.start(new File("stubs/files"));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        // Only create() is run, so the tests call onHandleIntent and onStartCommand themselves, on
        // whichever thread they choose.
        manager = Robolectric.buildService(Podcast11049_PlaylistManager.class).create().get();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + name);
        // LocalBroadcastManager hands broadcasts over on the main looper, so nothing lands in the
        // list until that looper is idled.
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The placeholder a list screen hands over before it asks for an expansion.
        final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(manager);
        // The expansion reports this id back as its PLAYLIST_ID extra, which the first test
        // checks.
        placeholder.id = "Podcast11049/podcast_playlist_17";
        placeholder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11049_Episode";
        Podcast11049_PlaylistManager.setCurrentPlaylist(placeholder.build());
    }

    /**
     * Builds an expansion request that uses the fixed title, description and type arrays and lets
     * the caller pick the files array.
     */
    private Intent expandIntent(int filesResId) {
        final Intent intent = new Intent(PM + "action.EXPAND", null, manager, Podcast11049_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast11049_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast11049_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast11049_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving on, a successful expansion sends two broadcasts, PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent() {
        final Intent intent = new Intent(PM + "action.LOAD", null, manager, Podcast11049_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /**
     * Runs one request on the test thread and returns the first broadcast's action minus its
     * prefix, e.g. "PLAYLIST_EXPANDED".
     */
    private String handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Without this idle the queued broadcasts would stay undelivered, and get(0) would throw
        // IndexOutOfBoundsException.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0).getAction().substring(PM.length() + "broadcast.".length());
    }

    @Test
    public void expandFetchesTheFeedSavesItAndLoadsItBackFresh() {
        assertEquals("PLAYLIST_EXPANDED", handle(expandIntent(R.array.Podcast11049_track_files)));
        // 10 is the length of "broadcast.", so this cuts off the same prefix that handle()
        // removes.
        assertEquals("PLAYLIST_SAVED", broadcasts.get(1).getAction().substring(PM.length() + 10));
        Playlist expanded = Podcast11049_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast11049/podcast_playlist_17", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("http://podcasts.example.com/audio/sample.wav?episode=1", first.uri);
        assertEquals("Episode 1: Opening", first.title);
        assertEquals("The first sample episode.", first.description);
        assertEquals("Sample Reciter", first.artist);
        assertEquals("Sample Recitations", first.album);
        assertEquals(3723, first.duration);
        // Checks that the stored date string parses back to the asserted epoch milliseconds.
        assertEquals(1714984200000L, DateParser.parse(first.date).getTime());
        assertTrue(first.isDownloadable());
        assertEquals("second.reciter@example.com (Second Reciter)", expanded.getItem(1).artist);
        assertEquals(245, expanded.getItem(2).duration);
        // The save step wrote the playlist under FILE in the service's files directory.
        assertTrue(new File(manager.getFilesDir(), FILE).isFile());

        // Clearing the in-memory playlist makes the load below read the saved file, so that file
        // is what gets compared.
        Podcast11049_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(loadIntent()));
        // The file was written moments ago, so it falls inside the freshness window.
        assertEquals(PlaylistStatus.FRESH, Podcast11049_PlaylistManager.readStatus(manager));
        Playlist loaded = Podcast11049_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(2).isSameAs(expanded.getItem(2)));
        // The raw date string comes through the save and reload unchanged.
        assertEquals(expanded.getItem(2).date, loaded.getItem(2).date);
        assertEquals("Podcast11049", loaded.classNameFragment);
    }

    @Test
    public void aSavedFileOlderThanADayIsStaleAndAMissingOneNotFound() {
        // No expansion has run yet in this test, so there is no file and the status extra says
        // NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", handle(loadIntent()));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        handle(expandIntent(R.array.Podcast11049_track_files));
        // Backdates the saved file by two days (2 × 86400000 ms), past the one-day limit in this
        // test's name.
        new File(manager.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", handle(loadIntent()));
        assertEquals(PlaylistStatus.STALE, Podcast11049_PlaylistManager.readStatus(manager));
        // The load intent the screens build for a play request takes any age.
        assertEquals("PLAYLIST_LOADED", handle(Podcast11049_PlaylistManager.createLoadIntent(manager, FILE)));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // A connection that sends nothing keeps the one-at-a-time host busy, so the feed request waits.
        final java.net.Socket busy = new java.net.Socket("127.0.0.1", server.getPort());
        // The expansion blocks on the busy host, so it runs on its own thread while the test
        // thread sends the cancel.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expandIntent(R.array.Podcast11049_track_files));
            }
        });
        worker.start();
        // Gives the worker time to reach the blocked feed request before the cancel arrives.
        Thread.sleep(500);
        // The cancel goes through onStartCommand on the test thread while the worker is still
        // inside onHandleIntent.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, manager, Podcast11049_PlaylistManager.class), 0, 1);
        // Closing the idle connection frees the host, so the blocked request can finish and the
        // worker can observe the cancel.
        busy.close();
        // The worker has to finish before idling, so that its broadcast is already queued.
        worker.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PM + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion leaves no saved playlist behind.
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }

    @Test
    public void aCancelBeforeAQueuedExpansionIsReportedOnceAsCancelled() {
        // The cancel arrives while no expansion is running, so it must apply to the next one.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, manager, Podcast11049_PlaylistManager.class), 0, 1);
        assertEquals("ERROR", handle(expandIntent(R.array.Podcast11049_track_files)));
        // Exactly one broadcast was sent, so neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED follows
        // the error.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled outcome is also stored, where readStatus can find it later.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast11049_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // Keeps the previous value so that the finally block can put it back for later tests.
        final String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing it right away leaves nothing listening
        // there, so connections to it are refused.
        final java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            assertEquals("ERROR", handle(expandIntent(R.array.Podcast11049_track_files)));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast11049_PlaylistManager.readStatus(manager));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
