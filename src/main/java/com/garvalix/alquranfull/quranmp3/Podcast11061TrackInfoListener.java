/*
 * Receives the tag info read for one audio item, which may be null. It fills the outer object's
 * track-info fields from that info and from the item, then opens dialog 2. Dialog 3 is removed and
 * trackInfoTask and pendingTrack are nulled first, so no request is still recorded once this
 * result has arrived.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11061TrackInfoListener implements TrackInfoListener {

    Podcast11061TrackInfoListener(Podcast11061 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.pendingTrack = null;

        outer.trackInfoTitle = item.title;
        // Null track info blanks artist, album and year, so no field keeps the previous track's
        // values. The statistics line is always emptied; the description comes from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Scroll offset goes back to 0 for each new item.
        outer.trackInfoScrollY = 0;

        // Set only after every field holds this item's values, just before showDialog(2).
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

    final AudioItem item;

    final Podcast11061 outer;
}
