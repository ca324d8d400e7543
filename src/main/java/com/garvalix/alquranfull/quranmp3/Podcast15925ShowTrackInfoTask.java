/*
 * Fallback for one item without tag data: it closes dialog 3, drops the pending task and track,
 * fills the title and description from the item, resets infoScrollY to 0, and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only item's title and description. All other track info fields are blanked.
 */
final class Podcast15925ShowTrackInfoTask implements Runnable {
    final Podcast15925 podcast;
    final AudioItem item;

    Podcast15925ShowTrackInfoTask(Podcast15925 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Pending references are cleared before any field is written, in the same order as the
        // success listener.
        this.podcast.pendingTask = null;
        this.podcast.pendingTrack = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
