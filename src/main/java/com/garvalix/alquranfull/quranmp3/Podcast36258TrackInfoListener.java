/*
 * Receives the lookup result for one item on Podcast36258. It closes dialog 3, hides the loading
 * state, copies the item's title and any fetched artist, album and year into the activity,
 * refreshes the views and opens dialog 2.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36258TrackInfoListener implements TrackInfoListener {
   final Podcast36258 podcast;
   final AudioItem item;

   Podcast36258TrackInfoListener(Podcast36258 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      this.podcast.hideTrackInfoLoading();
      // The title comes from the captured item even when info is present.
      this.podcast.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year, so values from a previously shown track never
      // remain.
      if(info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      // The statistics line is always cleared; title and description come from the item.
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // Refresh comes after every field is set and before showDialog, so dialog 2 opens on this
      // item's values.
      this.podcast.refreshTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
