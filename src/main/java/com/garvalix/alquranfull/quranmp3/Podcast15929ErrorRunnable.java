/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long
 * unable_to_get_track_info toast on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast15929ErrorRunnable implements Runnable
{
	final Podcast15929 podcast;

	Podcast15929ErrorRunnable(Podcast15929 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
