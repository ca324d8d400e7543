package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the track-info fields from the bound item plus tag info, removes dialog 3 and then shows
 * dialog 2.
 */
final class Podcast11060TrackInfoListener implements TrackInfoListener {
    final Podcast11060 this$0;
    final AudioItem val$item;

    Podcast11060TrackInfoListener(Podcast11060 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackTitle = val$item.title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so dialog creation sees it.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
