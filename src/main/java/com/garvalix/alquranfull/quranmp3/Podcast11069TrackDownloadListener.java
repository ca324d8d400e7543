/*
 * Forwards one item's download to the page: success goes to showTrackInfo with the captured item,
 * and a parse or network failure stores the reported string in lastBadHtml.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11069TrackDownloadListener implements Downloader.DownloadListener {
	
	private Podcast11069 outer;
	private AudioItem item;

	Podcast11069TrackDownloadListener(Podcast11069 aParentPage, AudioItem aTrack) {
		super();
		outer = aParentPage;
		item = aTrack;
	}

	@Override
	public final void onDownloaded(DownloadResult aResult) {
		outer.showTrackInfo(item, aResult);
	}
	
	@Override
	public final void onStatus(String aUrl, int aStatusCode) {
		// Only parse and network errors record the URL in lastBadHtml; all other codes are ignored.
		if (aStatusCode == Downloader.ERROR_PARSE || aStatusCode == Downloader.ERROR_NETWORK) {
			// Replaces any earlier value. Later failures of other kinds keep it.
			outer.lastBadHtml = aUrl;
		}
	}
}
