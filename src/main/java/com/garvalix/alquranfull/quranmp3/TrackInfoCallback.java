package com.garvalix.alquranfull.quranmp3;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Podcast11065 podcast; 
	final AudioItem audioItem;
	
	TrackInfoCallback(Podcast11065 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	/**
	 * Null info leaves artist, album and year blank instead of keeping the previous track's
	 * values. Fields are set before updateTrackInfoFields so dialog 2 shows them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		podcast.removeDialog(3);
		Podcast11065.clearTrackInfoDialog(podcast);
		podcast.trackTitle = audioItem.title;
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = audioItem.description;
		Podcast11065.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		Podcast11065.prepareTrackInfoView(podcast);
		podcast.showDialog(2);
	}
}
