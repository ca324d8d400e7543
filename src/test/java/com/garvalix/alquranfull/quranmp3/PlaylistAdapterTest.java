/*
 * Binds a two-episode playlist to PlaylistAdapter inside a RecyclerView. It checks each row's
 * title and status text, and that a click and a long click reach the listeners. The test class
 * itself serves as the click listener, the context menu listener and the cache snapshot, so each
 * call is recorded in calls and the cache state is fixed per key.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        CacheSnapshot {
    private final List<String> calls = new ArrayList<String>();

    @Override
    public void onItemClick(int position) {
        calls.add("click " + position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        calls.add("menu " + position);
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        // Only keys ending in b.mp3 count as downloaded, so only the second row shows a cache
        // status.
        return key.endsWith("b.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
    }

    @Override
    public int getProgress(String key) {
        // The second row shows this value as "1:05", since 65000 ms is 65 s in m:ss form.
        return key.endsWith("b.mp3") ? 65000 : -1;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden view reads as the empty string, so assertions see only text that is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void bindsEachEpisodeAndHandsOnClicksAndMenus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistExpander(activity)
                .addTracks(new String[] {"http://host/a.mp3", "http://host/b.mp3"}, new String[] {"First", ""},
                        new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
        // Track 0 is current and playing, so the first row's status reads status_playing even
        // though its cache state is NONE.
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist, null,
                R.layout.podcast_list_row_podcast11049));
        ((PlaylistAdapter) recycler.getAdapter()).setCacheSnapshot(this);
        activity.setContentView(recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create and bind its rows
        // without a window.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("First", text(first, R.id.row_title));
        assertEquals(activity.getString(R.string.status_playing), text(first, R.id.row_status));
        // An empty title is shown as the track_has_no_title string.
        assertEquals(activity.getString(R.string.track_has_no_title), text(second, R.id.row_title));
        assertEquals(activity.getString(R.string.status_downloaded) + " · 1:05", text(second, R.id.row_status));
        // getItem past the last position gives null.
        assertEquals(null, ((PlaylistAdapter) recycler.getAdapter()).getItem(2));

        // Both gestures on the second row arrive with position 1, the click at onItemClick and the
        // long click at onCreateItemContextMenu.
        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
