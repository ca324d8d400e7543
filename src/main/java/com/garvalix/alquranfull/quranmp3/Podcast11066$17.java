package com.garvalix.alquranfull.quranmp3;

final class Podcast11066$17 implements Runnable {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066$17(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback display: only the title and description are set, and the other fields are
        // cleared.
        podcast.removeDialog(3);
        podcast.hideRefreshSpinner();
        // This saves the state before the fields below are assigned.
        podcast.saveTrackInfoState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
