/*
 * onDownloaded forwards the result, with the item captured at construction, to showTrackInfo.
 * onStatus writes to lastHtml, where the other listeners use lastBadHtml, and does so only for
 * ERROR_PARSE and ERROR_NETWORK.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Download callback for one item. A successful result goes to the owner, and for some error codes
 * the returned page is kept in owner.lastHtml.
 */
final class Podcast11059TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11059 owner;
	final AudioItem item;
	Podcast11059TrackDownloadListener(Podcast11059 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

    @Override
    public final void onDownloaded(DownloadResult result) {
                owner.showTrackInfo(item, result);
                    }
	@Override
	public final void onStatus(String html, int error) {
	
                     // Only these two error codes keep the returned page.
                     if (error == Downloader.ERROR_PARSE || error == Downloader.ERROR_NETWORK) {
                        owner.lastHtml = html;
                    }
                }        }
