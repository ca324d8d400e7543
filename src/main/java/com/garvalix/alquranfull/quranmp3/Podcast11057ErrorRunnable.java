/*
 * Failure path for Podcast11057. It passes the podcast as the toast's Context and leaves its track
 * fields as they were.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast11057ErrorRunnable implements Runnable {

final Podcast11057 podcast;

Podcast11057ErrorRunnable(	final Podcast11057 podcast) {
	this.podcast = podcast;
}

@Override
public final void run() {
	podcast.removeDialog(3);
	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
}
}
