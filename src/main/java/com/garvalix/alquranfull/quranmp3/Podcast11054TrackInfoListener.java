/*
 * Callback for Podcast11054 that receives a TrackInfo for one AudioItem and shows dialog 2. It
 * removes dialog 3, nulls trackInfoTask and pendingTrack, and fills the six fields. It then zeroes
 * trackInfoScrollY and sets showingTrackInfo before calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11054TrackInfoListener implements TrackInfoListener {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054TrackInfoListener(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// Title and description always come from the item. With no info, artist, album and year
		// become empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches, so TrackInfo never feeds it.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
