package com.garvalix.alquranfull.quranmp3;

final class Podcast11054$17 implements Runnable {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054$17(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast11054.access$4700(outer);
		Podcast11054.access$4900(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast11054.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
