/*
 * Handles the tag info returned for one audio item, which may be null. It removes dialog 3 and
 * clears trackInfoTask and pendingTrack. It then fills the activity's track fields from the info
 * and the item, resets the scroll offset, sets showingTrackInfo and shows dialog 2. Every field is
 * assigned before showDialog(2) is called.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11062TrackInfoListener implements TrackInfoListener {

    final Podcast11062 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
        podcast.trackTitle = item.title;
        // A null info blanks artist, album and year so the previous track's values are not shown.
        if (info != null)
        {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // Cleared whatever info holds; title and description always come from the item.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast11062TrackInfoListener(Podcast11062 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
