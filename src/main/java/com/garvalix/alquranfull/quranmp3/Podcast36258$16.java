package com.garvalix.alquranfull.quranmp3;

final class Podcast36258$16 implements TrackInfoListener {
   final Podcast36258 this$0;
   final AudioItem val$item;

   Podcast36258$16(Podcast36258 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoLoading();
      this.this$0.infoTitle = this.val$item.title;
      // A null info clears artist, album and year, so values from a previously shown track never
      // remain.
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoYear = info.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      // The comment is always cleared; title and url come from the item, not from info.
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      this.this$0.refreshTrackInfoViews();
      this.this$0.trackInfoLoaded = true;
      // This runs after trackInfoLoaded is set, so the saved state includes the flag and the new
      // fields.
      this.this$0.saveTrackInfoState();
      this.this$0.showDialog(2);
   }
}
