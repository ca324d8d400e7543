/*
 * Download callback for Podcast11053 tied to one AudioItem. A finished result goes with that item
 * to showTrackInfo, and onStatus may keep the returned page in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11053TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11053 podcast;
	final AudioItem item;

	Podcast11053TrackDownloadListener(Podcast11053 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only ERROR_PARSE and ERROR_NETWORK store the html in lastBadHtml. Other codes keep the previous
		// value in place.
		if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK) {
			podcast.lastBadHtml = html;
		}
	}
}
