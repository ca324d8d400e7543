package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only title and description; artist, album, year and shoutcast are always
 * blank. Unlike TrackInfoCallback, prepareTrackInfoView runs before the fields are filled.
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
        Podcast11065.clearTrackInfoDialog(podcast);
        Podcast11065.prepareTrackInfoView(podcast);
        podcast.trackTitle = audioItem.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;
        Podcast11065.updateTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
