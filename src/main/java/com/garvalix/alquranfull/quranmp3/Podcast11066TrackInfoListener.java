/*
 * Success path of a track info lookup: it closes dialog 3, clears the pending task and item, fills
 * the podcast's track info fields from the item and any TrackInfo, then opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11066TrackInfoListener implements TrackInfoListener {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066TrackInfoListener(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;

        // The title always comes from the captured item, never from trackInfo.
        podcast.trackInfoTitle = item.title;
        // With no info, artist, album and year are cleared so values from the last item are not
        // shown.
        if (trackInfo != null) {
            // Values are copied as given, so a non-null trackInfo whose artist is null leaves
            // trackInfoArtist null. Only a null trackInfo as a whole becomes empty strings.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches, because this path never fills it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The scroll position resets to 0 for each item shown.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
