package com.garvalix.alquranfull.quranmp3;

final class Podcast11066$16 implements TrackInfoCallback {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066$16(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.hideRefreshSpinner();

        podcast.trackInfoTitle = item.title;
        // With no info, artist, album and year are cleared so values from the last item are not
        // shown.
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

        // The view and flag are updated before the state is saved, so the saved state includes
        // them.
        podcast.updateTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.saveTrackInfoState();
        podcast.showDialog(2);
    }
}
