/*
 * Failure path for Podcast11059's track info request. It shows a long unable_to_get_track_info
 * toast with the owner as Context and writes none of its track fields.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11059ErrorRunnable implements Runnable {
	final Podcast11059 owner;
	
	Podcast11059ErrorRunnable(Podcast11059 podcast) {
		this.owner = podcast;
	}
	@Override
	public final void run() {
                // The dialog closes and a toast reports failure. No track info dialog follows.
                owner.removeDialog(3);
                Toast.makeText(owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
            }
	}
