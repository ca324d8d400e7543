/*
 * Leaves every track info field and showingTrackInfo as they were. The podcast itself is the
 * Context passed to the toast.
 */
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
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
