/*
 * Runnable that shows dialog 2 for one audio item using only the item's title and description. It
 * removes dialog 3, clears the outer object's trackInfoTask and pendingTrack, blanks the other tag
 * fields, resets the scroll offset, and only then opens the dialog.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11061ShowTrackInfoTask implements Runnable {

    Podcast11061ShowTrackInfoTask(Podcast11061 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.pendingTrack = null;

        // This follows the same path as a null-info result in Podcast11061TrackInfoListener, but
        // every tag field except title and description is always blank here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset to 0 for every item shown, instead of keeping the scroll position from the last
        // item.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;

    final Podcast11061 outer;
}
