package com.garvalix.alquranfull.quranmp3;

final class Podcast11061$17 implements Runnable {

    Podcast11061$17(Podcast11061 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.removeTrackDownloadDialogs();

        outer.removePlaylistRegenerationDialogs();

        // This follows the same path as a null-info result in Podcast11061$16, but every tag field
        // except title and description is always blank here.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;

        outer.handleAudioPlayerChanges();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;

    final Podcast11061 outer;
}
