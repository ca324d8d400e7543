/*
 * Shows dialog 2 for one audio item when no lookup data exists, filling the podcast's track info
 * fields from the item alone.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36241ShowTrackInfoTask
implements Runnable
{
    final Podcast36241 podcast;
    final AudioItem item;

    Podcast36241ShowTrackInfoTask(final Podcast36241 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Same display as AssetTaskCompletionListener with no track info.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The static helper resets the lookup state before any field is written.
        Podcast36241.resetTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Called after every field is set and before dialog 2 is requested.
        Podcast36241.updateTrackInfoView(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
