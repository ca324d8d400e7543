/*
 * Runnable that shows dialog 2 for a track using only the item's own title and description. It
 * first removes dialog 3 and clears the owner's pending task and item; artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11064ShowTrackInfoTask implements Runnable {

    Podcast11064ShowTrackInfoTask(Podcast11064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top of the text.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast11064 owner;
    final AudioItem item;
}
