package com.garvalix.alquranfull.quranmp3;

final class Podcast11068$17 implements Runnable {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068$17(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no track info, this fills the dialog from the item's own title and description and
		// leaves artist, album and year empty.
		this.podcast.removeDialog(3);
		Podcast11068.access$4700(this.podcast);
		Podcast11068.access$4900(this.podcast);

		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast11068.access$4500(this.podcast);

		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
