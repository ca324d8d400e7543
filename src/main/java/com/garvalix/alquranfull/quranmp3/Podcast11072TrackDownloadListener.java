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
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus(String errorMessage, int responseCode) {
		// The error message is kept as the owner's lastBadHtml only for response codes -3 and -1.
		// Other errors are ignored.
		if (responseCode == -3 ||
		    responseCode == -1)
			owner.lastBadHtml = errorMessage;
	}
}
