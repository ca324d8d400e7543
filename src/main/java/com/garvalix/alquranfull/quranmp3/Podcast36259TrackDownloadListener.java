/*
 * Links a track-info download for one item back to Podcast36259. A result goes to showTrackInfo
 * together with the captured item, and qualifying status text is stored in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download callback that shows track info for one item.
 */
final class Podcast36259TrackDownloadListener implements Downloader.DownloadListener {

	Podcast36259TrackDownloadListener(Podcast36259 activity, AudioItem audioItem)
	{
		super();
		this.podcast = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult)
	{
		// The item passed at construction identifies the track, not anything read from the result.
		this.podcast.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onStatus(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
		// dropped silently.
		if ((errorCode == -3) || (errorCode == -1))
			this.podcast.lastBadHtml = html;
	}

	private final Podcast36259 podcast;
	private final AudioItem item;
}
