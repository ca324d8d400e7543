/*
 * Download callback bound to one audio item. A result goes with that item to the activity's
 * showTrackInfo; a status report may write the failing URL into the activity's lastBadUrl.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Passes the download result for one audio item back to its activity.
 */
final class Podcast11063TrackInfoDownloadListener
	implements Downloader.DownloadListener
{

	private final Podcast11063 activity;
	private final AudioItem audioItem;
	
	Podcast11063TrackInfoDownloadListener(Podcast11063 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult)
	{
		// The item fixed at construction is always the one passed, whatever the result contains.
		activity.showTrackInfo(audioItem, downloadResult);
	}

	@Override
	public final void onStatus(String url, int errorCode)
	{
		// Only parse and network errors record the URL; every other code is ignored.
		switch (errorCode)
		{
			case Downloader.ERROR_PARSE:
			case Downloader.ERROR_NETWORK:
				activity.lastBadUrl = url;
				break;
		}
	}

}
