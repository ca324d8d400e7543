package com.garvalix.alquranfull.quranmp3;

final class Podcast11052TrackInfoLoadedListener implements TrackInfoListener {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052TrackInfoLoadedListener(Podcast11052 podcast11052, AudioItem audioitem) {
		podcast = podcast11052;
		audioItem = audioitem;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.trackInfoTitle = audioItem.title;
		// Without track info, artist, album and year are cleared so values from an earlier track
		// do not remain.
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			Podcast11052 mainactivity1 = podcast;
			String s = "";
			mainactivity1.trackInfoArtist = s;
			podcast.trackInfoAlbum = s;
			podcast.trackInfoYear = s;
		}
		Podcast11052 mainactivity2 = podcast;
		String s1 = "";
		// The comment field is always cleared, whether or not track info arrived.
		mainactivity2.trackInfoShoutcast = s1;
		podcast.trackInfoDescription = audioItem.description;
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.cancelTrackInfoRequest();
		podcast.showDialog(2);
	}
}
