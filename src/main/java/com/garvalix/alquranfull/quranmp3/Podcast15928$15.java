package com.garvalix.alquranfull.quranmp3;

final class Podcast15928$15 implements Downloader.DownloadListener {
    final Podcast15928 podcast;
    final AudioItem item;

    Podcast15928$15(Podcast15928 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        // The download result is forwarded to the podcast together with the item this listener was
        // created for.
        Podcast15928.access$2700(podcast, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the URL as lastBadUrl. Other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastBadUrl = s;
    }
}
