/*
 * Per-item download callback: success goes to loadTrackInfo with the captured item, and parse or
 * network failures store the reported string.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Ties one download to one item: success goes to owner.loadTrackInfo, and some failures record the
 * source.
 */
final class Podcast11073TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast11073 owner;
	final AudioItem item;

	Podcast11073TrackInfoDownloadListener(Podcast11073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The item comes from the constructor, not from the result.
		owner.loadTrackInfo(item, result);
	}

	/**
	 * Any other error code is ignored and lastBadHtml stays unchanged.
	 */
	@Override
	public final void onStatus(String urlOrPath, int errCode) {
		// Only parse and network errors record the failed source.
		if (!(errCode == Downloader.ERROR_PARSE ||
			errCode == Downloader.ERROR_NETWORK)) {

			return;
		}
		// Overwrites any earlier value.
		owner.lastBadHtml = urlOrPath;
	}
}
