package com.garvalix.alquranfull.quranmp3;

final class Podcast36258TrackInfoListener implements TrackInfoListener {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258TrackInfoListener(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoLoading();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info clears artist, album and year, so values from a previously shown track never
      // remain.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The statistics line is always cleared; title and description come from the item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
