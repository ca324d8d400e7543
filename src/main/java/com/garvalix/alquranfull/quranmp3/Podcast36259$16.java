package com.garvalix.alquranfull.quranmp3;

final class Podcast36259$16 implements TrackInfoListener {

	Podcast36259$16(Podcast36259 activity,
			AudioItem audioItem) {
		super();
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.podcast.removeDialog(3);
		Podcast36259.resetTrackInfo(this.podcast);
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
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast36259.refreshTrackInfo(this.podcast);
		// Set before updateTrackInfoView so the view update sees it.
		this.podcast.showingTrackInfo = true;
		Podcast36259.updateTrackInfoView(this.podcast);
		this.podcast.showDialog(2);
	}

	private final Podcast36259 podcast;
	private final AudioItem item;
}
