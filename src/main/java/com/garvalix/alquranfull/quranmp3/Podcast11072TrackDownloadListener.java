/*
 * Ties one download to one item: a finished download goes to showTrackInfoDialog with the captured
 * item, and onStatus may keep the failure text.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11072TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11072 owner;
	final AudioItem item;
	
	Podcast11072TrackDownloadListener(Podcast11072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		// The item is the one given to the constructor, not one taken from the result.
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus(String errorMessage, int responseCode) {
		// The error message is kept as the owner's lastBadHtml only for parse and network errors.
		// Other errors are ignored.
		if (responseCode == Downloader.ERROR_PARSE ||
		    responseCode == Downloader.ERROR_NETWORK)
			owner.lastBadHtml = errorMessage;
	}
}
