package com.garvalix.alquranfull.quranmp3;

final class Podcast36242$16 implements TrackInfoListener {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242$16(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		
		Podcast36242.access$4700(podcast);
	
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so none of them carry over from a
		// previous track. Title and description always come from the item.
		if (trackInfo != null) {
		    podcast.trackInfoArtist = trackInfo.artist;
		    podcast.trackInfoAlbum = trackInfo.album;
		    podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
		    podcast.trackInfoAlbum = "";
		    podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36242.access$4500(podcast);
		
		podcast.showingTrackInfo = true;
		Podcast36242.access$4900(podcast);
		podcast.showDialog(2);
	}
}
