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
		// Only codes -3 and -1 keep the url in lastBadHtml. All other codes are
		// ignored.
		if (code == -3 || code == -1) {
			podcast.lastBadHtml = url;
		}
	}
}
