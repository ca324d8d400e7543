package com.garvalix.alquranfull.quranmp3;

/**
 * Passes the download result for one audio item back to its activity.
 */
final class TrackInfoDownloadListener
	implements Downloader.DownloadListener
{

	private final TrackListActivity activity;
	private final AudioItem audioItem;
	
	TrackInfoDownloadListener(TrackListActivity activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		activity.showTrackInfo(audioItem, downloadResult);
	}

	@Override
	public final void onDownloadError(String url, int errorCode)
	{
		// Only codes -3 and -1 record the URL; every other code is ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				activity.lastBadUrl = url;
				break;
		}
	}

}
