package com.garvalix.alquranfull.quranmp3;

/*package*/ final class Podcast11067TrackInfoListener implements TrackInfoListener
{

    /**
     * Fills the track info fields for the captured item, then replaces dialog 3 with dialog 2.
     */
    Podcast11067TrackInfoListener(Podcast11067 podcast, AudioItem audioitem)
    {
        super();
        this$0 = podcast;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields must be set before the view update and showDialog, or the dialog shows the
        // previous track.
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackState();
        this$0.showDialog(2);
    }

    final Podcast11067 this$0;
    final AudioItem val$item;
}
