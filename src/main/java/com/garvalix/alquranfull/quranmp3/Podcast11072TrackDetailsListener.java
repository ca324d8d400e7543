/*
 * Success path of one item's lookup: it closes dialog 3, resets the owner's state, fills the
 * fields from the item and the optional TrackInfo, calls prepareTrackInfo, and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11072TrackDetailsListener implements TrackInfoListener {
	final Podcast11072 owner;
	final AudioItem item;
	
	Podcast11072TrackDetailsListener(Podcast11072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set empty, so values from an earlier
		// track do not show.
		if (trackInfo != null) {
			// Copied unchanged, so a null artist inside a non-null trackInfo stays null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after every field is assigned, at the same point as in the reset runnable.
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
