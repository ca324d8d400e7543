/*
 * Runnable for a failed lookup on Podcast36259: it shows unable_to_get_track_info as a long toast
 * and leaves every track-info field as it was.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36259ErrorRunnable implements Runnable {

	Podcast36259ErrorRunnable(Podcast36259 activity) {
		super();
		this.podcast = activity;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	private final Podcast36259 podcast;
}
