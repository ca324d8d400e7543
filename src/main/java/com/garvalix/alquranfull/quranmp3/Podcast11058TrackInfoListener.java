/*
 * Callback for Podcast11058 that shows dialog 2 for one AudioItem once its TrackInfo lookup ends.
 * It calls the static resetTrackInfo, then writes title and description from the item and the tag
 * fields from info or as blanks. It clears the shoutcast field and calls the static
 * updateTrackInfoView before setting showingTrackInfo and calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11058TrackInfoListener implements TrackInfoListener {

    final Podcast11058 podcast;
    final AudioItem item;

    Podcast11058TrackInfoListener(Podcast11058 player, AudioItem audioItem) {
        podcast = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. If info is null, the artist, album and
        // year fields are blanked.
        podcast.removeDialog(3);
        Podcast11058.resetTrackInfo(podcast);

        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum =  "";
            podcast.trackInfoYear =  "";
        }
        podcast.trackInfoShoutcast =  "";
        podcast.trackInfoDescription = item.description;
        Podcast11058.updateTrackInfoView(podcast);

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
