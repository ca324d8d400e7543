/*
 * Closes dialog 3, clears the pending track-info lookup, and fills the podcast screen's track
 * fields from the AudioItem before opening dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only title and description; artist, album, year and shoutcast are always
 * blank.
 */
final class ShowTrackDialogRunnable implements Runnable {
	
	final Podcast11065 podcast; 
	final AudioItem audioItem;
	
	ShowTrackDialogRunnable(Podcast11065 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void run() {
    	
        podcast.removeDialog(3);
        // Clearing both fields marks the lookup as finished.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackTitle = audioItem.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;
        // The new dialog opens scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
