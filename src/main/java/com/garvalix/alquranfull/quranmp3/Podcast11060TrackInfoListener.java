/*
 * Callback for Podcast11060 run when a TrackInfo lookup for one AudioItem ends. trackInfoTask and
 * pendingInfoItem are nulled first, and title and description always come from the item. A null
 * info gives empty artist, album and year instead of null, trackShoutcast is cleared either way,
 * and trackInfoScrollY is reset to 0.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the track-info fields from the bound item plus tag info, removes dialog 3 and then shows
 * dialog 2.
 */
final class Podcast11060TrackInfoListener implements TrackInfoListener {
    final Podcast11060 podcast;
    final AudioItem item;

    Podcast11060TrackInfoListener(Podcast11060 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingInfoItem = null;
        podcast.trackTitle = item.title;
        if (info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // Set before showDialog so dialog creation sees it.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
