package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the owner's track info fields from item and trackInfo, then shows dialog 2 after removing
 * dialog 3.
 */
final class Podcast11055$16 implements TrackInfoListener {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055$16(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Podcast11055.access$4700(this.owner);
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
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast11055.access$4500(this.owner);
		this.owner.showingTrackInfo = true;
		Podcast11055.access$4900(this.owner);
		this.owner.showDialog(2);
	}
}
