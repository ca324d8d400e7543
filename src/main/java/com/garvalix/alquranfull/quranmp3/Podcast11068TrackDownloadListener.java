/*
 * Routes one download back to the podcast: success calls showTrackInfo with the captured item, and
 * a parse or network failure leaves its HTML in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11068TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11068 podcast;
	final AudioItem item;

	Podcast11068TrackDownloadListener(Podcast11068 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only parse and network errors record the HTML on the podcast; all other errors are ignored.
		if ((code == Downloader.ERROR_PARSE) || (code == Downloader.ERROR_NETWORK)) {
			// Overwrites any earlier page, so only the latest qualifying failure is kept.
			this.podcast.lastBadHtml = html;
		}
	}
}
