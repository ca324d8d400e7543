package com.garvalix.alquranfull.quranmp3;

final class Podcast16229ShowTrackInfoTask implements Runnable {
    final AudioItem val$audioItem;
    final Podcast16229 val$podcast;

    Podcast16229ShowTrackInfoTask(Podcast16229 podcast, AudioItem item) {
        val$podcast = podcast;
        val$audioItem = item;
    }

    @Override
    public final void run() {
        val$podcast.removeDialog(3);

        Podcast16229.clearTrackInfoState(val$podcast);

        // Artist, album and year are always empty.

        val$podcast.trackInfoTitle = val$audioItem.title;

        val$podcast.trackInfoArtist = "";
        val$podcast.trackInfoAlbum = "";
        val$podcast.trackInfoYear = "";

        val$podcast.trackInfoShoutcast = "";
        val$podcast.trackInfoDescription = val$audioItem.description;

        Podcast16229.updateTrackInfoDisplay(val$podcast);

        val$podcast.showingTrackInfo = true;
        val$podcast.showDialog(2);
    }
}
