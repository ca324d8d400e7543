package com.garvalix.alquranfull.quranmp3;

final class Podcast36258TrackDownloadListener implements Downloader.DownloadListener {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258TrackDownloadListener(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep their message; every other message is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      // The item captured at creation is passed along with the result.
      this.this$0.showTrackInfo(this.val$item, result);
   }
}
