/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast with the podcast
 * as Context, changing no track info fields.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15925ErrorRunnable implements Runnable {
    final Podcast15925 podcast;

    Podcast15925ErrorRunnable(Podcast15925 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
