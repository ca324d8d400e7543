/*
 * Runnable for Podcast11059 that opens dialog 2 from one AudioItem alone. It nulls infoTask and
 * pendingInfoItem, then writes trackTitle and trackDescription from the item with the other track
 * fields blank. It zeroes trackInfoScrollY and sets showingTrackInfo before calling showDialog(2).
 */
package com.garvalix.alquranfull.quranmp3;

final class Podcast11059ShowTrackInfoTask implements Runnable {
	final Podcast11059 owner;
	final AudioItem item;
	Podcast11059ShowTrackInfoTask(Podcast11059 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	        @Override
	        public final void run() {
                // Path taken without track info. It matches the listener's null-info case.
                owner.removeDialog(3);
                owner.infoTask = null;
                owner.pendingInfoItem = null;
                owner.trackTitle = item.title;
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
                owner.trackShoutcast = "";
                owner.trackDescription = item.description;
                owner.trackInfoScrollY = 0;
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }
        }
