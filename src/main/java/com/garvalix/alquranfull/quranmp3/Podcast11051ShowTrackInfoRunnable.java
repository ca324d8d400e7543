/*
 * Runnable that shows dialog 2 for one AudioItem when no tag data is used. It removes dialog 3 and
 * dismisses progress, then calls resetTrackInfoState before writing the shared trackInfo fields.
 * It refreshes them with updateTrackInfoFields and sets showingTrackInfo before calling
 * showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows only the item's own title and description, with artist, album and year left blank.
 */
final class Podcast11051ShowTrackInfoRunnable implements Runnable {

	private final Podcast11051 podcast;
	private final AudioItem item;

	Podcast11051ShowTrackInfoRunnable(
		final Podcast11051 podcastInitializer,
		final AudioItem audioItemInitializer
	) {
		this.podcast = podcastInitializer;
		this.item = audioItemInitializer;
	}

	@Override
	public void run() {
		// Remove the old progress dialog.
		podcast.removeDialog(3);
		podcast.dismissTrackProgress();

		// Fill the track info from the item.
		podcast.resetTrackInfoState();
		podcast.trackInfoTitle = item.title;
		// Blank strings, not null, replace whatever artist, album and year the podcast held from
		// an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Populate the TrackDialog.
		podcast.updateTrackInfoFields();

		// Show the track info dialog.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
