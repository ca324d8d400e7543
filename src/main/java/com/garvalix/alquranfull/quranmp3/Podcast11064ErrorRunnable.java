/*
 * Runnable on the owner screen that removes dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11064ErrorRunnable implements Runnable {

	final Podcast11064 owner;

	Podcast11064ErrorRunnable(Podcast11064 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
