package com.garvalix.alquranfull.quranmp3;

final class Podcast11053$16 implements TrackInfoListener {

	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053$16(Podcast11053 podcast, AudioItem audioItem) {

		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		podcast.removeDialog(3);
		podcast.resetTrackState();
		podcast.trackInfoTitle = item.title;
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
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.saveTrackInfoState();
		podcast.showDialog(2);
	}
}
