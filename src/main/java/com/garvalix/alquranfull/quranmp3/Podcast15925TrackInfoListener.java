/*
 * Success path of one item's lookup: it closes dialog 3, clears pendingTask and pendingTrack,
 * writes the track info fields from the item and the optional TrackInfo, resets infoScrollY, and
 * opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the podcast's track info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Podcast15925TrackInfoListener implements TrackInfoListener {
    final Podcast15925 podcast;
    final AudioItem item;

    Podcast15925TrackInfoListener(Podcast15925 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingTrack = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year. The title and description always come
        // from item, and the shoutcast field is always blanked.
        if (trackInfo != null) {
            // Copied unchanged, so a non-null trackInfo with a null artist leaves trackInfoArtist
            // null. Only a missing trackInfo maps to empty strings.
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The scroll position resets to 0 for every item shown.
        this.podcast.infoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
