/*
 * Opens dialog 2 for one item using only its title and description. It clears the pending task and
 * item, blanks artist, album, year and shoutcast, and resets the scroll to 0.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15926ShowTrackInfoTask implements Runnable {
    final Podcast15926 podcast;
    final AudioItem item;

    Podcast15926ShowTrackInfoTask(Podcast15926 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the track-info listener does for a null result.
        this.podcast.removeDialog(3);
        // Both pending references are dropped before any field is written.
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
