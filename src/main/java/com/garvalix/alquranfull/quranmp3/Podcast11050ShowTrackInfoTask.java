/*
 * Fills the Podcast11050 screen's track info fields from the item alone and opens dialog 2. The
 * fields get the same values Podcast11050TrackInfoListener sets for a null trackInfo. Being a
 * Runnable, it runs on whatever thread its poster chooses.
 */
package com.garvalix.alquranfull.quranmp3;

// Shows the track info dialog without extra details
final class Podcast11050ShowTrackInfoTask implements Runnable
{
    final Podcast11050 podcast;
    final AudioItem item;
    
    Podcast11050ShowTrackInfoTask(final Podcast11050 channel, final AudioItem item)
    {
        podcast = channel;
        this.item = item;
    }
    
    @Override
    final public void run()
    {
        // Same steps as the TrackInfoListener path, but with no details fetched.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = item.title;
        // Blanked so that no values from a previously shown track remain in the dialog.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Resets the saved scroll offset, so the new track's text is shown from the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
