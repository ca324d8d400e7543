/*
 * Fallback runnable bound to one item: it closes dialog 3, drops the pending lookup task and item,
 * fills the page's fields from the item alone, and opens dialog 2 with the scroll reset.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows the track dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked, and no info lookup is made.
 */
final class Podcast11069ShowTrackInfoRunnable implements Runnable {
	
	private Podcast11069 outer;
	private AudioItem item;

	Podcast11069ShowTrackInfoRunnable(Podcast11069 aParentPage, AudioItem aTrack) {
		super();
		outer = aParentPage;
		item = aTrack;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set just before showDialog(2), so it is already true when the dialog is
		// requested.
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
