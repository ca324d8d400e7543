/*
 * Failure path for Podcast11061, showing a long unable_to_get_track_info toast with the podcast as
 * Context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11061ErrorRunnable implements Runnable {

    Podcast11061ErrorRunnable(Podcast11061 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows only a toast; no track fields are changed.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Assigned once by the constructor and read by run; Java allows it to be declared after both.
     */
    final Podcast11061 outer;
}
