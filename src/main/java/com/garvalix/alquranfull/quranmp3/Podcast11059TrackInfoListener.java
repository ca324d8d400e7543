/*
 * Callback for Podcast11059 run when a TrackInfo lookup for one AudioItem ends, whether info is
 * present or null. It nulls infoTask and pendingInfoItem, takes title and description from the
 * item, and takes artist, album and year from info when present. It zeroes trackInfoScrollY and
 * sets showingTrackInfo, with showDialog(2) last.
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11059TrackInfoListener implements TrackInfoListener {
	final Podcast11059 owner;
	final AudioItem item;
	Podcast11059TrackInfoListener(Podcast11059 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
                // Every field is assigned before the dialog is shown. Null
                // info blanks artist, album and year so values from an earlier track aren't shown.
                owner.removeDialog(3);
                owner.infoTask = null;
                owner.pendingInfoItem = null;
                owner.trackTitle = item.title;
                if (info != null) {
                    owner.trackArtist = info.artist;
                    owner.trackAlbum = info.album;
                    owner.trackYear = info.year;
                } else {
                    owner.trackArtist = "";
                    owner.trackAlbum = "";
                    owner.trackYear = "";
                }
                // Cleared on both branches; info never supplies this field.
                owner.trackShoutcast = "";
                owner.trackDescription = item.description;
                owner.trackInfoScrollY = 0;
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }
	}
