package com.garvalix.alquranfull.quranmp3;

final class Podcast11066$15 implements TrackInfoScraper.Listener {

    private final Podcast11066 podcast;
    private final AudioItem item;

    Podcast11066$15(Podcast11066 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(ScrapedTrackInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the page for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
