/*
 * Per-item download callback: onDownloaded passes the result and the captured item to
 * showTrackInfo, and onStatus may store the failure message in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

// Passes the download result of a track back to Podcast11070
final class Podcast11070TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast11070 podcast;
	final AudioItem item;

	Podcast11070TrackDownloadListener(Podcast11070 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override public final void onDownloaded(DownloadResult result)
	{
		// The item comes from the constructor, not from the result.
		podcast.showTrackInfo(item, result);
	}

	@Override public final void onStatus(String message, int errorCode)
	{
		// Only these error codes keep the message
		if (errorCode == Downloader.ERROR_PARSE || errorCode == Downloader.ERROR_NETWORK)
		{
			// Other codes leave any earlier message in place.
			podcast.lastBadHtml = message;
		}
	}
}
