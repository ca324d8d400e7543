/*
 * Tag-info callback for one audio item on Podcast11065. It removes dialog 3 and clears
 * trackInfoTask and trackInfoItem. It takes title and description from the item and the other tags
 * from the info when present. It then blanks the shoutcast field, resets the scroll offset and
 * shows dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11065TrackInfoCallback implements TrackInfoListener {
	
	final Podcast11065 podcast; 
	final AudioItem audioItem;
	
	Podcast11065TrackInfoCallback(Podcast11065 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	/**
	 * Null info leaves artist, album and year blank instead of keeping the previous track's
	 * values. Fields are set before dialog 2 is shown, so it shows them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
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
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
