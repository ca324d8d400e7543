/*
 * Handles a failed track info lookup: run closes dialog 3 on the podcast and reports the failure
 * with a long unable_to_get_track_info toast instead of opening dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast16229ErrorRunnable implements Runnable {
    final Podcast16229 podcast;

    Podcast16229ErrorRunnable(Podcast16229 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);

        // Dialog 3 is removed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
