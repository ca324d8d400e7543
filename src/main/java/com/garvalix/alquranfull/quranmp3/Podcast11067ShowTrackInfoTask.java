/*
 * Shows dialog 2 for an item with no tag data. It stops the refresh animation, clears the pending
 * lookup state, fills the title and description from the item and blanks the rest, then refreshes
 * the info view before opening the dialog.
 */
package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067ShowTrackInfoTask
    implements Runnable
{

    /**
     * Fallback that shows the item's title and description with every other info field blank.
     */
    Podcast11067ShowTrackInfoTask(Podcast11067 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Called here as on the success path, so both ways out of the lookup stop the refresh
        // animation.
        podcast.stopRefreshAnimation();
        podcast.clearPendingTrackState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields are all set before the view update and dialog, so no stale values remain.
        podcast.updateTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast11067 podcast;
    final AudioItem item;
}
