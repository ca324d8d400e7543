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
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
