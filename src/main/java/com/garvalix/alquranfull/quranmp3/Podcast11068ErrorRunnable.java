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
		// The 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
