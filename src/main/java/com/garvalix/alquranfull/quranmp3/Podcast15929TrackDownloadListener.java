/*
 * Binds a Downloader callback to one audio item: a finished download goes to showTrackInfo with
 * that item, and error statuses store their text on the podcast.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15929TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast15929 podcast;
	final AudioItem item;

	Podcast15929TrackDownloadListener(Podcast15929 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		// Passes the download result on together with the item it belongs to.
		podcast.showTrackInfo(item, result);
	}

	/**
	 * A later matching error replaces the stored html, so only the last one is kept.
	 */
	@Override
	public final void onStatus(String html, int errorCode)
	{
		// Only these two codes store the html in lastBadHtml. Any other code leaves it unchanged.
		if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK)
		{
			podcast.lastBadHtml = html;
		}
	}
}
