package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

// Closes the dialog and tells the user the track info could not be loaded
final class Podcast11070TrackInfoErrorRunnable implements Runnable
{
	final Podcast11070 this$0;

	Podcast11070TrackInfoErrorRunnable(Podcast11070 podcast11070)
	{
		this$0 = podcast11070;
	}

	@Override public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
