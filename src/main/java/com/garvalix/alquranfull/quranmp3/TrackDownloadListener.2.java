package com.garvalix.alquranfull.quranmp3;

final class TrackDownloadListener implements Downloader.DownloadListener {
	private final Podcast11056 owner;
	private final AudioItem item;

	TrackDownloadListener(Podcast11056 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.trackScanned(item, result);
	}

	@Override
	public final void onDownloadError(String url, int statusCode) {
		// Only status codes -3 and -1 record the URL in lastBadHtml. Other errors are ignored.
		if ((statusCode == -3) || (statusCode == -1))
		{
			owner.lastBadHtml = url;
		}
	}
}
