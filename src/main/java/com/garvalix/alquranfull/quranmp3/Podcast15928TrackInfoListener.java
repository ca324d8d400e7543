/*
 * Turns the outcome of one track info lookup into the podcast's dialog 2. It writes the shared
 * trackInfo fields from the lookup result and from the item it was built for, then shows the
 * dialog. The show-track-info task follows the same steps without a result.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15928TrackInfoListener implements TrackInfoListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928TrackInfoListener(Podcast15928 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // Task and pending item are cleared first, since the lookup they describe has now
        // finished.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from a previous track
        // are not shown.
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for audio items.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // A scroll offset of 0 shows the new text from its start.
        podcast.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
