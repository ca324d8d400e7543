/*
 * Runnable that removes the podcast's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Podcast11058 podcast;

    TrackInfoErrorTask(Podcast11058 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
