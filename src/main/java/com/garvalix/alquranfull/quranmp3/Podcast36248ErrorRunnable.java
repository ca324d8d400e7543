/*
 * Reports a failed track info lookup to the user without changing anything else on the podcast:
 * none of its track info fields are touched.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36248ErrorRunnable implements Runnable {

	final Podcast36248 podcast;

	Podcast36248ErrorRunnable(Podcast36248 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Removes dialog 3 and shows a long toast in place of the track info dialog.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
