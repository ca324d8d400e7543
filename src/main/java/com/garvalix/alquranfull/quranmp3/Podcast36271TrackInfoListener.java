/*
 * Lookup callback for one Podcast36271 item. It closes dialog 3 and clears infoTask and
 * pendingInfoItem. It then writes title and description from the item, artist, album and year from
 * the result when present, and an empty shoutcast, before opening dialog 2 at scroll zero.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the activity's track-info fields from a lookup result, then shows the dialog.
 */
final class Podcast36271TrackInfoListener implements TrackInfoListener {
    final Podcast36271 owner;
    final AudioItem item;

    Podcast36271TrackInfoListener(Podcast36271 podcast, AudioItem audioItem)
    {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        // Both lookup references are cleared before any field is written, so no reference to the
        // finished lookup is kept after the result arrives.
        this.owner.infoTask = null;
        this.owner.pendingInfoItem = null;
        // All fields are set before showDialog so the dialog shows this track's values.
        this.owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result blanks these so no values from an earlier track remain.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, and the scroll restarts at zero.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
