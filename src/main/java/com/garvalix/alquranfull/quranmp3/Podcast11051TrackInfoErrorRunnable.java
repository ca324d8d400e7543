/*
 * Failure path for a track info request: removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving every trackInfo field on the podcast unchanged.
 */
package com.garvalix.alquranfull.quranmp3;

import android.widget.Toast;

final class Podcast11051TrackInfoErrorRunnable implements Runnable {

	private final Podcast11051 podcast;

	Podcast11051TrackInfoErrorRunnable(final Podcast11051 podcastInitializer) {
		this.podcast = podcastInitializer;
	}

	/**
	 * Shows a long toast instead of the track info dialog, using Podcast11051 as the Context.
	 */
	@Override
	public void run() {
		// Remove the old progress dialog.
		podcast.removeDialog(3);

		// Popup toast with no track info.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
