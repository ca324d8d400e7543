package com.garvalix.alquranfull.quranmp3;

final class Podcast15928TrackInfoListener implements TrackInfoListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928TrackInfoListener(Podcast15928 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from a previous track
        // are not shown.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for audio items.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
