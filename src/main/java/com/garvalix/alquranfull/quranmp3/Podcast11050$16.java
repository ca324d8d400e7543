package com.garvalix.alquranfull.quranmp3;

// Shows the track info dialog with the received details
final class Podcast11050$16 implements TrackInfoListener
{
    final Podcast11050 podcast;
    final AudioItem item;
    
    Podcast11050$16(final Podcast11050 channel, final AudioItem item)
    {
        podcast = channel;
        this.item = item;
    }
    
    @Override
    final public void onTrackInfo(final TrackInfo trackInfo)
    {
        // The dialog is removed before the fields are filled and before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast11050.access$4700(podcast);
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
        Podcast11050.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast11050.access$4900(podcast);
        podcast.showDialog(2);
    }
}
