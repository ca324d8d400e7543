/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast, leaving the
 * podcast's track info fields as they were.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11068ErrorRunnable implements Runnable {
	final Podcast11068 podcast;

	Podcast11068ErrorRunnable(Podcast11068 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
