/*
 * Failure path for Podcast11060. It uses the podcast as Context for the toast and leaves its track
 * fields unchanged.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Podcast11060ErrorRunnable implements Runnable {
    final Podcast11060 podcast;

    Podcast11060ErrorRunnable(Podcast11060 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
