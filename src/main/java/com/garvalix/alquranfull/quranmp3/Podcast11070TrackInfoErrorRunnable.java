package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

// Closes the dialog and tells the user the track info could not be loaded
final class Podcast11070TrackInfoErrorRunnable implements Runnable
{
	final Podcast11070 podcast;

	Podcast11070TrackInfoErrorRunnable(Podcast11070 podcast)
	{
		this.podcast = podcast;
	}

	@Override public final void run()
	{
		podcast.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
