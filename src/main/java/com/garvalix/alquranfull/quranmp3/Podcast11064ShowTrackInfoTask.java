package com.garvalix.alquranfull.quranmp3;

final class Podcast11064ShowTrackInfoTask implements Runnable {

    Podcast11064ShowTrackInfoTask(Podcast11064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        owner.removeDialog(3);
        Podcast11064.clearTrackInfo(owner);
        // Saved straight after clearing, so the stored state holds the cleared values, not the
        // title and description set below.
        Podcast11064.saveTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast11064.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast11064 owner;
    final AudioItem item;
}
