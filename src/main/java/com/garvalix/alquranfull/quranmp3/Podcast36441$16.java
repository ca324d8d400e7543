package com.garvalix.alquranfull.quranmp3;

final class Podcast36441$16 implements TrackInfoListener {
    final Podcast36441 podcast;
    final AudioItem item;

    Podcast36441$16(Podcast36441 podcast, AudioItem item) {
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
        Podcast36441.resetTrackInfo(this.podcast);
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
        Podcast36441.applyTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast36441.refreshTrackInfoView(this.podcast);
        // Dialog 2 is shown only after the view has been refreshed with the new values.
        this.podcast.showDialog(2);
    }
}
