/*
 * Download callback for Podcast11052 bound to one AudioItem. onDownloaded passes the result and
 * that item to showTrackInfo, and onStatus may record the HTML on lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11052TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast11052 podcast;
	final AudioItem audioItem;
	
	Podcast11052TrackInfoDownloadListener(Podcast11052 podcast, AudioItem item) {
		this.podcast = podcast;
		audioItem = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only ERROR_PARSE and ERROR_NETWORK store their message on the podcast. Other status updates are
		// ignored.
		if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK)
		{
			podcast.lastBadHtml = html;
		}
	}
}
