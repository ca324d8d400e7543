/*
 * Runnable for a failed Podcast36441 track-info lookup that changes no track-info field, nor
 * trackInfoTask or gettingTrackInfoItem.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36441ErrorRunnable implements Runnable {
    final Podcast36441 podcast;

    Podcast36441ErrorRunnable(Podcast36441 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
