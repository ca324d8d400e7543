/*
 * When a track info lookup fails, closes dialog 3 on the podcast and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15928ErrorRunnable implements Runnable {
    final Podcast15928 podcast;

    Podcast15928ErrorRunnable(Podcast15928 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
