package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsEveryPodcastAndOpensIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        assertEquals(44, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Podcast11049_activity_title), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.garvalix.alquranfull.quranmp3.Podcast11049", started.getComponent().getClassName());
    }
}
