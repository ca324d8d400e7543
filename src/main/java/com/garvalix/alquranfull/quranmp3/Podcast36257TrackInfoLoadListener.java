/*
 * Lookup callback for one item. It closes dialog 3, clears pendingTask and pendingAudioItem,
 * writes every track-info field and the scroll offset, then opens dialog 2 last.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Fills the track info dialog from fetched details and the item's own title and description.
 */
final class Podcast36257TrackInfoLoadListener implements TrackInfoListener
{
	final Podcast36257 podcast;
	final AudioItem item;
	Podcast36257TrackInfoLoadListener( Podcast36257 podcast, AudioItem item )
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo itemTrackInfo )
	{
		podcast.removeDialog( 3 );
		podcast.pendingTask = null;
		podcast.pendingAudioItem = null;
		podcast.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so no values from an earlier track remain;
		// title and description always come from the item.
		if ( itemTrackInfo != null )
		{
        	podcast.trackInfoArtist = itemTrackInfo.artist;
        	podcast.trackInfoAlbum = itemTrackInfo.album;
        	podcast.trackInfoYear = itemTrackInfo.year;
		}
		else
		{
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches, and the scroll is reset so each item starts at
		// zero.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );
	}
}
