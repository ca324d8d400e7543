/*
 * Failure path of a track info lookup: it closes dialog 3 and leaves the owner's track info fields
 * and showingTrackInfo as they were.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Podcast11073TrackInfoErrorRunnable implements Runnable {
	final Podcast11073 owner;

	Podcast11073TrackInfoErrorRunnable(Podcast11073 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
