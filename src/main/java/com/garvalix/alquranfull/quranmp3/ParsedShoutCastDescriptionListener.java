/*
 * Moves the tags read for one item into the Podcast11049 screen's track info fields and then shows
 * dialog 2. The title and description always come from the item, not from trackInfo, and the
 * Shoutcast field is always left blank.
 */
package com.garvalix.alquranfull.quranmp3;

// Shows Podcast11049's track info dialog with the tags read from a file
final class ParsedShoutCastDescriptionListener implements TrackInfoListener
{
    final Podcast11049 podcast;
    final AudioItem item;

    ParsedShoutCastDescriptionListener(final Podcast11049 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo)
    {
        // The progress dialog is removed before the fields are filled and dialog 2 is shown.
        podcast.removeDialog(3);
        // Clears the screen's references to this lookup and its item before the dialog opens.
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank instead of keeping the previous
        // track's values.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Blank on this path whatever trackInfo holds, so no earlier value can show.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
