package com.garvalix.alquranfull.quranmp3;

final class Podcast15926$17 implements Runnable {
    final Podcast15926 podcast;
    final AudioItem item;

    Podcast15926$17(Podcast15926 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the track-info listener does for a null result. Here
        // prepareTrackInfoView runs before the fields are set instead of after
        // updateTrackInfoView.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoView();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
