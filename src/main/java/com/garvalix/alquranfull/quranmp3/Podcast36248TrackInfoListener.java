/*
 * Turns one track info lookup result into dialog 2 on the podcast by filling its shared track info
 * fields. The show-track-info task fills them the same way with no result.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36248TrackInfoListener implements TrackInfoListener {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248TrackInfoListener(Podcast36248 podcast, AudioItem item) {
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
		// The finished lookup's task and gettingTrackItem are cleared before any value is written.
		podcast.trackInfoTask = null;
		podcast.gettingTrackItem = null;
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
		// The Shoutcast text is always emptied here.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
