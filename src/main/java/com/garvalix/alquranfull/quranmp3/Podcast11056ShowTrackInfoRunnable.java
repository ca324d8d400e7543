/*
 * Runnable for Podcast11056, whose fields are named trackTitle, trackArtist and so on. It nulls
 * metadataTask and trackInfoItem, then writes the fields from the item with shoutcast left blank.
 * It zeroes trackInfoScrollY and sets showingTrackInfo before calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 from the item alone, with artist, album and year left empty.
 */
final class Podcast11056ShowTrackInfoRunnable implements Runnable {
	private final Podcast11056 owner;
	private final AudioItem item;

	Podcast11056ShowTrackInfoRunnable(Podcast11056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
