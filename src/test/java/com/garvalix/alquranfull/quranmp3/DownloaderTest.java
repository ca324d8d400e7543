/*
 * Runs Downloader against a PodcastHostServer serving a chosen folder and records what the
 * listener receives: the onDownloaded result and each onStatus code with its text. One test reads
 * the statistics page in stubs/files into listener counts, bitrate and song title. The other
 * serves first an empty folder, then one holding an unrelated status page, and expects an empty
 * result and one failure each time.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import podcasthost.PodcastHostServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest implements Downloader.DownloadListener {
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> failures = new ArrayList<String>();
    private DownloadResult result;

    @Override
    public void onDownloaded(DownloadResult result) {
        this.result = result;
    }

    @Override
    public void onStatus(String html, int code) {
        failures.add(code + " " + html);
    }

    /**
     * get() waits for the background work. Idling the main looper then delivers the listener
     * callbacks, and the finally block stops the server even when a step throws.
     */
    private void fetch(File pages) throws Exception {
        PodcastHostServer server = PodcastHostServer.start(pages);
        try {
            new Downloader(this).execute(STREAM).get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsPageGivesListenersBitrateAndSongTitle() throws Exception {
        fetch(new File("stubs/files"));
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Morning Recitation, Part 1", result.getSongTitle());
        assertEquals(0, failures.size());
    }

    @Test
    public void missingOrForeignPageIsReportedWithTheStreamUri() throws Exception {
        fetch(folder.getRoot());
        // The empty folder and the foreign page are reported as codes -1 and -3, each with the
        // stream URI as the text, while onDownloaded still receives DownloadResult.empty().
        assertEquals(DownloadResult.empty(), result);
        FileWriter page = new FileWriter(folder.newFile("7.html"));
        page.write("<html><head><title>Status</title></head><body><h1>Mount point /live</h1></body></html>");
        page.close();
        fetch(folder.getRoot());
        assertEquals(DownloadResult.empty(), result);
        assertEquals("[-1 " + STREAM + ", -3 " + STREAM + "]", failures.toString());
    }
}
