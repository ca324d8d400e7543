/*
 * Runnable for Podcast11057 used when no tag data is available. The order is removeDialog(3), then
 * the static resetTrackInfo, then the six field writes, then the static refreshTrackInfo.
 * showingTrackInfo is set and showDialog(2) is called last, so refreshTrackInfo always runs after
 * the writes.
 */
package com.garvalix.alquranfull.quranmp3;

/**
 * Shows the track dialog with only title and description from item. Every other field is blank.
 */
final class Podcast11057ShowTrackInfoTask implements Runnable {

final Podcast11057 podcast;
final AudioItem item;

Podcast11057ShowTrackInfoTask(final Podcast11057 podcast, final AudioItem item) {
	this.podcast = podcast;
	this.item = item;
}

@Override
public final void run() {
	podcast.removeDialog(3);
	Podcast11057.resetTrackInfo(podcast);
	podcast.trackInfoTitle = item.title;
	podcast.trackInfoArtist = "";
	podcast.trackInfoAlbum = "";
	podcast.trackInfoYear = "";
	podcast.trackInfoShoutcast = "";
	podcast.trackInfoDescription = item.description;
	Podcast11057.refreshTrackInfo(podcast);
	podcast.showingTrackInfo = true;
	podcast.showDialog(2);
}
}
