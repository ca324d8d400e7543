/*
 * Download callback for Podcast11056 bound to one AudioItem. A result goes with that item to
 * prepareTrackInfo, and onStatus may store its first argument in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11056TrackDownloadListener implements Downloader.DownloadListener {
	private final Podcast11056 owner;
	private final AudioItem item;

	Podcast11056TrackDownloadListener(Podcast11056 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.prepareTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int statusCode) {
		// Only status codes ERROR_PARSE and ERROR_NETWORK record the URL in lastBadHtml. Other errors are ignored.
		if ((statusCode == Downloader.ERROR_PARSE) || (statusCode == Downloader.ERROR_NETWORK))
		{
			owner.lastBadHtml = url;
		}
	}
}
