/*
 * Runnable used by Podcast11052 to show dialog 2 from one AudioItem alone, with no TrackInfo
 * involved.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11052ShowTrackInfoRunnable implements Runnable {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052ShowTrackInfoRunnable(Podcast11052 podcast, AudioItem item) {
		this.podcast = podcast;
		audioItem = item;
	}

	/**
	 * Shows the info dialog with only the title and description filled. The other fields are cleared, and
	 * the pending request is cancelled first.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.cancelTrackInfoRequest();
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		// Static helper that takes the podcast as its argument; it is called only after all six
		// fields have been written above.
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
