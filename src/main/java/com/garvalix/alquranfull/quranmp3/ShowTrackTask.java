/*
 * Runnable that fills the podcast's track-info fields from one audio item, refreshes the
 * track-info view, marks track info as showing, and swaps dialog 3 for dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class ShowTrackTask implements Runnable {

    final Podcast11058 podcast;
    final AudioItem item;

    ShowTrackTask(Podcast11058 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast11058.resetTrackInfo(podcast);
        // Only the title and description come from the item.
        podcast.trackInfoTitle = item.title;
        // These are set to empty explicitly, so they are blank whatever resetTrackInfo left in
        // them.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast11058.updateTrackInfoView(podcast);

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
