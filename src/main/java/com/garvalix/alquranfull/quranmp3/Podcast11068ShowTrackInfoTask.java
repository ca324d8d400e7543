/*
 * Fallback that opens dialog 2 for one item without tag data, after clearing the pending item and
 * lookup task and resetting the scroll position to 0.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11068ShowTrackInfoTask implements Runnable {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068ShowTrackInfoTask(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no track info, this fills the dialog from the item's own title and description and
		// leaves artist, album and year empty.
		this.podcast.removeDialog(3);
		// Both pending references are cleared before any field is written, in the same order as
		// the success listener.
		this.podcast.pendingItem = null;
		this.podcast.trackInfoTask = null;

		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;

		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
