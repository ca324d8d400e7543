/*
 * Download callback bound to one podcast and one item. A finished download goes with that item to
 * podcast.showTrackInfo, and status reports can only change podcast.lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Passes the results of one track's download back to the activity.
 */
final class Podcast36257TrackDownloadListener
	implements Downloader.DownloadListener
{
	final Podcast36257 podcast;
	final AudioItem item;
	Podcast36257TrackDownloadListener( Podcast36257 podcast, AudioItem item )
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	/**
	 * The item captured at construction is what showTrackInfo receives, whatever the result holds.
	 */
	@Override
	public final void onDownloaded( DownloadResult result ) { podcast.showTrackInfo( item, result ); }
	
	@Override
	public final void onStatus( String sourceDataOrFilename, int statusOrErrorCode )
	{
		// Only codes -3 and -1 store the source data in lastBadHtml. All other codes are ignored.
		if ( ( statusOrErrorCode == -3 ) || ( statusOrErrorCode == -1 ) )
			podcast.lastBadHtml = sourceDataOrFilename;
	}
}
