package com.garvalix.alquranfull.quranmp3;

final class ResetTrackInfoRunnable implements Runnable {
    final Podcast11071 podcast;
    final AudioItem item;

    ResetTrackInfoRunnable(Podcast11071 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        Podcast11071.access$4700(podcast);

        Podcast11071.access$4900(podcast);

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        Podcast11071.access$4500(podcast);
        podcast.trackInfoShowing = true;

        podcast.showDialog(2);

    }

}
