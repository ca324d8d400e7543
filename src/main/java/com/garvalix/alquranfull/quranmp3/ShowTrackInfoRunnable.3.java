package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 from the item alone, with artist, album and year left empty. Album art is loaded
 * before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Podcast11056 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Podcast11056 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.disconnectFromJukebox();
		owner.loadAlbumArt();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.findAlbumArtForTrackDialog();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
