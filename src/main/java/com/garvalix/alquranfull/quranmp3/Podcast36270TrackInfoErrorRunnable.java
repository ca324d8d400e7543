/*
 * Failure path of a Podcast36270 track-info lookup that touches no track-info field.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner serves as the Toast context.
 */
final class Podcast36270TrackInfoErrorRunnable implements Runnable {

    final Podcast36270 owner;

    Podcast36270TrackInfoErrorRunnable(Podcast36270 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
