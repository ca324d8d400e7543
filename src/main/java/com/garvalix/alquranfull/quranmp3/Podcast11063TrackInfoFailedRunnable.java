/*
 * Runnable bound to a Podcast11063 activity. Dialog 3 is removed before a long toast with the
 * unable_to_get_track_info string is shown, using the activity as context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Podcast11063TrackInfoFailedRunnable
	implements Runnable
{

	private final Podcast11063 activity;
	
	Podcast11063TrackInfoFailedRunnable(Podcast11063 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
