package com.garvalix.alquranfull.quranmp3;

final class Podcast16229$15 implements TrackResolver.DownloadListener {
    final AudioItem val$audioItem;
    final Podcast16229 val$podcast;

    Podcast16229$15(Podcast16229 podcast, AudioItem item) {
        val$podcast = podcast;
        val$audioItem = item;
    }

    @Override
    public final void onTrackResolved(DownloadResult result) {
        Podcast16229.showTrackInfo(val$podcast, val$audioItem, result);
    }

    @Override
    public final void onTrackError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the podcast. Any other code is
        // dropped without effect.
        if ((errorCode == -3) || (errorCode == -1)) {
            val$podcast.lastBadHtml = html;
        }
    }
}
