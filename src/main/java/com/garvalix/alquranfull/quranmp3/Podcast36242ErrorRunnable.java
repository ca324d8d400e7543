/*
 * Handles a failed track info lookup for the podcast by closing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36242ErrorRunnable implements Runnable {
	
	final Podcast36242 podcast;
	
	Podcast36242ErrorRunnable(Podcast36242 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Only dialog 3 is removed and a toast is shown; dialog 2 is not opened on this path.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
