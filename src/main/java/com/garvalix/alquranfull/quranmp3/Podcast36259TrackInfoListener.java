/*
 * Applies a lookup result for one item to Podcast36259. It closes dialog 3, drops trackInfoTask
 * and pendingTrackItem, sets every track-info field and the scroll offset, then opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36259TrackInfoListener implements TrackInfoListener {

	Podcast36259TrackInfoListener(Podcast36259 activity,
			AudioItem audioItem) {
		super();
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.podcast.removeDialog(3);
		// Both references are nulled before the fields change, so nothing still points at the
		// finished lookup when dialog 2 opens.
		this.podcast.trackInfoTask = null;
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// Shoutcast is empty whatever trackInfo holds, and the scroll below restarts at zero.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

	private final Podcast36259 podcast;
	private final AudioItem item;
}
