/*
 * Fallback for one item without tag data. It closes dialog 3, clears the owner's state and
 * refreshes the dialog. It then sets the title and description from the item, blanks the rest, and
 * shows dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's title and description. Unlike Podcast11073TrackInfoCallback, refreshTrackInfoDialog()
 * runs before the fields are filled.
 */
final class Podcast11073TrackInfoRunnable implements Runnable {
	final Podcast11073 owner;
	final AudioItem item;

	Podcast11073TrackInfoRunnable(Podcast11073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Show the track info dialog with only the item's own title and description.
		owner.clearTrackInfoState();
		// Runs before this method writes any trackInfo field.
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
