package com.garvalix.alquranfull.quranmp3;

final class Podcast36258$17 implements Runnable {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258$17(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoLoading();
      // State is saved before the fields and trackInfoLoaded change, so it holds the previous
      // values.
      this.this$0.saveTrackInfoState();
      this.this$0.infoTitle = this.val$item.title;
      // Only title and url are known here; every other field is blanked.
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      this.this$0.refreshTrackInfoViews();
      this.this$0.trackInfoLoaded = true;
      this.this$0.showDialog(2);
   }
}
