/*
 * Runnable that opens dialog 2 for an item with no fetched details. It closes dialog 3, hides the
 * loading state, sets title and description from the item, and refreshes the views before the
 * dialog opens.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36258ShowTrackInfoTask implements Runnable {
   final Podcast36258 podcast;
   final AudioItem item;

   Podcast36258ShowTrackInfoTask(Podcast36258 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.hideTrackInfoLoading();
      this.podcast.trackInfoTitle = this.item.title;
      // Only title and description are known here; every other field is blanked.
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // Runs after all six fields are set, so it reads this item's values.
      this.podcast.refreshTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
