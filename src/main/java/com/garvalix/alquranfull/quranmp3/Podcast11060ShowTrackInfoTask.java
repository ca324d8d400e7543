/*
 * Runnable for Podcast11060 used when only the AudioItem is known. It nulls trackInfoTask and
 * pendingInfoItem before writing the fields, then zeroes trackInfoScrollY. It matches the
 * null-info branch of Podcast11060TrackInfoListener.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast to empty strings.
 */
final class Podcast11060ShowTrackInfoTask implements Runnable {
    final Podcast11060 podcast;
    final AudioItem item;

    Podcast11060ShowTrackInfoTask(Podcast11060 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingInfoItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
