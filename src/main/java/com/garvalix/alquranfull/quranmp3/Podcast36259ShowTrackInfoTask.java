/*
 * Runnable that closes dialog 3 and clears trackInfoTask and pendingTrackItem. It then writes the
 * item's title and description into the activity, resets the scroll and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's own title and description, with every other field blank.
 */
final class Podcast36259ShowTrackInfoTask implements Runnable {

	Podcast36259ShowTrackInfoTask(Podcast36259 activity,
			AudioItem audioItem) {
		super();
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTask = null;
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Scroll goes back to zero rather than keeping the offset left by the previous item.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

	private final Podcast36259 podcast;
	private final AudioItem item;
}
