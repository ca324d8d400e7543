package com.garvalix.alquranfull.quranmp3;

final class Podcast36441$17 implements Runnable {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441$17(Podcast36441 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast36441.resetTrackInfo(this.podcast);
        Podcast36441.refreshTrackInfoView(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast36441.applyTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
