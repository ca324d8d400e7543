/*
 * Runnable on Podcast36270 that closes dialog 3 and forgets trackInfoTask and trackInfoItem. It
 * fills the track-info fields from the item alone, with the scroll at zero, before opening dialog
 * 2.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Podcast36270ResetTrackInfoRunnable implements Runnable {
    
    final Podcast36270 owner;
    final AudioItem item;

    Podcast36270ResetTrackInfoRunnable(Podcast36270 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Blanked rather than left alone, so nothing from an earlier track carries over.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
