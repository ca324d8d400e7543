/*
 * Download callback for Podcast11054 tied to one AudioItem. A result goes with that item to
 * showTrackInfoDialog, and onStatus may keep the page text in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11054TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11054 outer;
	final AudioItem item;

	Podcast11054TrackDownloadListener(Podcast11054 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		outer.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Page text is kept only for ERROR_PARSE and ERROR_NETWORK. Every other error is dropped.
		if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK) {
			outer.lastBadHtml = html;
		}
	}
}
