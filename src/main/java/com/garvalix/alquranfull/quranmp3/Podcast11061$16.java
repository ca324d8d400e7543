package com.garvalix.alquranfull.quranmp3;

final class Podcast11061$16 implements TrackInfoListener {

    Podcast11061$16(Podcast11061 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.removeTrackDownloadDialogs();

        outer.trackTitle = item.title;
        // Null track info blanks artist, album and genre, so no field keeps the previous track's
        // values. The comment is always emptied, and the description always comes from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;

        outer.handleAudioPlayerChanges();

        outer.showingTrackInfo = true;

        outer.removePlaylistRegenerationDialogs();

        outer.showDialog(2);
    }

    final AudioItem item;

    final Podcast11061 outer;
}
