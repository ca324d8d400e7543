/*
 * Bridges Downloader results to Podcast11055: onDownloaded passes the result, with the item
 * captured at construction, to showTrackInfo.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download listener for one item. The HTML of ERROR_PARSE and ERROR_NETWORK stays in lastBadHtml;
 * other codes are ignored.
 */
final class Podcast11055TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11055 owner;
	final AudioItem item;

	Podcast11055TrackDownloadListener(Podcast11055 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Each matching code overwrites whatever HTML an earlier report stored.
		if ((code == Downloader.ERROR_PARSE) || (code == Downloader.ERROR_NETWORK))
			this.owner.lastBadHtml = html;
	}
}
