package com.garvalix.alquranfull.quranmp3;

// Shows the track info dialog without extra details
final class Podcast11050$17 implements Runnable
{
    final Podcast11050 podcast;
    final AudioItem item;
    
    Podcast11050$17(final Podcast11050 channel, final AudioItem item)
    {
        podcast = channel;
        this.item = item;
    }
    
    @Override
    final public void run()
    {
        // Same steps as the TrackInfoListener path, but with no details fetched.
        podcast.removeDialog(3);
        Podcast11050.access$4700(podcast);
        Podcast11050.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        // Blanked so that no values from a previously shown track remain in the dialog.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast11050.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
