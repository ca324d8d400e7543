/*
 * Opens dialog 2 for an audio item using only its title and description. It removes dialog 3 and
 * clears trackInfoTask and pendingTrack. It blanks artist, album, year and the shoutcast field,
 * and resets the scroll offset, all before showDialog runs.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11062ShowTrackInfoTask implements Runnable {

    final Podcast11062 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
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

    Podcast11062ShowTrackInfoTask(Podcast11062 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
