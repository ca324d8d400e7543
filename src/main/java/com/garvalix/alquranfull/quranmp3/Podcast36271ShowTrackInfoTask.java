/*
 * Runnable on Podcast36271 that closes dialog 3 and clears infoTask and pendingInfoItem. It fills
 * the track-info fields from the item with the rest left empty, resets the scroll, and opens
 * dialog 2 as the last step.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows track info with only the item's own title and description.
 */
final class Podcast36271ShowTrackInfoTask implements Runnable {
    final Podcast36271 owner;
    final AudioItem item;

    Podcast36271ShowTrackInfoTask(Podcast36271 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingInfoItem = null;
        this.owner.trackInfoTitle = item.title;
        // Blanked so nothing from an earlier track carries over.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // Zero scroll, so the next dialog does not open at the previous track's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
