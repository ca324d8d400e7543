/*
 * Moves the result of a track info lookup into a Podcast15926 screen. It removes dialog 3, clears
 * the pending lookup fields, copies the metadata into the screen's trackInfo fields and then opens
 * dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15926TrackInfoListener implements TrackInfoListener {
    final Podcast15926 podcast;
    final AudioItem item;

    Podcast15926TrackInfoListener(Podcast15926 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending lookup is cleared before the fields are refilled for
        // dialog 2.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty strings rather than null. The title and description always
        // come from the item.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast text is blanked and the scroll offset reset, so nothing from an earlier
        // lookup or scrolling carries over into this dialog.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
