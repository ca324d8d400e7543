package com.garvalix.alquranfull.quranmp3;

final class Podcast36258ShowTrackInfoTask implements Runnable {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258ShowTrackInfoTask(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoLoading();
      this.this$0.trackInfoTitle = this.val$item.title;
      // Only title and description are known here; every other field is blanked.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
