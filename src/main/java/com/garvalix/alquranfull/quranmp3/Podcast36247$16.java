package com.garvalix.alquranfull.quranmp3;

final class Podcast36247$16 implements TrackInfoListener {
	final Podcast36247 podcast;
        final AudioItem item;
        
        Podcast36247$16(Podcast36247 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        podcast.removeDialog(3);
        podcast.stopRefreshAnimation();
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from the previous item
        // are not shown.
        if (null != ti) {
            podcast.trackInfoArtist = ti.artist;
            podcast.trackInfoAlbum = ti.album;
            podcast.trackInfoYear = ti.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared on this path. Title and description always come from the item, never from
        // ti.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.resetTrackInfoState();
        podcast.showDialog(2);
    }
}
