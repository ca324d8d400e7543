/*
 * Download callback bound to one AudioItem. A finished download is handed to the podcast's
 * showTrackInfo together with that item. Status reports only update the podcast's lastBadHtml, and
 * only for the parse and network error codes.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11051TrackDownloadListener implements Downloader.DownloadListener {

	private final Podcast11051 podcast;
	private final AudioItem item;

	Podcast11051TrackDownloadListener(final Podcast11051 podcastInitializer,
			final AudioItem audioItemInitializer) {
		this.podcast = podcastInitializer;
		this.item = audioItemInitializer;
	}

	@Override
	public void onDownloaded(final DownloadResult result) {
		// Passes the item captured at construction, not anything selected since.
		podcast.showTrackInfo(this.item, result);
	}

	@Override
	public void onStatus(final String htmlError, final int errorCode) {
		// Only these two codes keep the response in lastBadHtml. Other codes leave the earlier
		// value in place.
		if (errorCode == Downloader.ERROR_PARSE ||
			errorCode == Downloader.ERROR_NETWORK) {
			// Keep the response that was returned.
			this.podcast.lastBadHtml = htmlError;
		}
	}

}
