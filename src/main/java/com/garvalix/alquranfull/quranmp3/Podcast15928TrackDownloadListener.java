package com.garvalix.alquranfull.quranmp3;

final class Podcast15928TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928TrackDownloadListener(Podcast15928 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // The download result is forwarded to the podcast together with the item this listener was
        // created for.
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
        if (i == Downloader.ERROR_PARSE || i == Downloader.ERROR_NETWORK)
            podcast.lastBadHtml = s;
    }
}
