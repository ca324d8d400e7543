/*
 * Success path of one item's track info lookup: it closes dialog 3, clears the lookup task, fills
 * the fields from the item and the optional TrackInfo, resets the scroll, clears the pending item,
 * then opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11071TrackInfoCallback implements TrackInfoListener {
    final Podcast11071 podcast;
    final AudioItem item;

    Podcast11071TrackInfoCallback(Podcast11071 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();

        podcast.trackInfoTitle = item.title;

        // With null track info, artist, album and year are blanked, so values from an earlier
        // track do not carry over.
        if (trackInfo != null) {
            // Copied as given, so only a null trackInfo as a whole becomes empty strings, and a
            // null field inside it stays null.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.resetTrackInfoScroll();
        podcast.trackInfoShowing = true;

        // The pending item is cleared late here, after the fields are set. The reset runnable
        // clears it before filling them.
        podcast.clearPendingTrackItem();

        // All trackInfo fields are assigned before the dialog is shown.
        podcast.showDialog(2);

    }

}
