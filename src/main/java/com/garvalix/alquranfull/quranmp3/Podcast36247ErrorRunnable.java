/*
 * On a failed track info lookup, closes dialog 3 on the podcast and shows a long
 * unable_to_get_track_info toast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36247ErrorRunnable
        implements Runnable {
    final Podcast36247 podcast;
    
    Podcast36247ErrorRunnable(Podcast36247 podcast) {
		this.podcast = podcast;
    }

	@Override
	public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
