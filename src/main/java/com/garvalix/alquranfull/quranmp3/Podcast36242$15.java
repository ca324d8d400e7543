package com.garvalix.alquranfull.quranmp3;

final class Podcast36242$15 implements Downloader.DownloadListener {
	final Podcast36242 podcast;
	final AudioItem item;
	
	Podcast36242$15(Podcast36242 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		Podcast36242.access$2700(podcast, item, downloadResult); 
	}
	
	@Override
	public final void onResponse(String html, int response) {
		// Only responses -3 and -1 store the HTML in lastBadHtml; other responses leave it
		// unchanged.
		if (response == -3 || response == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
