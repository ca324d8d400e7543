/*
 * Failure path for Podcast11052's track info request: it drops dialog 3 and shows a long
 * unable_to_get_track_info toast, with the podcast itself as the Context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11052ErrorToastRunnable implements Runnable {
	final Podcast11052 podcast;
	
	Podcast11052ErrorToastRunnable(Podcast11052 podcast)
	{
		this.podcast = podcast;
	}

	/**
	 * Toast needs a thread with a Looper, so this must run on the UI thread.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
