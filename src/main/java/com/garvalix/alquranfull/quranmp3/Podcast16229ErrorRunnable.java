package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast16229ErrorRunnable implements Runnable {
    final Podcast16229 val$podcast;

    Podcast16229ErrorRunnable(Podcast16229 podcast) {
        val$podcast = podcast;
    }

    @Override
    public final void run() {
        val$podcast.removeDialog(3);

        // Dialog 3 is removed first.
        Toast.makeText(val$podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
