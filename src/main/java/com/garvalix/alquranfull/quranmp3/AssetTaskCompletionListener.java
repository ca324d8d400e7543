/*
 * Receives an AssetInfoTask result for one audio item and moves it into Podcast36241's track info
 * fields, then opens the track info dialog. The title and description always come from the item;
 * only artist, album and year come from the tags.
 */
package com.garvalix.alquranfull.quranmp3;

final class AssetTaskCompletionListener
implements TrackInfoListener
{
    /**
     * The screen whose dialogs and trackInfo fields are changed.
     */
    final Podcast36241 podcast;
    /**
     * The item whose tags were read; its own title and description are shown.
     */
    final AudioItem item;

    AssetTaskCompletionListener(final Podcast36241 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed and old track fields are reset before new ones are filled.
        this.podcast.removeDialog(3);
        Podcast36241.resetTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year instead of leaving earlier values.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always blank for this listener.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The view is updated and flagged as showing before dialog 2 opens.
        Podcast36241.updateTrackInfoView(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
