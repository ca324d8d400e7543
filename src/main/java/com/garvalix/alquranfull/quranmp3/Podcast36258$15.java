package com.garvalix.alquranfull.quranmp3;

final class Podcast36258$15 implements Downloader.DownloadListener {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258$15(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 keep their message; every other message is ignored.
      if(code == -3 || code == -1) {
         this.this$0.downloadMessage = message;
      }

   }

   @Override
   public final void onResult(DownloadResult result) {
      // The item captured at creation is passed along with the result.
      this.this$0.showTrackInfo(this.val$item, result);
   }
}
