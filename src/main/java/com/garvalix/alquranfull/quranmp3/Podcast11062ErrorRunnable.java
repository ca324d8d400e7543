/*
 * Removes dialog 3 from the given activity, then shows a long toast with the
 * unable_to_get_track_info string, using the activity as the toast's context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11062ErrorRunnable implements Runnable {

    final Podcast11062 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast11062ErrorRunnable(Podcast11062 podcast)
    {
        this.podcast = podcast;
    }
}
