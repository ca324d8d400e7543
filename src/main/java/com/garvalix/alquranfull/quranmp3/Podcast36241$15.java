package com.garvalix.alquranfull.quranmp3;

final class Podcast36241$15
implements Downloader.DownloadListener
{
    final Podcast36241 podcast;
    final AudioItem item;

    Podcast36241$15(final Podcast36241 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult) {
        Podcast36241.showTrackInfo(this.podcast, this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadFailed(final String s, final int n) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Other codes leave it
        // unchanged.
        if (n == -3 || n == -1) {
            this.podcast.lastBadHtml = s;
        }
    }
}
