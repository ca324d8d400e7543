/*
 * Opens the track info dialog for one audio item without any looked-up data, writing the podcast's
 * shared track info fields before dialog 2 is shown.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast15927ShowTrackInfoTask
  implements Runnable
{
  final Podcast15927 podcast;
  final AudioItem item;

  Podcast15927ShowTrackInfoTask(Podcast15927 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the track info dialog with only the item's title and description. The other fields are
    // cleared so values from an earlier track are not shown.
    this.podcast.removeDialog(3);
    // Clears the loader and pending item references, which ends the lookup before the dialog is
    // shown.
    this.podcast.trackInfoLoader = null;
    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Resets the stored scroll position to 0 for the new text.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
