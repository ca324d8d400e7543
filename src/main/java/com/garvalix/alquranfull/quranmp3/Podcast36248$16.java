package com.garvalix.alquranfull.quranmp3;

final class Podcast36248$16 implements TrackInfoListener {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248$16(Podcast36248 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and shows dialog 2 with the lookup data. A null result blanks artist, album
	 * and year. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast36248.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36248.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast36248.access$4900(podcast);
		podcast.showDialog(2);
	}

}
