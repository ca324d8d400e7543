/*
 * Callback for Podcast11057 that builds dialog 2 from one AudioItem and an optional TrackInfo. It
 * follows the same sequence as Podcast11057ShowTrackInfoTask: resetTrackInfo, the field writes,
 * refreshTrackInfo, showingTrackInfo and showDialog(2). The difference is that artist, album and
 * year come from the TrackInfo when it is not null.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11057TrackInfoListener implements TrackInfoListener {

final Podcast11057 podcast;
final AudioItem item;

 Podcast11057TrackInfoListener(	final Podcast11057 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before any field is reset, and dialog 2 is shown only after the
		// state has been saved.
		podcast.removeDialog(3);
		Podcast11057.resetTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with blank artist, album and year and with
			// title and description taken from item.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Called after every field, including shoutcast and description, has been assigned.
		Podcast11057.refreshTrackInfo(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
