package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only item's title and description. All other track info fields are blanked.
 */
final class Podcast15925$17 implements Runnable {
    final Podcast15925 podcast;
    final AudioItem item;

    Podcast15925$17(Podcast15925 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast15925.access$4700(this.podcast);
        // Unlike the listener version, access$4900 is called here before the fields are filled.
        Podcast15925.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast15925.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
