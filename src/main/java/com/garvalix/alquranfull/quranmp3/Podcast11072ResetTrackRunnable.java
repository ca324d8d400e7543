/*
 * Fallback for one item: it closes dialog 3, resets the owner's track info state, and sets the
 * title and description from the item with the other fields blank. It then calls prepareTrackInfo
 * and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * This fills the info dialog with only the item's title and description.
 */
final class Podcast11072ResetTrackRunnable implements Runnable {
	final Podcast11072 owner;
	final AudioItem item;
	
	Podcast11072ResetTrackRunnable(Podcast11072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
