/*
 * Fallback for one item without tag data. It closes dialog 3 and clears the lookup task and
 * pending item through the podcast's helpers. It fills the title and description from the item,
 * blanks the rest, resets the scroll and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11071ResetTrackInfoRunnable implements Runnable {
    final Podcast11071 podcast;
    final AudioItem item;

    Podcast11071ResetTrackInfoRunnable(Podcast11071 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();

        podcast.clearPendingTrackItem();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.resetTrackInfoScroll();
        podcast.trackInfoShowing = true;

        podcast.showDialog(2);

    }

}
