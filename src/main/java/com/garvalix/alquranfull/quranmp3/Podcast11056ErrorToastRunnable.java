/*
 * Failure path for Podcast11056's track info request: a long unable_to_get_track_info toast with
 * the owner as Context, leaving the track fields untouched.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11056ErrorToastRunnable implements Runnable {
	private final Podcast11056 owner;

	Podcast11056ErrorToastRunnable(Podcast11056 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Removes dialog 3, as the success paths do, before showing the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
