/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast with the owner as
 * Context, leaving all track info fields untouched.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Closes the same dialog the other track-info handlers close, then shows a long toast.
 */
final class Podcast11072TrackInfoErrorRunnable implements Runnable {
	final Podcast11072 owner;
	
	Podcast11072TrackInfoErrorRunnable(Podcast11072 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
