/*
 * Failure path for Podcast11054's track info request. It ends in a long toast with the podcast as
 * Context and makes no change to the track fields.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11054ErrorRunnable implements Runnable {
	final Podcast11054 outer;

	Podcast11054ErrorRunnable(Podcast11054 podcast) {
		outer = podcast;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info is unavailable.
		outer.removeDialog(3);
		Toast
		.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
