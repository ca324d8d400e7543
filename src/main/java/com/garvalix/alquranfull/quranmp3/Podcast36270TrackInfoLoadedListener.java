/*
 * Lookup callback for one Podcast36270 item. It clears trackInfoTask and trackInfoItem, takes
 * title and description from the item and artist, album and year from the result when there is
 * one, then resets shoutcast and scroll. Dialog 2 is opened as the final step, after every field
 * is written.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the owner's track info fields from the loaded TrackInfo and shows dialog 2. A null
 * TrackInfo gives empty artist, album and year.
 */
final class Podcast36270TrackInfoLoadedListener implements TrackInfoListener {

    final Podcast36270 owner;
    final AudioItem item;

    Podcast36270TrackInfoLoadedListener(Podcast36270 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending download cancelled before the fields change.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, and the scroll is set to zero so each item starts
        // from the same offset.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
