package com.garvalix.alquranfull.quranmp3;

final class Podcast36241$17
implements Runnable
{
    final Podcast36241 podcast;
    final AudioItem item;

    Podcast36241$17(final Podcast36241 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Same display as Podcast36241$16 with no track info, except refreshTrackInfo runs before the
     * fields are filled.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast36241.resetTrackInfo(this.podcast);
        Podcast36241.refreshTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast36241.updateTrackInfoView(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
