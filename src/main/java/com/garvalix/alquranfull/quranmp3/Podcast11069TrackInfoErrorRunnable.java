/*
 * Failure path for a track info lookup: it closes dialog 3 and shows a long toast, and does not
 * touch the page's track info fields or trackInfoShowing.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11069TrackInfoErrorRunnable implements Runnable {
	
	private Podcast11069 outer;

	Podcast11069TrackInfoErrorRunnable(Podcast11069 aParentPage) {
		super();
		outer = aParentPage;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
    	// The parent page doubles as the Context the toast needs.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
