package com.garvalix.alquranfull.quranmp3;

final class Podcast11054$16 implements TrackInfoListener {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054$16(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Podcast11054.access$4700(outer);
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast11054.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast11054.access$4900(outer);
		outer.showDialog(2);
	}
}
