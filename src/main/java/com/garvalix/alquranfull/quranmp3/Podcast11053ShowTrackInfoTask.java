/*
 * Runnable for Podcast11053 that shows dialog 2 from one AudioItem with no tag data. It first
 * nulls trackInfoTask and trackInfoItem, then writes the six fields and resets trackInfoScrollY to
 * 0. showingTrackInfo is set before showDialog(2) is called.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11053ShowTrackInfoTask implements Runnable {

	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053ShowTrackInfoTask(Podcast11053 podcast, AudioItem audioItem) {

		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		// Artist, album and year are always blank here.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
