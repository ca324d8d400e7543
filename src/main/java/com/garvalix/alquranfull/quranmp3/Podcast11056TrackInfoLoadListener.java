/*
 * Callback for Podcast11056 that shows dialog 2 once a TrackInfo lookup for one AudioItem returns.
 * It nulls metadataTask and trackInfoItem, then takes title and description from the item and the
 * tag fields from the TrackInfo. It clears trackShoutcast, zeroes trackInfoScrollY and sets
 * showingTrackInfo before calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11056TrackInfoLoadListener implements TrackInfoListener {
	private final Podcast11056 owner;
	private final AudioItem item;

	Podcast11056TrackInfoLoadListener(Podcast11056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo == null)
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		else
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
