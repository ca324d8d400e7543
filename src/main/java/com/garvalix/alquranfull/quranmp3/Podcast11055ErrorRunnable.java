/*
 * Failure path for Podcast11055. The owner serves as the toast's Context, and its track fields
 * stay as they were.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Podcast11055ErrorRunnable implements Runnable {
	final Podcast11055 owner;

	Podcast11055ErrorRunnable(Podcast11055 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
