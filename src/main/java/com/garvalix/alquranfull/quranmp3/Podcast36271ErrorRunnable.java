/*
 * Runnable for a failed Podcast36271 track-info lookup. It shows unable_to_get_track_info as a
 * long toast without touching infoTask, pendingInfoItem or any track-info field.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Failure path: drops the pending dialog and tells the user with a toast.
 */
final class Podcast36271ErrorRunnable implements Runnable {
    final Podcast36271 owner;

    Podcast36271ErrorRunnable(Podcast36271 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
