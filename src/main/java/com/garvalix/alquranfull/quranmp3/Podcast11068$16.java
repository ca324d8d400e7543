package com.garvalix.alquranfull.quranmp3;

final class Podcast11068$16 implements TrackInfoListener {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068$16(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed and all track fields are set before showDialog(2). A null trackInfo
		// gives empty strings, not nulls.
		this.podcast.removeDialog(3);
		Podcast11068.access$4700(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}

		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Same order as onTrackInfoLoaded in Podcast11068$16, except access$4900 runs after the
		// fields are set.
		Podcast11068.access$4500(this.podcast);

		this.podcast.showingTrackInfo = true;
		Podcast11068.access$4900(this.podcast);
		this.podcast.showDialog(2);
	}
}
