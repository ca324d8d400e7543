/*
 * Callback for Podcast11055 that runs once a TrackInfo lookup for one AudioItem ends. Before the
 * fields are written it nulls trackInfoTask and pendingTrack. After them it zeroes
 * trackInfoScrollY and sets showingTrackInfo, and showDialog(2) comes last, so every field is
 * assigned before it is called.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the owner's track info fields from item and trackInfo, then shows dialog 2 after removing
 * dialog 3.
 */
final class Podcast11055TrackInfoListener implements TrackInfoListener {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055TrackInfoListener(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null. Title and
		// description still come from item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on both branches.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
