/*
 * Success path for a track info lookup: it closes dialog 3, stops the refresh animation, fills the
 * podcast's track info fields from the item and the optional TrackInfo, refreshes the view, then
 * opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067TrackInfoListener implements TrackInfoListener
{

    /**
     * Fills the track info fields for the captured item, then replaces dialog 3 with dialog 2.
     */
    Podcast11067TrackInfoListener(Podcast11067 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.stopRefreshAnimation();
        podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
        if(trackInfo != null)
        {
            // Values are copied unchanged, so a null artist inside a non-null trackInfo stays
            // null. Only a null trackInfo as a whole is turned into empty strings.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields must be set before the view update and showDialog, or the dialog shows the
        // previous track.
        podcast.updateTrackInfoView();
        podcast.showingTrackInfo = true;
        // Pending state is cleared only after the fields and flag are set, while the fallback task
        // clears it before filling them.
        podcast.clearPendingTrackState();
        podcast.showDialog(2);
    }

    final Podcast11067 podcast;
    final AudioItem item;
}
