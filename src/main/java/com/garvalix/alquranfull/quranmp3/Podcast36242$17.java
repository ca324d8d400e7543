package com.garvalix.alquranfull.quranmp3;

final class Podcast36242$17 implements Runnable {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242$17(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast36242.access$4700(podcast);
		Podcast36242.access$4900(podcast);
	
		// Every track-info field except title and description is blanked, so nothing from a
		// previous track is shown.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36242.access$4500(podcast);
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
