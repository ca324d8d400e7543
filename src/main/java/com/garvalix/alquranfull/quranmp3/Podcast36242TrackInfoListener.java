/*
 * Applies the result of one track info lookup to the podcast: dialog 3 is closed, the shared
 * fields are rebuilt from the result and the item, and dialog 2 is shown.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36242TrackInfoListener implements TrackInfoListener {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242TrackInfoListener(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		
		// Ends the lookup task first, while the pending item is cleared only just before dialog 2
		// opens.
		podcast.clearTrackInfoTask();
	
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so none of them carry over from a
		// previous track. Title and description always come from the item.
		if (trackInfo != null) {
		    podcast.trackInfoArtist = trackInfo.artist;
		    podcast.trackInfoAlbum = trackInfo.album;
		    podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
		    podcast.trackInfoAlbum = "";
		    podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position resets for the new text.
		podcast.resetTrackInfoScroll();
		
		podcast.showingTrackInfo = true;
		podcast.clearPendingTrackItem();
		podcast.showDialog(2);
	}
}
