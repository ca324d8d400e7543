/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast, with the podcast
 * as the toast's Context and no track info fields changed.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15926ErrorRunnable implements Runnable {
    final Podcast15926 podcast;

    Podcast15926ErrorRunnable(Podcast15926 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
