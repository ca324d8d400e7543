package com.garvalix.alquranfull.quranmp3;

final class Podcast11053$17 implements Runnable {

	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053$17(Podcast11053 podcast, AudioItem audioItem) {

		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackState();
		// The state is saved right after the reset, before the title and description are filled.
		// Artist, album and year are always blank here.
		podcast.saveTrackInfoState();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
