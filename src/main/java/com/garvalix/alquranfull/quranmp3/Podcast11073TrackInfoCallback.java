/*
 * Success path of one item's lookup. It closes dialog 3, clears the owner's state and fills the
 * fields from the item and the optional TrackInfo. It then calls prepareTrackInfoFields, sets
 * showingTrackInfo, refreshes the dialog and shows dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * The dialog is still shown when trackInfo is null, with artist, album and year left blank.
 */
final class Podcast11073TrackInfoCallback implements TrackInfoListener {
	final Podcast11073 owner;
	final AudioItem item;

	Podcast11073TrackInfoCallback(Podcast11073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// Fill in the track info fields and show the track info dialog.
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Copied as given, so only a null trackInfo as a whole becomes empty strings.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		// Called after every field is set and after showingTrackInfo is already true.
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
