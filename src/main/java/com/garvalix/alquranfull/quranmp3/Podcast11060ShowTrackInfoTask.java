package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast to empty strings.
 */
final class Podcast11060ShowTrackInfoTask implements Runnable {
    final Podcast11060 this$0;
    final AudioItem val$item;

    Podcast11060ShowTrackInfoTask(Podcast11060 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
