/*
 * Runnable that closes dialog 3 on Podcast36441 and clears trackInfoTask and gettingTrackInfoItem.
 * It sets title and description from the item, resets the scroll, and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36441ShowTrackInfoTask implements Runnable {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441ShowTrackInfoTask(Podcast36441 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.gettingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // Blanked so no values from a previous track carry into the dialog.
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
