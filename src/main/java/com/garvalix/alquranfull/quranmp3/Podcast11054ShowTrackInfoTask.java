/*
 * Runnable for Podcast11054 that shows dialog 2 from one AudioItem without tag data. It nulls
 * trackInfoTask and pendingTrack, then sets title and description from the item and leaves artist,
 * album, year and shoutcast blank. It zeroes trackInfoScrollY and sets showingTrackInfo before
 * calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11054ShowTrackInfoTask implements Runnable {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054ShowTrackInfoTask(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
