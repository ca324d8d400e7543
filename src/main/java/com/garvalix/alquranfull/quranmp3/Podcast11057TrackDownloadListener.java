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
	public final void onStatus(final String errorPage, final int progress) {
		// Only progress values -3 and -1 keep the error page in lastBadHtml. All other values are
		// ignored.
		if (progress == -3 || progress == -1) {
			podcast.lastBadHtml = errorPage;
		}
	}
}
