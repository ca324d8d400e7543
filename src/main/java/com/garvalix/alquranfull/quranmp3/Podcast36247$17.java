package com.garvalix.alquranfull.quranmp3;

final class Podcast36247$17
        implements Runnable {
    final Podcast36247 podcast;
        final AudioItem item;
        
    Podcast36247$17(Podcast36247 podcast, AudioItem item) {
		this.podcast = podcast;
                this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.stopRefreshAnimation();
        podcast.resetTrackInfoState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
