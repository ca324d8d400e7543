package com.garvalix.alquranfull.quranmp3;

final class Podcast36248$17 implements Runnable {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248$17(Podcast36248 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Same display as the track info callback but with no lookup data. Only the item's title and
	 * description are filled.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast36248.access$4700(podcast);
		Podcast36248.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36248.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
