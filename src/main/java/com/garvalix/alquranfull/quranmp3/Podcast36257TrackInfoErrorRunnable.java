/*
 * Failure path of a track-info lookup: it shows unable_to_get_track_info as a long toast, with the
 * podcast as context.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast36257TrackInfoErrorRunnable implements Runnable
{
	final Podcast36257 podcast;
	Podcast36257TrackInfoErrorRunnable( Podcast36257 podcast )
	{
		super();
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
    {
        // Closes the progress dialog before reporting that track info is unavailable.
        podcast.removeDialog( 3 );
        // No track-info field changes here, so the last values stay as they were.
        Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
