/*
 * Success path for a track info lookup on one item. It clears the pending item and task and copies
 * the title and description from the item. It takes artist, album and year from trackInfo when
 * present, then opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11068TrackInfoListener implements TrackInfoListener {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068TrackInfoListener(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and all track fields are set before showDialog(2). A null trackInfo
		// gives empty strings, not nulls.
		this.podcast.removeDialog(3);
		this.podcast.pendingItem = null;
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			// Values are copied unchanged, so a null field inside a non-null trackInfo stays null.
			// Only a missing trackInfo becomes empty strings.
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
		// Same steps as Podcast11068ShowTrackInfoTask, with artist, album and year from the tags.
		this.podcast.trackInfoScrollY = 0;

		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
