package com.garvalix.alquranfull.quranmp3;

final class Podcast16229TrackInfoListener implements TrackInfoListener {
    final AudioItem val$audioItem;
    final Podcast16229 val$podcast;

    Podcast16229TrackInfoListener(Podcast16229 podcast, AudioItem item) {
        val$podcast = podcast;
        val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        val$podcast.removeDialog(3);

        // Old state is cleared before the new fields are set, so nothing from a previous track
        // remains.
        Podcast16229.clearTrackInfoState(val$podcast);

        val$podcast.trackInfoTitle = val$audioItem.title;

        // A null trackInfo falls back to empty strings, so the display never receives nulls from
        // this path.
        if (trackInfo != null) {
            val$podcast.trackInfoArtist = trackInfo.artist;
            val$podcast.trackInfoAlbum = trackInfo.album;
            val$podcast.trackInfoYear = trackInfo.year;
        } else {
            val$podcast.trackInfoArtist = "";
            val$podcast.trackInfoAlbum = "";
            val$podcast.trackInfoYear = "";
        }

        val$podcast.trackInfoShoutcast = "";
        val$podcast.trackInfoDescription = val$audioItem.description;

        Podcast16229.updateTrackInfoDisplay(val$podcast);

        // Set before the dialog is shown, so dialog creation sees it.
        val$podcast.showingTrackInfo = true;

        val$podcast.showDialog(2);
    }
}
