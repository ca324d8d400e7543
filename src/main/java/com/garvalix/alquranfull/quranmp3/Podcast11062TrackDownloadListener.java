package com.garvalix.alquranfull.quranmp3;

final class Podcast11062TrackDownloadListener implements Downloader.DownloadListener {

    final Podcast11062 podcast;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        podcast.loadTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml; other failure codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            podcast.lastBadHtml = url;
        }
    }

    Podcast11062TrackDownloadListener(Podcast11062 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
