/*
 * Callback that turns a TrackInfo result for one AudioItem into dialog 2. Title and description
 * always come from the item, artist, album and year come from the TrackInfo when present, and the
 * shoutcast field is cleared. The fields are written, then updateTrackInfoFields is called, then
 * showingTrackInfo is set, and showDialog(2) comes last.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11051TrackInfoLoadListener implements TrackInfoListener {

	private final Podcast11051 podcast;
	private final AudioItem item;

	Podcast11051TrackInfoLoadListener(final Podcast11051 podcastInitializer,
			final AudioItem audioItemInitializer) {
		this.podcast = podcastInitializer;
		this.item = audioItemInitializer;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the old progress dialog.
		podcast.removeDialog(3);
		podcast.dismissTrackProgress();

		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description still come from
		// the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Called only after all six trackInfo fields have been assigned in this method.
		podcast.updateTrackInfoFields();

		// Show the track info dialog.
		podcast.showingTrackInfo = true;
		// Here the state is reset after the fields are filled. Podcast11051ShowTrackInfoRunnable resets before
		// filling them.
		podcast.resetTrackInfoState();
		podcast.showDialog(2);
	}

}
