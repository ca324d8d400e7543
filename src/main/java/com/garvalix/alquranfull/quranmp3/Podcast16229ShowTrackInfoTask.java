/*
 * Opens dialog 2 for one audio item without lookup data, writing the item's title and description
 * into the podcast's track info fields.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast16229ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Podcast16229 podcast;

    Podcast16229ShowTrackInfoTask(Podcast16229 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);

        // Resets the podcast's lookup state through its static helper before the fields are
        // written.
        Podcast16229.clearTrackInfoState(podcast);

        // Artist, album and year are always empty.

        podcast.trackInfoTitle = item.title;

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Called once every field is written and before dialog 2 is shown.
        Podcast16229.updateTrackInfoDisplay(podcast);

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
