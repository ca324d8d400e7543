/*
 * Opens dialog 2 for one audio item when no lookup result is at hand, after resetting the
 * podcast's shared track info fields.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36248ShowTrackInfoTask implements Runnable {

	final Podcast36248 podcast;
	final AudioItem item;

	Podcast36248ShowTrackInfoTask(Podcast36248 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Same display as the track info callback but with no lookup data. Only the item's title and
	 * description are filled.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Clearing the task and gettingTrackItem ends the pending lookup before the new values go
		// in.
		podcast.trackInfoTask = null;
		podcast.gettingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll offset restarts at 0.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
