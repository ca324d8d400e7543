/*
 * Failure path for a track info lookup: it closes dialog 3 and shows a long toast, and leaves
 * every track info field on the podcast as it was.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11066ErrorRunnable implements Runnable {

    private final Podcast11066 podcast;

    Podcast11066ErrorRunnable(Podcast11066 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
