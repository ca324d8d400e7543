/*
 * Callback for Podcast11053 that builds dialog 2 from the bound item and an optional TrackInfo.
 * Before the fields are written it nulls trackInfoTask and trackInfoItem. Afterwards it zeroes
 * trackInfoScrollY and sets showingTrackInfo.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11053TrackInfoListener implements TrackInfoListener {

	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053TrackInfoListener(Podcast11053 podcast, AudioItem audioItem) {

		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		// A null metadata gives empty strings, never null, for artist, album and year.
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
