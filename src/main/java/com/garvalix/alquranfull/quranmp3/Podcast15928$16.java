package com.garvalix.alquranfull.quranmp3;

final class Podcast15928$16 implements TrackInfoListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928$16(Podcast15928 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast15928.access$4700(podcast);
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
        Podcast15928.access$4500(podcast);
        // showingTrackInfo is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        Podcast15928.access$4900(podcast);
        podcast.showDialog(2);
    }
}
