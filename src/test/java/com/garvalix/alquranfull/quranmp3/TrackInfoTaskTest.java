/*
 * Runs StreamInfoTask against tag data registered in the shadow MediaMetadataRetriever and records
 * what comes back through the TrackInfoListener callback, which the test class itself implements.
 * Each test waits for the background work with get() and then idles the main looper, so the
 * callback has already run by the time the field is checked.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements TrackInfoListener {
    /**
     * Holds whatever the last onTrackInfo call passed in, which may be null.
     */
    private TrackInfo info;

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.info = info;
    }

    @Test
    public void tagsOfAFileComeBackAsArtistAlbumAndYear() throws Exception {
        String url = "http://host/track.mp3";
        // The tags are keyed by the same data source the task opens, so they must be registered
        // for the exact URL.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        // get() waits for the background part, and the callback is delivered only once the main
        // looper is idled.
        new StreamInfoTask(this).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reciter", info.artist);
        assertEquals("Juz 1", info.album);
        assertEquals("2009", info.year);
    }

    @Test
    public void anUnreadableFileGivesNoTags() throws Exception {
        String url = "http://host/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        // Starts with a non-null value so that the null assertion proves the callback ran and was
        // passed null.
        info = new TrackInfo();
        new StreamInfoTask(this).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, info);
    }
}
