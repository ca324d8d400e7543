/*
 * Download callback tying one Podcast36258 to one item. It forwards a finished result to
 * showTrackInfo and otherwise only records status text in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36258TrackDownloadListener implements Downloader.DownloadListener {
   final Podcast36258 podcast;
   final AudioItem item;

   Podcast36258TrackDownloadListener(Podcast36258 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep their message; every other message is ignored.
      if(code == -3 || code == -1) {
         // The field is overwritten on each call, so it holds the latest qualifying message.
         this.podcast.lastBadHtml = message;
      }

   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      // The item captured at creation is passed along with the result.
      this.podcast.showTrackInfo(this.item, result);
   }
}
