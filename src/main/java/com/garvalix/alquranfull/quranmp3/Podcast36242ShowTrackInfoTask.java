/*
 * Opens dialog 2 for one audio item without lookup data, using only the item's title and
 * description.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36242ShowTrackInfoTask implements Runnable {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242ShowTrackInfoTask(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Both helpers end the pending lookup before the new values are written.
		podcast.clearTrackInfoTask();
		podcast.clearPendingTrackItem();
	
		// Every track-info field except title and description is blanked, so nothing from a
		// previous track is shown.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position is reset once the new text is in place.
		podcast.resetTrackInfoScroll();
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
