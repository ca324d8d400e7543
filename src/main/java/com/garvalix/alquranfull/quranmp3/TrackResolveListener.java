package com.garvalix.alquranfull.quranmp3;

final class TrackResolveListener implements Downloader.DownloadListener {

    final Podcast11058 podcast;
    final AudioItem item;

    TrackResolveListener(Podcast11058 paramPodcast11058, AudioItem paramAudioItem) {
        podcast = paramPodcast11058;
        item = paramAudioItem;
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            podcast.lastBadHtml = paramString;
    }

    @Override
    public final void onDownloaded(DownloadResult paramDownloadResult) {
        podcast.showTrackInfo(item, paramDownloadResult);
    }
}
