/*
 * Opens dialog 2 for one audio item without lookup data: the podcast's track info fields get the
 * item's title and description, and every other text is emptied.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36247ShowTrackInfoTask
        implements Runnable {
    final Podcast36247 podcast;
        final AudioItem item;
        
    Podcast36247ShowTrackInfoTask(Podcast36247 podcast, AudioItem item) {
		this.podcast = podcast;
                this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Task and pending item are cleared, which ends the lookup.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset restarts at 0.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
