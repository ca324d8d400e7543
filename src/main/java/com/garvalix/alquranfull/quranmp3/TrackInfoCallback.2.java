package com.garvalix.alquranfull.quranmp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast11071 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast11071 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        Podcast11071.access$4700(podcast);

        podcast.trackInfoTitle = item.title;

        // With null track info, artist, album and year are blanked, so values from an earlier
        // track do not carry over.
        if (trackInfo != null) {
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

        Podcast11071.access$4500(podcast);
        podcast.trackInfoShowing = true;

        Podcast11071.access$4900(podcast);

        // All trackInfo fields are assigned before the dialog is shown.
        podcast.showDialog(2);

    }

}
