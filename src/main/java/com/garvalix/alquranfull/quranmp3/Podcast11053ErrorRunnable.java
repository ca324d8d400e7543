/*
 * Failure path for Podcast11053: shows a long unable_to_get_track_info toast, using the podcast as
 * the Context, and changes no track fields.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11053ErrorRunnable implements Runnable {
	final Podcast11053 podcast;

	Podcast11053ErrorRunnable(Podcast11053 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here as in the other outcomes, then the failure toast is shown.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
