/*
 * Handles a failed track info lookup: run closes dialog 3 on the podcast and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36241ErrorRunnable
implements Runnable
{
    final Podcast36241 podcast;

    Podcast36241ErrorRunnable(final Podcast36241 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
