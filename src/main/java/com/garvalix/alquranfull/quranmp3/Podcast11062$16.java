package com.garvalix.alquranfull.quranmp3;

final class Podcast11062$16 implements TrackInfoListener {

    final Podcast11062 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.saveListState();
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
        podcast.updateTrackViews();
        podcast.showingTrackInfo = true;
        podcast.startRefreshAnimation();
        podcast.showDialog(2);
    }

    Podcast11062$16(Podcast11062 quranaudio, AudioItem audioitem)
    {
        podcast = quranaudio;
        item = audioitem;
    }
}
