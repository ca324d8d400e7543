/*
 * Callback for Podcast11052 that turns a TrackInfo result into dialog 2. It removes dialog 3 and
 * hides progress, then writes the fields. It calls the static updateTrackInfoFields, sets
 * showingTrackInfo, cancels the request and finally shows the dialog.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11052TrackInfoLoadedListener implements TrackInfoListener {
	
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052TrackInfoLoadedListener(Podcast11052 podcast, AudioItem item) {
		this.podcast = podcast;
		audioItem = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.hideProgress();
		podcast.trackInfoTitle = audioItem.title;
		// Without track info, artist, album and year are cleared so values from an earlier track
		// do not remain.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The comment field is always cleared, whether or not track info arrived.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		Podcast11052.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		// The request is cancelled only after the fields are filled.
		// Podcast11052ShowTrackInfoRunnable cancels it before filling them.
		podcast.cancelTrackInfoRequest();
		podcast.showDialog(2);
	}
}
