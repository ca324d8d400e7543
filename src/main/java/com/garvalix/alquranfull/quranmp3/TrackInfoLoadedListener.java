package com.garvalix.alquranfull.quranmp3;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	TrackInfoLoadedListener(Podcast11052 podcast11052, AudioItem audioitem) {
		podcast = podcast11052;
		audioItem = audioitem;
	}

	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.trackTitle = audioItem.title;
		// Without track info, artist, album and year are cleared so values from an earlier track
		// do not remain.
		if (trackinfo != null) {
			podcast.trackArtist = trackinfo.artist;
			podcast.trackAlbum = trackinfo.album;
			podcast.trackYear = trackinfo.year;
		} else {
			Podcast11052 mainactivity1 = podcast;
			String s = "";
			mainactivity1.trackArtist = s;
			podcast.trackAlbum = s;
			podcast.trackYear = s;
		}
		Podcast11052 mainactivity2 = podcast;
		String s1 = "";
		// The comment field is always cleared, whether or not track info arrived.
		mainactivity2.trackComment = s1;
		podcast.trackUrl = audioItem.url;
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.trackInfoReady = true;
		podcast.cancelTrackInfoRequest();
		podcast.showDialog(2);
	}
}
