package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067ShowTrackInfoTask
    implements Runnable
{

    /**
     * Fallback that shows the item's title and description with every other info field blank.
     */
    Podcast11067ShowTrackInfoTask(Podcast11067 podcast, AudioItem audioitem)
    {
        super();
        this$0 = podcast;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.clearPendingTrackState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are all set before the view update and dialog, so no stale values remain.
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Podcast11067 this$0;
    final AudioItem val$item;
}
