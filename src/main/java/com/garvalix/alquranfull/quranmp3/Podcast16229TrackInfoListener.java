/*
 * Applies one track info lookup result to the podcast: dialog 3 is closed, the shared track info
 * fields are rebuilt from the result and the item, and dialog 2 is shown. The show-track-info task
 * runs the same steps with no result, so a change here usually belongs there too.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16229TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast16229 podcast;

    Podcast16229TrackInfoListener(Podcast16229 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);

        // Old state is cleared before the new fields are set, so nothing from a previous track
        // remains.
        Podcast16229.clearTrackInfoState(podcast);

        podcast.trackInfoTitle = item.title;

        // A null trackInfo falls back to empty strings, so the display never receives nulls from
        // this path.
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
        // The description comes from the item, never from the lookup result.
        podcast.trackInfoDescription = item.description;

        // Runs only after every field has been written.
        Podcast16229.updateTrackInfoDisplay(podcast);

        // Set before the dialog is shown, so dialog creation sees it.
        podcast.showingTrackInfo = true;

        podcast.showDialog(2);
    }
}
