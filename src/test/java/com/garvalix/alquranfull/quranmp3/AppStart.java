/*
 * Manual smoke run that builds HomeActivity under Robolectric and prints the toolbar title, then
 * each home list entry indented under it, so the screen's content can be read on the console; it
 * asserts nothing.
 */
package com.garvalix.alquranfull.quranmp3;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the home screen shows. Not part of the
 * test run: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        System.out.println("== " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle() + " ==");
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Each row is printed through its item's toString, one line per adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
