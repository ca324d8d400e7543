/*
 * Failure path of a track info lookup that only closes dialog 3 and tells the user through a long
 * toast, with the podcast as the toast's Context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11071TrackInfoErrorRunnable implements Runnable {
    final Podcast11071 podcast;

    Podcast11071TrackInfoErrorRunnable(Podcast11071 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Leaves the trackInfo fields and trackInfoShowing unchanged and only shows a long toast.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
