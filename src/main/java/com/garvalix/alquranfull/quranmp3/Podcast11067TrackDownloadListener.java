package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067TrackDownloadListener implements Downloader.DownloadListener
{

    /**
     * Download listener that shows track info for the captured item once the download completes.
     */
    Podcast11067TrackDownloadListener(Podcast11067 podcast, AudioItem audioitem)
    {
        super();
        this$0 = podcast;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep s in lastBadHtml; other errors are ignored here.
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    final Podcast11067 this$0;
    final AudioItem val$item;
}
