/*
 * Shows dialog 2 for one audio item without lookup data, after resetting the podcast's shared
 * track info fields from that item alone.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15928ShowTrackInfoTask implements Runnable {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928ShowTrackInfoTask(Podcast15928 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This matches the TrackInfoListener path but never has track info, so only the item's
        // title and description are filled in.
        podcast.removeDialog(3);
        // Clearing the task and the pending item ends the current lookup before the new values are
        // written.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset starts again at 0 for the new text.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
