/*
 * Checks HomeActivity's list: 42 podcast rows titled from each class's
 * Podcast<number>_activity_title string, then an email row and a settings row, 44 in all. Taps are
 * made with performItemClick, and the intent of the activity they start is read from the shadow.
 * The settings screen is then built from that intent to check that a chosen play mode is stored
 * and shown.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Both fields are built again for every test, because JUnit makes a new instance for each test
     * method.
     */
    private final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    private final ListView list = (ListView) home.findViewById(R.id.home_list);

    /**
     * Clicks the row at position with a null view and the position as id, and returns the started
     * activity's intent, or null when none was started.
     */
    private Intent tap(int position) {
        list.performItemClick(null, position, position);
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void listsEveryPodcastAndTheEmailEntry() {
        ListAdapter adapter = list.getAdapter();
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        assertEquals(44, adapter.getCount());
        for (int i = 0; i < 42; i++) {
            // Takes the text after the last ".Podcast"; adding 8 skips that 8-character prefix, so
            // "….Podcast11050" gives "11050".
            String number = classes[i].substring(classes[i].lastIndexOf(".Podcast") + 8);
            int title = home.getResources().getIdentifier("Podcast" + number + "_activity_title", "string",
                    home.getPackageName());
            assertEquals(home.getString(title), adapter.getItem(i));
        }
        assertEquals(home.getString(R.string.Email30048_activity_title), adapter.getItem(42));
    }

    @Test
    public void tapStartsThatPodcastScreen() {
        // Positions 1 and 41 are the second and the last podcast rows.
        assertEquals("com.garvalix.alquranfull.quranmp3.Podcast11050", tap(1).getComponent().getClassName());
        assertEquals("com.garvalix.alquranfull.quranmp3.Podcast36441", tap(41).getComponent().getClassName());
    }

    @Test
    public void emailEntrySendsTheMailFromTheResources() {
        Intent mail = tap(42);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.Email30048_address), mail.getDataString());
        assertEquals(home.getString(R.string.Email30048_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email30048_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsScreenStoresTheChosenPlayMode() {
        Intent settings = tap(43);
        assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
        // With nothing stored the default is STREAM. Setting the ListPreference writes DOWNLOAD,
        // getDefaultPlayMode reads it back, and the summary follows the chosen entry.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(playMode.getEntry(), playMode.getSummary());
    }
}
