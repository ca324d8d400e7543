/*
 * Callback that receives the result of a track-info lookup for an item and shows dialog 2 with it.
 * It first removes dialog 3 and clears the owner's pending task and item, then fills the owner's
 * track-info fields from the item and the result.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11064TrackInfoListener implements TrackInfoListener {

    Podcast11064TrackInfoListener(Podcast11064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year become empty strings, so the dialog shows
        // only the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast11064 owner;
    final AudioItem item;
}
