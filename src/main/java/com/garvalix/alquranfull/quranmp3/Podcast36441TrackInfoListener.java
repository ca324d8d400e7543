/*
 * Lookup callback for one Podcast36441 item. It turns a TrackInfo, or null, into the podcast's
 * track-info fields and then opens dialog 2; the captured item supplies title and description
 * whatever the lookup returned.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36441TrackInfoListener implements TrackInfoListener {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441TrackInfoListener(Podcast36441 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info. Title and description always come from the item. A
     * null trackInfo leaves artist, album and year empty, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        // trackInfoTask and gettingTrackInfoItem are cleared before the fields are written, so the
        // finished lookup is no longer referenced.
        this.podcast.trackInfoTask = null;
        this.podcast.gettingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Scroll returns to zero so each dialog starts from the same offset.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
