/*
 * Applies the result of one track info lookup to the podcast and shows dialog 2. Dialog 3 is
 * closed and the shared track info fields are filled from the result and from the item. The
 * show-track-info task follows the same steps for the case without a result.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast36247TrackInfoListener implements TrackInfoListener {
	final Podcast36247 podcast;
        final AudioItem item;
        
        Podcast36247TrackInfoListener(Podcast36247 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // The lookup has finished, so the task and pending item are cleared first.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from the previous item
        // are not shown.
        if (null != trackInfo) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared on this path. Title and description always come from the item, never from
        // trackInfo.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for the new text.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
