/*
 * A finished download is passed with the bound item to showTrackInfo. Status reports matter only
 * for the two codes checked in onStatus, which store the text on lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Listener for one item's download, holding the activity and the item it reports on.
 */
final class Podcast11057TrackDownloadListener implements Downloader.DownloadListener {

final Podcast11057 podcast;
final AudioItem item;

 Podcast11057TrackDownloadListener(	final Podcast11057 podcast, final AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String url, final int code) {
		// Only codes ERROR_PARSE and ERROR_NETWORK keep the url in lastBadHtml. All other codes are
		// ignored.
		if (code == Downloader.ERROR_PARSE || code == Downloader.ERROR_NETWORK) {
			podcast.lastBadHtml = url;
		}
	}
}
