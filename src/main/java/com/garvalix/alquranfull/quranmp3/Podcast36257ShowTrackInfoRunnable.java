/*
 * Runnable that closes dialog 3, drops podcast's pendingTask and pendingAudioItem, and copies the
 * item's title and description into the track-info fields before opening dialog 2. Artist, album,
 * year and shoutcast are set to empty strings, so nothing from an earlier track is kept.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows track info from the item alone, with every fetched field left blank.
 */
final class Podcast36257ShowTrackInfoRunnable implements Runnable
{
	final Podcast36257 podcast;
	final AudioItem item;
	Podcast36257ShowTrackInfoRunnable( Podcast36257 podcast, AudioItem item )
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
        podcast.removeDialog( 3 );
        podcast.pendingTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Scroll goes back to zero rather than keeping the previous track's offset.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog( 2 );
	}
}
