package com.garvalix.alquranfull.quranmp3;

// Passes the download result of a track back to Podcast11070
final class Podcast11070TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast11070 this$0;
	final AudioItem item;

	Podcast11070TrackDownloadListener(Podcast11070 podcast11070, AudioItem item)
	{
		this$0 = podcast11070;
		this.item = item;
	}

	@Override public final void onDownloaded(DownloadResult result)
	{
		this$0.showTrackInfo(item, result);
	}

	@Override public final void onStatus(String message, int errorCode)
	{
		// Only these error codes keep the message
		if (errorCode == -3 || errorCode == -1)
		{
			// Other codes leave any earlier message in place.
			this$0.lastBadHtml = message;
		}
	}
}
