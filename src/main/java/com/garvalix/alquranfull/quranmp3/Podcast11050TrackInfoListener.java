/*
 * Handles a finished track info lookup on the Podcast11050 screen: copies artist, album and year
 * from trackInfo into the screen's fields, takes the title and description from the item, and
 * shows dialog 2. It differs from Podcast11050ShowTrackInfoTask only in using the fetched tags.
 */
package com.garvalix.alquranfull.quranmp3;

// Shows the track info dialog with the received details
final class Podcast11050TrackInfoListener implements TrackInfoListener
{
    final Podcast11050 podcast;
    final AudioItem item;
    
    Podcast11050TrackInfoListener(final Podcast11050 channel, final AudioItem item)
    {
        podcast = channel;
        this.item = item;
    }
    
    @Override
    final public void onTrackInfo(final TrackInfo trackInfo)
    {
        // The dialog is removed before the fields are filled and before dialog 2 is shown.
        podcast.removeDialog(3);
        // Both references are cleared, so the screen no longer holds this finished lookup or its
        // track.
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank instead of keeping the previous
        // track's values.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always blank on this path. The title and description come from the item, not from
        // trackInfo.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset goes back to 0, so the new track's text starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
