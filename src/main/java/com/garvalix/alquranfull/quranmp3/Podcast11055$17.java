package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's title and description, with every tag field blank. access$4900 runs before
 * the fields are filled here.
 */
final class Podcast11055$17 implements Runnable {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055$17(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Podcast11055.access$4700(this.owner);
		Podcast11055.access$4900(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast11055.access$4500(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
