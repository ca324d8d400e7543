/*
 * Shows dialog 2 for one item without looking up any tag data. It clears the pending lookup state,
 * copies the title and description from the item, and resets the scroll position.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11066ShowTrackInfoTask implements Runnable {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066ShowTrackInfoTask(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback display: only the title and description are set, and the other fields are
        // cleared.
        podcast.removeDialog(3);
        // Both references to the pending lookup and its item are dropped before the dialog opens.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
