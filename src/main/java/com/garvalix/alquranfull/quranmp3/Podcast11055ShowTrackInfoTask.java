/*
 * Runnable for Podcast11055 used when only the AudioItem is known. It nulls trackInfoTask and
 * pendingTrack before writing the fields and zeroes trackInfoScrollY. showingTrackInfo is set to
 * true before showDialog(2), so the flag is already on when dialog 2 is requested.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's title and description, with every tag field blank.
 */
final class Podcast11055ShowTrackInfoTask implements Runnable {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055ShowTrackInfoTask(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
