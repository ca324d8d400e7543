/*
 * Shows a fixed list of podcast tracks and drives their playback, downloads and info lookups
 * through two bound services. onStart binds AudioService and AudioCacheService and registers four
 * local-broadcast receivers, and onStop unbinds and unregisters them. The playlist is either built
 * at once from four resource arrays or loaded and expanded by Podcast11072_PlaylistManager, whose
 * results arrive in PlaylistManagerReceiver. syncPlaylistWithService then hands that playlist to
 * the audio service while trying to keep the service's current track. CacheSyncTask reconciles
 * each track's cache state with the files on storage and with what the service is playing.
 * Context-menu groups and options-menu items are turned into service intents, cache calls,
 * permission-gated ringtone requests and a track-info dialog filled by asynchronous tasks.
 */
package com.garvalix.alquranfull.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Besides being an activity, this class is the click listener for the transport buttons and the
 * item-click and context-menu listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Podcast11072 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Gates the "download" and "download and play" context-menu entries in
	 * onCreateItemContextMenu.
	 */
	private static boolean allowCache = true;
	/**
	 * Used only by isParentReachable, which asks it whether the "material" parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper =
			new AndromoActivity.ParentChecker();

	// intent to get the service to start playing
	private static Intent buildPlayIntent(Context c,
	                                      Playlist playlist,
	                                      int trackIndex,
	                                      String source)
	{
		// The action and extra keys are the package name plus a suffix, so they have to match the
		// strings AudioService reads. Player type 2 is the same value this activity writes into
		// audioService.playerType everywhere else.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3" + ".audio.action.PLAY",
				null,
				c,
				AudioService.class);

		intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.PLAYER_TYPE", 2);
		// Without a playlist the intent carries no playlist id, only the track index.
		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11072_PlaylistManager.getActionPrefix());

		// A null or empty title leaves the TITLE extra out rather than sending an empty string.
		if (source != null && !source.isEmpty()) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.TITLE", source);
		}

		// The play intent carries a second, nested request that can reload
		// "Podcast11072_playlist.json". This is the same file name that loadPlaylist and
		// savePlaylist use.
		Intent loadIntent = Podcast11072_PlaylistManager.createLoadIntent(c,
				"Podcast11072_playlist.json");

		// RequestCodes.next() supplies a fresh request code. Otherwise Android would hand back an
		// existing PendingIntent for an equal intent, keeping that intent's older extras because
		// flags are 0.
		PendingIntent pendingIntent = PendingIntent.getService(c,
				RequestCodes.next(),
				loadIntent,
				0);

		intent.putExtra("com.garvalix.alquranfull.quranmp3" + ".extra.PLAYLIST_LOAD_INTENT",
				pendingIntent);

		return intent;
	}

	// create a pending intent to signal the service to play
	static PendingIntent getPlayPendingIntent(Context c,
	                                          Playlist playlist,
	                                          int trackIndex,
	                                          String source,
	                                          int requestCode)
	{
		Intent intent = buildPlayIntent(c, playlist, trackIndex, source);

		// With flags 0, a request code that is already in use with an equal intent returns the
		// existing PendingIntent unchanged. The only caller, the "download and play" case,
		// therefore passes a new RequestCodes.next() value each time.
		return PendingIntent.getService(c, requestCode, intent, 0);
	}

	// format a human-readable description of a track
	private String describeItem(AudioItem item)
	{
		// Builds "title (details) uri" and wraps it in the listening_to string. For example, title
		// "T", artist "A", album "B" and no date give "T (A, B) " followed by the uri. An item
		// without a title falls back to its uri alone. A null item wraps an empty description.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String date_created = item.date;

				boolean have_author = (author != null && author.length() > 0);
				boolean have_album = (album != null && album.length() > 0);
				boolean have_date_created = (date_created != null && date_created.length() > 0);

				if (have_author || have_album || have_date_created) {
					// The parenthesis opens only when at least one of artist, album or date is
					// present. A bare title stays unbracketed.
					String detail = title + " (";
					if (have_author) {
						detail = detail + author;
						if (have_album) {
							detail = detail + ", " + album;
						}
						if (have_date_created) {
							// The stored date string is parsed and then shown as an abbreviated
							// date, with no time of day.
							Date date = DateParser.parse(date_created);
							detail = detail + ", " +
									DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (have_album) {
						detail = detail + album;
						if (have_date_created) {
							Date date = DateParser.parse(date_created);
							detail = detail + ", " +
									DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (have_date_created) {
						Date date = DateParser.parse(date_created);
						detail = detail + DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
										DateUtils.FORMAT_SHOW_DATE);
					}
					// Closing here means every branch above has appended at least one detail
					// before the ")".
					title = detail + ")";
				}
				// In this branch the title is non-empty, so a single space always separates it
				// from the uri.
				description = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		// The description fills the placeholder of the listening_to resource. The share actions
		// put the result into the EXTRA_TEXT of a send intent.
		String listening = getString(R.string.listening_to, description);
		return listening;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
	 * broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// asynchronously load the saved playlist
	private void loadPlaylist(long maxAgeMs)
	{
		// send a request to load the saved playlist
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11072_PlaylistManager.class);

		// The manager reads the named file with the age limit in milliseconds. onCreate passes one
		// day or 0, and onRestart passes one day.
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11072_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);

		// start the service to load the playlist
		startService(intent);
	}

	/**
	 * Compared by isNewBadHtml and kept across rotation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast is reused so that repeated shuffle or repeat taps replace the text on screen
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * The three ringtone flags gate context groups 1, 2 and 3 in onContextItemSelected. While a
	 * flag is false, that group does nothing.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	/**
	 * Controls both the share entry of the item context menu and the share case of
	 * onContextItemSelected.
	 */
	private boolean allowShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean showShareAction = true;
	/**
	 * True when the resource arrays describe a playlist that PlaylistManager has to expand. It
	 * decides between loading and building in onCreate, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Last status or error text shown in the title view, saved and re-applied across rotation.
	 */
	private String statusText;

	/**
	 * Applies the mode to the running service and to the local playlist, then persists it under
	 * "REPEAT_MODE". commit() writes synchronously before the toast is shown. A null or empty
	 * message skips the toast, as the options-menu repeat items do.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeat);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeat;
		}

		// save new mode for next session
		SharedPreferences pref = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
				Context.MODE_PRIVATE);
		// The null checks on the preferences and the editor let the mode change still reach the
		// service and the playlist even if nothing can be stored.
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeat.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			// The toast is created lazily with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(Podcast11072.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE. It is false only for a device that reports no phone radio.
	 * setTrackAsRingtone refuses TYPE_RINGTONE in exactly that case.
	 */
	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives.
	 * The cancel listener covers back-press and outside taps, which fire no button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Podcast11072.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A null url yields false. Any other url yields true unless it equals lastBadHtml, so a url
	 * equal to lastBadHtml skips the network lookup in onPrepareDialog.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Broadcast listener to respond to messages from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
		 * TRACK_CHANGED and ERROR.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service is shared with other screens, so state, position and error broadcasts
			// are acted on only while it plays this activity's playlist.
			if (!isPlayingThisPlaylist()) {
				// ignore any messages about other playlists
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

				// Every row is rebound, so per-row play indicators reflect the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {

				// A null seek bar drops position updates. onStop sets this field to null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					// update the status text
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			// Only the ERROR action passes this test, and its message replaces the text in the
			// track-title view.
			if (!"com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	//
	// broadcast receiver and associated state for talking with the audio service
	//
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop. This null check is what stops a receiver from being registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Obtained in onCreate, before onStart registers any receiver with it. All four receivers
	 * listen only to in-process local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	// this broadcast receiver listens for messages from the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
		 * Podcast11072_PlaylistManager.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// autoplay is computed before the field is replaced, so it compares the service's
			// playlist with the old one. It is true when the service is bound and either holds no
			// playlist or already plays this one.
			if ("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// use status of player to decide whether to play
				boolean autoplay = (audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// A loaded playlist starts with repeat OFF, whatever mode setRepeatMode stored in
				// preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				// now get a new playlist loaded by Playlist Manager
				Playlist aPlaylist = Podcast11072_PlaylistManager.getLoadedPlaylist();
				// A null result means the manager produced nothing, so the current playlist,
				// adapter and menu stay as they were.
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service receives the new playlist first, then the list is rebound.
					// refreshAdapter may start autoplay, which needs the service to hold this
					// playlist.
					syncPlaylistWithService(playlist);
					refreshAdapter();

					// any playlist change results in a save
					savePlaylist();

					// Repeats the hand-off that syncPlaylistWithService skips when the service
					// holds a different playlist. Here that case cannot occur, because autoplay
					// requires the service's playlist to be null or the same.
					if (autoplay) {
						// keep audio service pointing to the same playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// enable menu options
					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved copy could be loaded, so the playlist is rebuilt by expansion from the
				// resource arrays.
				refreshPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// use status of player to decide whether to play
				boolean autoPlay = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same steps as PLAYLIST_LOADED, except that savePlaylist is not called:
				// refreshPlaylist already asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				// Reads the expanded playlist through the same static hand-off that
				// refreshPlaylist seeded before it started the service.
				Playlist aPlaylist = Podcast11072_PlaylistManager.getLoadedPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the expanded playlist to the service before the adapter is rebound, as
					// in the loaded case.
					syncPlaylistWithService(playlist);
					refreshAdapter();

					// Uses the value computed before the field was replaced, so the comparison is
					// against the previous playlist.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// enable menu options
					supportInvalidateOptionsMenu();
				}

				// Called after the playlist update, so the spinner runs for the whole expansion.
				// It also runs when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				// The status extra carries the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for a name that is not one of them.
				PlaylistStatus status;
				String playlistStatus = intent.getStringExtra(
						"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// Only ERROR_EXPANDING stops the refresh spinner. Other errors leave the menu
					// unchanged.
					status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hand the new playlist to the audio service, keeping the service's current track where possible
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Nothing happens unless the service is bound and a new playlist exists.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlayList = audioService.getPlaylist();
			if (servicePlayList != null) {
				// Called before the identity and same-playlist tests below.
				Playlist.prepareComparison();
				// Compares the service's playlist with the activity's current field, not with
				// newPlaylist. When they are identical, only the playback state is copied, and the
				// new playlist keeps its own index.
				if (!servicePlayList.isIdenticalTo(playlist)) {
					// When the service plays some other playlist, the method returns before
					// setPlaylist, so the service keeps that playlist.
					if (!servicePlayList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item at that index is the item the
					// service is actually playing. For example, index 3 with a matching item stays
					// 3.
					int currentTrack = servicePlayList.getCurrentIndex();
					// try to reuse the current track index if possible
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlayList.getItem(currentTrack),
							audioService.getCurrentItem())) {
						// try to find the current track
						AudioItem item = audioService.getCurrentItem();
						// Otherwise the new playlist is searched, first for an equal item and then
						// for the uri alone. For example, if the item is not found but its uri
						// sits at position 5, the index becomes 5.
						if (item != null) {
							// first search by item, then by uri
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// If no valid index was found (-1 or out of range), the new playlist keeps
					// whatever current index it already had.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Carries the service's playing, paused or stopped state into the new playlist, so
				// menus that read playlist.playbackState stay correct.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service is bound and no early return happened, including when
			// the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	// Expand the playlist in PlaylistManager and save the expanded playlist.
	// Results of expand are received in PlaylistManagerReceiver.
	private void refreshPlaylist() {

		// Sends an EXPAND request to the manager. The manager answers later with PLAYLIST_EXPANDED
		// or ERROR.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11072_PlaylistManager.class);

		// This id matches the one onCreate gives the directly built playlist, so both ways of
		// building produce the same id.
		String directory = "Podcast11072/podcast_playlist_40";
		// The expander produces an empty playlist that only carries id, type, modes and episode
		// class. The manager fills in the tracks from the four resource arrays named below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = directory;
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3" + ".Podcast11072_Episode";
		Playlist playlist = expander.build();
		// The skeleton is stored in the manager's static slot before the service starts, because
		// the service reads its playlist from that slot.
		Podcast11072_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11072_track_files);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11072_track_titles);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11072_track_descriptions);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11072_track_types);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11072_playlist.json");
		// Asks the manager to write the expanded playlist to "Podcast11072_playlist.json" itself.
		// This is why the PLAYLIST_EXPANDED branch does not call savePlaylist.
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start the service to expand and save the playlist
		startService(intent);
		// Shows the spinner on the refresh action. If the menu does not exist yet, it only records
		// that the spinner should start once the menu appears.
		startRefreshProgress();
	}

	//
	// animated view to act as Expand playlist button
	//
	private MenuItem refreshMenuItem;
	/**
	 * Means the spinner has been requested but the menu item was not yet available. It is saved as
	 * "StartProgressWhenActionReady" so that it survives rotation.
	 */
	private boolean refreshInProgress;
	/**
	 * Set when the playlist is expandable. When false, onCreateOptionsMenu removes the refresh
	 * action.
	 */
	private boolean needRefreshAction;

	/**
	 * If the menu item exists, its action view becomes the refresh_progress layout and the pending
	 * flag clears. Otherwise the flag is set so that onCreateOptionsMenu can start the spinner
	 * later.
	 */
	private void startRefreshProgress()
	{
		// Clearing the flag here means a second menu creation does not restart a spinner that is
		// already showing.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			// start once the menu item is available
			refreshInProgress = true;
		}
	}

	/**
	 * Removes the action view, which restores the normal refresh icon, and drops any pending start
	 * request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
	 * view and onPrepareDialog re-applies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose info is being fetched. onPrepareDialog(3) reads it to decide which lookup to
	 * run. It is saved as "GettingTrackInfo" so that a rotation during the fetch reopens the info
	 * flow.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. onDestroy and the cancel listener of the progress dialog cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it.
	 * onCreate uses it to load the saved playlist with an age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/** Drops the finished request, so onDestroy and the progress dialog's cancel no longer see it. */
	void resetTrackInfo() {
		pendingInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog that is about to show starts scrolled to the top. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The pending request is cleared at once. All view and dialog work is posted to uiHandler, so
	 * this method can be called from a task callback thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {

		pendingInfoTask = null;
		pendingTrackItem = null;

		// uiHandler is a final field created when the activity object is constructed, on the main
		// thread, so the posted runnable runs on the UI thread.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					// Dismisses and discards the "getting track info" progress dialog before the
					// result dialog appears.
					removeDialog(3);

					String status = "";

					// The comparison with DownloadResult.empty() is by reference. A null or empty
					// result shows only the item's title, with no stream status.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
					} else {
						// A non-empty song title from the stream is placed under the item title
						// after a blank line.
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0)
								? item.title + separator + separator + result.getSongTitle()
								: item.title;

						// Five lines of stream status: online or offline (status non-zero means
						// online), current and unique listeners, peak, maximum and bitrate.
						status = getString(result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					trackInfoShoutcast = status;

					// Artist, album and year are cleared, so onPrepareDialog hides those three
					// sections for every info result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A fresh result always opens scrolled to the top, even after an earlier
					// dialog was scrolled.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The first call builds the dialog through onCreateDialog(2). Every call then
					// runs onPrepareDialog(2), which copies the fields above into the views.
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	//
	// AudioServiceConnection
	//
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and either onServiceDisconnected or the
	 * unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared in onStop, so that onStart and playTrackAt do not bind
	 * a second time while a connection is pending.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Runs on the main thread when the audio service binds. It reconciles playlists, starts a
	 * cache sync and then carries out any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service instance, which is read directly without
			// IPC.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Playlist reconciliation and autoplay need both objects. Without them only the menu
			// is refreshed.
			if (playlist != null && audioService != null) {

				// update this activity's playlist to match service's if they match
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is treated as "not playing anything", and
				// the activity's playlist is sent to the service instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both describe the same playlist, the activity adopts the service's
					// object. Both sides then share one instance, so index and state changes made
					// by the service show up in the list.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;

						// if service was playing, keep playing
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// playlist from service is empty, send ours
					audioService.setPlaylist(playlist);
					// Player type 2 matches the PLAYER_TYPE extra that buildPlayIntent and onStart
					// send.
					audioService.playerType = 2;
					// if service was playing, keep playing
					audioService.setCacheEnabled(true);
				}

				// after service is bound, synchronize the playlist with the cache
				startCacheSync();

				// An explicit "AutoPlayTrack" index from the launching intent wins over
				// autoPlayPending, which means track 0. Both are reset after use so that a later
				// reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// enable menu
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	// whether the cached copy of a file exists in storage
	private boolean cachedFileExists(String fileName) {
		// The cache service is copied to a local first, so a null check and the following use see
		// the same object. Missing service, null name or empty name all give false.
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// synchronize the playlist with the cache in the background
	private void startCacheSync() {
		// A new task is created on every call and replaces the field. onStop cancels the task held
		// in this field.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Runs in the background. It reads the activity's playlist and both service references and
	 * writes cache state through AudioCacheService. It returns whether any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false when the cache service is unbound or there is no playlist, so
			// onPostExecute redraws nothing.
			boolean playlistChanged = false;
			AudioCacheService audioCacheService = Podcast11072.this.audioCacheService;
			// The cache service is read once into a local so that onStop setting the field to null
			// does not affect the loop in progress.
			if (playlist != null && audioCacheService != null) {

				boolean fileStorageAvailable = StorageUtils.isStorageAvailable();
				boolean lazyDownload = StorageUtils.isStorageAvailable();

				// With the audio service bound, stale playing and streaming marks are also
				// corrected and the current track's state is written from the service.
				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current track, and the current-track update at the end of the loop is
					// skipped.
					AudioItem currentTrack = isPlayingThisPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();

					int n = playlist.size();
					// isCancelled() is checked on each pass, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < n && ! isCancelled(); ++i) {

						final AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;

							// Decides whether a PLAYING or STREAMING mark is kept, and whether the
							// service's state is written for this uri.
							final boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);
							// Only uris the cache already knows are reconciled. Unknown uris get
							// no cache entry here.
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry loses its pin when storage is unavailable or its
								// file is gone.
								if (cacheItem.pinned) {
									if (!(fileStorageAvailable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state
										== CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded but unpinned entry is pinned if its file
									// exists, otherwise reset to NONE. Either way the row changes.
									if (fileStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										// reuse the downloaded file
										audioCacheService.setPinned(uri, true);
									} else {
										// need to reload
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A queued, downloadable track that is not a live stream is handed
								// to downloadFile.
								if (lazyDownload && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
										audioCacheService.downloadFile(playlistItem.uri,
												false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (! isPlayingThisPlaylist || ! isCurrentTrack))
								{
									// Only the service's current track of this playlist may stay
									// PLAYING or STREAMING. Any other row with those states is set
									// to STOPPED.
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// update the status of the currently playing track
							if (isPlayingThisPlaylist && isCurrentTrack) {
								// Streaming playback maps to STREAMING, local playback to PLAYING
								// and a paused player to PAUSED.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									// A stopped player writes no state, and the continue skips
									// setting playlistChanged for this row.
									continue;
								}
								playlistChanged = true;
							}
						}
					}
				}

				// the audio service is not bound, so only the cache status is synchronized
				else {
					// The same pin and unpin checks as above, without the stale-playing and
					// current-track steps that need the audio service.
					int n = playlist.size();
					for (int i = 0; i < n && ! isCancelled(); ++i) {

						final AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;

							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(fileStorageAvailable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (fileStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				// the cache service isn't bound yet, nothing to synchronize
			}
			// Boxed for AsyncTask. The unboxing in onPostExecute never sees null, because this is
			// the only return.
			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread. A task cancelled by onStop does not touch the
			// list.
			if (! isCancelled()) {
				boolean changed = result;
				if (changed && recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Created during construction on the main thread, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11072_activity_title);

		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset colour. The value later passed to AppUtils.getAppName comes from
		// AppUtils.getThemeColor.
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean showingInfo;

		// After rotation, the dialog flags, the info fields, the status text and the refresh flags
		// come back from the bundle under the keys that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			// The key must match the one in onSaveInstanceState exactly.
			String badHtml = savedInstanceState.getString("LastBad7Html");
			lastBadHtml = badHtml;

			// A fetch that was still running counts as showing info, which later lowers the load
			// age limit to 0.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-applied at once so that the title view shows the restored status.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// Restores whether a spinner was pending. onCreateOptionsMenu then starts it once the
			// refresh item exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no specific track. onServiceConnected or
			// refreshAdapter consume a value of 0 or more.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only the explicit track index from the intent triggers autoplay. Playing track 0 by
		// default is turned off.
		autoPlayPending = false;

		// When the manager is already loading, its result arrives through PlaylistManagerReceiver,
		// so no second request is sent.
		if (!Podcast11072_PlaylistManager.isLoading(this)) {

			// Reads the track types and files to decide whether the manager has to expand the
			// list, or whether it can be built directly.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast11072_track_types,
					R.array.Podcast11072_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 24 hours. 0 is passed instead while a track-info dialog is shown
				// or being fetched.
				long maxAgeMs = !showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMs);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11072/podcast_playlist_40";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Podcast11072_track_files,
						R.array.Podcast11072_track_titles,
						R.array.Podcast11072_track_descriptions,
						R.array.Podcast11072_track_types);
				tracks.type = Playlist.PlaylistType.MANUAL;
				tracks.shuffleMode = getPlayOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3" + ".Podcast11072_Episode";
				// The adapter is rebound immediately. The cache snapshot is attached later in
				// cacheConnection.onServiceConnected.
				playlist = tracks.build();

				refreshAdapter();
			}
		}
		else {

			// The flags are recomputed only on a fresh start. After rotation they already came
			// from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast11072_track_types,
						R.array.Podcast11072_track_files);
			}

			// An expansion already in progress shows the spinner again, so the refresh action
			// reflects the running job.
			if (Podcast11072_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is recorded in displayRotation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the banner into the same container when the base class signals a delayed ad
		// load.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {

		// The cancel passes true, so a running lookup thread may be interrupted. Clearing the
		// field stops later code from reusing the dead task.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		// Drops the service reference. The unbind itself already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a lookup that is still in progress is saved. onCreate treats its presence as
		// "showing info".
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view. When no dialog is showing, no
		// value is written and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// A pending spinner request survives rotation under this key, which onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// we know we are retaining this instance
		retainingInstance = true;

		// Marks that a configuration change is retaining state and returns the base class's
		// object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	//
	// Stuff related to button and seekbar state
	//
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private int lastProgressValue = -536870913;
	private int lastPositionValue = -536870913;
	/**
	 * -1 means unset. onCreate fills it from the app theme, and the share fallbacks pass it to
	 * AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Tracks the current visibility of the time text for the blink toggle.
	 */
	private boolean currentTimeHidden = false;

	// toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick swaps the time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
			// layout space, so nearby views do not shift while it blinks.
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// updates the seek bar and time while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service for the position instead of waiting for POSITION_CHANGED
			// broadcasts.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service reports no position. The bar gets -1 and
					// the time reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Schedules itself again one second later only while playing, so polling stops
					// on pause or stop without being removed.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast11072.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Stored as well as shown, so that onSaveInstanceState can keep it across rotation.
	 */
	private void setStatusText(String status) {

		this.statusText = status;

		// The view is looked up lazily. playTrackAt and onStop set the field to null, which forces
		// a fresh lookup on the next call.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(String text) {
		// Same lazy lookup as setStatusText, for the time_current view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Remembers which ringtone kind (1 ringtone, 2 notification, 3 alarm) and which track are
	 * waiting on a permission. -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Starts playback of one track through the bound service. The playlist index is set first,
	 * even if the item or the service turns out to be missing.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read through the adapter. Without an adapter nothing is sent to the service.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(trackIndex)
				: null;
		// Both the item and a bound service are required. Otherwise only the local index changes.
		if (item != null && audioService != null) {

			// synchronize service's playlist with ours
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			// start the audio service in "Play from scratch" mode
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			// The index is sent explicitly, so the service starts the chosen track and not its own
			// current one.
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
					trackIndex);

			// resume from the saved position of this track
			if (audioCacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO. For example, a stored progress
				// of 90000 resumes 90 seconds in, while a negative value sends no seek.
				int cuePosition = audioCacheService.getProgress(item.uri);
				if (cuePosition >= 0) {
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO",
							cuePosition);
				}
			}

			// The start request comes first, so the service keeps running even after the activity
			// unbinds in onStop.
			startService(intent);

			// Forces setStatusText to look up the title view again.
			trackTitleView = null;

			// if audio service isn't bound yet, bind it
			if (!serviceBound) {
				// If the service is not bound yet, the same play intent is used to bind it, and
				// serviceBindRequested stops onStart from binding twice.
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Set the audio item as ringtone, notification sound or alarm sound.
	 *
	 * @param index			playlist item
	 * @param type			one of the following:
	 * 							RingtoneManager.TYPE_RINGTONE,
	 * 							RingtoneManager.TYPE_NOTIFICATION,
	 * 							RingtoneManager.TYPE_ALARM
	 */
	private void setTrackAsRingtone(int index, int type) {

		// Checked before any playlist lookup. Without mounted external storage, every ringtone
		// type is refused with a toast.
		if (! isExternalStorageMounted()) {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Podcast11072.this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem audioItem = null;
			// An out-of-range index leaves audioItem null, which leads to the "could not get
			// selected item" toast.
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {

				// Live streams cannot become a ringtone, notification or alarm sound.
				if (audioItem.type.isLiveStream()) {

					String name = getRingtoneTypeName(type);
					String toastText = getString(R.string.unable_to_set_live_stream, name);
					Toast.makeText(Podcast11072.this, toastText, Toast.LENGTH_LONG).show();
					return;
				}
				else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					// Reached only when isNotGsmPhone() is false, which means the device reports
					// phone type NONE. Only TYPE_RINGTONE is refused in that case.
					Toast.makeText(Podcast11072.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The work happens in SetRingtoneService. Its RINGTONE_SET or ERROR broadcast
				// reaches SetRingtoneReceiver.
				Intent intent = new Intent(Podcast11072.this, SetRingtoneService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(Podcast11072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				return;
			}
		} else {
			// No playlist
			Toast.makeText(Podcast11072.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			return;
		}
	}

	/**
	 * Maps the three RingtoneManager constants to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Produces "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	private void setRingtoneAfterPermission(int permissionType, int trackIndex) {

		// The request is stored before any dialog or system prompt, because the dialog listeners
		// and the permission result read these fields.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		// Writing a ringtone needs WRITE_EXTERNAL_STORAGE in addition to the write-settings check
		// that callers do first.
		int res = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			// doesn't have permission

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android says a rationale is due, the explanation dialog is shown first and
				// the permission is requested only after OK.
				String writeExternalExplanation = getString(R.string.file_save_permission_request);
				showPermissionDialog(writeExternalExplanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The request code is pendingPermissionType (1, 2 or 3), so
								// onRequestPermissionsResult maps the code straight back to the
								// ringtone kind.
								switch (id) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast11072.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionType);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// cancel
									default:
										// The negative button falls through to default, so both
										// Cancel and any other button clear the pending request.
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {

				// no explanation needed, we can directly request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionType);
			}
		}
		else {
			// already has permission, so proceed!
			switch(pendingPermissionType) {
				// The permission is already held. The just-stored kind selects the RingtoneManager
				// type, and the pending fields clear immediately afterwards.
				case 1:
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because no permission callback follows on this path.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {

		// The request is stored so that onActivityResult can resume it when the user returns from
		// the settings screen.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		String writeSettingsExplanation = getString(R.string.write_settings_permission_request);
		showPermissionDialog(writeSettingsExplanation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE:
								// Opens the system "modify system settings" page for this package.
								// Request code 50 is handled in onActivityResult.
								String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
								Intent intent = new Intent(action);
								intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
								// cancel
							default:
								// As in setRingtoneAfterPermission, the negative button falls
								// through and clears the pending request.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		ProgressDialog progressDialog;

		// Only dialogs 2 (track info) and 3 (progress while fetching) are built here. Other ids go
		// to the base class.
		switch (id) {

			// track info
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int whichButton) {
							// Clearing the flag on OK and on cancel makes onSaveInstanceState and
							// onCreate stop treating the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					}).create();
				break;

			// progress while getting track info
			case 3:
				// An indeterminate spinner shown while pendingInfoTask runs. showTrackInfoDialog
				// removes it when the result arrives.
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// A cancel while the task runs stops it and discards the dialog, so the
						// next showDialog(3) builds a new one.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, so the views always reflect the latest info fields and
		// pendingTrackItem.
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView, lineView;

		switch (id) {
			case 2:
				// Only filled while the info is meant to be visible and the view exists.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section hides its heading, divider line and text together when the
					// value is empty, so no empty headings appear.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					// The stream status lines filled by showTrackInfoDialog.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// scroll after the scrollview finishes its layout
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because scrolling before layout has no
								// content height to scroll against.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:

				// With no pending item there is nothing to fetch. The dialog is removed with an error
				// toast in a posted runnable rather than from inside its own prepare call.
				AudioItem item = pendingTrackItem;
				// pendingTrackItem is set by the "track info" context action just before
				// showDialog(3).
				if (item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Podcast11072TrackInfoErrorRunnable(this));
					}
				}
				else {
					// Live streams get server details through Downloader. Other tracks get file or
					// stream metadata through the listener below.
					if (item.type.isLiveStream()) {
						// When isNewBadHtml returns false, no network request is made and the
						// dialog opens with only title and description.
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							Downloader downloader = new Downloader(new Podcast11072TrackDownloadListener(this, item));
							pendingInfoTask = downloader;
							downloader.execute(new String[]{item.uri});
						}
						else {
							// Passing DownloadResult.empty() makes showTrackInfoDialog take its
							// branch without stream status.
							showTrackInfoDialog(item, DownloadResult.empty());
						}
						break;
					}
					else {
						// try loading details explicitly
						pendingTrackItem = item;
						// The same listener serves both the asset and the stream lookup.
						TrackInfoListener listener = new Podcast11072TrackDetailsListener(this, item);
						// Packaged assets are read through a file descriptor. Anything else is
						// treated as a stream uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingInfoTask = task;
							try {
								String filename = item.uri;
								String folder = playlist.folder;
								// The asset path joins the playlist folder and the uri. For
								// example, folder "audio" and uri "t1.mp3" give "audio/t1.mp3",
								// while a null or empty folder leaves "t1.mp3".
								String path = folder != null && !"".equals(folder)
										? folder + "/" + filename
										: filename;

								// openFd throws IOException for an absent or compressed asset. The
								// catch below then drops the request and shows the item alone.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Podcast11072ResetTrackRunnable(this, item));
								}
							}
						}
						else {
							// Non-asset tracks are probed by uri in the background.
							// pendingInfoTask holds the task so that it can be cancelled.
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						break;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the adapter once and later just swaps its playlist and cache snapshot. Then it
	 * restores the scroll position and runs any pending autoplay.
	 */
	private void refreshAdapter() {

		// Nothing to bind before onCreate has found the recycler view.
		if (recyclerView == null) {
			return;
		}

		// On first use the activity is the item-click and context-menu listener. audioCacheService
		// may still be null at this point.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast11072);
			recyclerView.setAdapter(adapter);
		}
		else {
			// On later calls the adapter gets the new playlist and, if the cache service is bound,
			// a fresh cache snapshot.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

		// Scrolls to the row saved by saveListState.
		restoreScrollPosition();

		// Autoplay is possible only after the playlist exists and the service is bound. Otherwise
		// onServiceConnected handles the same flags.
		if (playlist != null && audioService != null) {

			int trackIndex;

			// The requested track plays only if the service is stopped, or paused on a different
			// playlist. For example, with index 4 and the service paused on this playlist, nothing
			// is started. Either way the request is consumed.
			if (autoPlayTrackIndex >= 0) {
				trackIndex = autoPlayTrackIndex;

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused()) && !isPlayingThisPlaylist))
				{
					playTrackAt(trackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// The same rule as above, applied to track 0.
				trackIndex = 0;
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrackAt(trackIndex);
				}
				// Cleared whether or not playback started, so the next refresh does not retry.
				autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist. The receiver and the transport buttons use this test.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart. A finished expansion is run again, and a
		// saved playlist is reloaded with a 24-hour age limit.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			// The manager's last status decides the action: an EXPANDED status runs the expansion
			// again, and a SAVED status reloads the saved file.
			PlaylistStatus status = Podcast11072_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Holds the display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so that a change made in PodcastPreferences applies when returning
		// to this screen.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		Intent serviceIntent;

		// Binds with the START action, which starts the service without starting a track. The
		// request flag keeps this from repeating while the bind is pending.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			serviceIntent = new Intent(
					"com.garvalix.alquranfull.quranmp3.audio.action.START",	// start, don't play from beginning
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

			// BIND_AUTO_CREATE creates the service if needed. onServiceConnected then reconciles
			// playlists.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it outlives the unbind in onStop.
		// BIND_IMPORTANT raises its priority while bound.
		if (! cacheBound && ! cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			// When already bound, the same two cache files are selected and merged as in
			// cacheConnection.onServiceConnected.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11072_cache.dat");
		}

		// Each receiver is registered only if its field is null. onStop unregisters it and sets
		// the field to null, so each start and stop pair registers it exactly once.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");

			// CATEGORY_DEFAULT is added to every filter. A local broadcast matches only if the
			// filter accepts each category it carries.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Covers the five AudioService broadcasts that AudioServiceReceiver handles.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Covers the two outcomes of SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3" + ".SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3" +
					".SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Covers the four results and the error from Podcast11072_PlaylistManager for this screen.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * The task started by startCacheSync. onStop cancels it and sets the field to null.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onStop() {

		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && ! Podcast11072_PlaylistManager.isSaving(Podcast11072.this)) {
			savePlaylist();
		}

		// Cancelling stops the background loop and keeps onPostExecute from touching the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so that the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Detaches the cache snapshot before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}

		// The save request is made while the service reference still exists. The field is set to
		// null just after.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			// Later code sees a null cache service and falls back to intent-based cache requests,
			// as in the delete and download cases.
			audioCacheService = null;
		}

		// unregister any receivers we registered in onStart
		if (cacheReceiver != null) {
			// Unregisters in the same pattern as registration: only non-null receivers, then the
			// field is set to null.
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both are looked up or set again when next needed. A null seek bar makes POSITION_CHANGED
		// broadcasts and the updater do nothing.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshInProgress, so a stop does not leave a spinner pending.
		stopRefreshProgress();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves scroll position, playback state and current index on every pause.
		saveListState();

		// Resets the flag that onRetainCustomNonConfigurationInstance sets.
		retainingInstance = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// write settings permission
			case 50:
				// Request 50 comes back from the write-settings screen. Granted, it continues to
				// the storage-permission step with the stored kind and track.
				if (canWriteSettings()) {
					// Both stored values must be set, so a request already cleared by a dialog
					// listener is not resumed.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setRingtoneAfterPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					// A refusal drops the pending request.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Codes 1, 2 and 3 are the permissionType values passed to requestPermissions. Each
			// maps to one RingtoneManager type.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including denials and codes passed to the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11072_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int navBarColor, int statusBarColor) {
		// -1 means no swatch colour, which keeps the previous toolbarColor.
		if (navBarColor != -1) {
			toolbarColor = navBarColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, the layout whose recycler and ad container onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//
	// Audio service cache
	//

	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Non-null from cacheConnection.onServiceConnected until onStop. The context menu offers its
	 * download and playback entries only while it is set.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Mirrors serviceBound for the cache service.
	 */
	private boolean cacheBound;
	/**
	 * Stops a second bind while the first is pending, like serviceBindRequested.
	 */
	private boolean cacheBindRequested;

	/**
	 * On connect it loads the shared cache file, merges this screen's file and rebinds the
	 * adapter's cache view, then starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder type as the audio service, which exposes the service instance directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// "audio_cache.dat" is selected first and "Podcast11072_cache.dat" merged into it. The
			// LOADED broadcast for either file name starts another sync in
			// AudioCacheServiceReceiver.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11072_cache.dat");

			// Caching is turned on in the audio service only while it plays this activity's
			// playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads cache states through the service object.
				adapter.setCacheSnapshot(audioCacheService);
			}

			// Reconciles cache states now that the service can be queried.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag and the snapshots are cleared. audioCacheService is set to null only
			// in onStop.
			cacheBound = false;
			// cacheSnapshot is cleared together with the adapter's copy.
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};

	private void savePlaylist()
	{
		// The playlist is not put in the intent. It is stored with setLoadedPlaylist right before
		// the SAVE request starts.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11072.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11072_PlaylistManager.class);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11072_playlist.json");

		// The same static slot is used by refreshPlaylist, onItemClick and the jump to the current
		// track.
		Podcast11072_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is saved.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is completely visible, for example with an empty
			// list. 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// getPreferences is private to this activity class, so the keys do not collide with
			// other screens.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state is saved by enum name, next to the current track
						// index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			// A missing value scrolls to the top (0).
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onStart for the seven AudioCache broadcasts.
			String action = intent.getAction();
			// Any status change rebinds every row, so the download and playback marks update.
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				// The uri lookup has no visible effect on the list.
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}

			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					// The toast appears only when the deleted file belongs to a track in this
					// playlist.
					int trackIndex = playlist.indexOfUri(uri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast11072.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// Only the two cache files this activity selects trigger a re-sync and a redraw.
				// Loads of other screens' files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11072_cache.dat"))) {
					startCacheSync();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Null or empty error messages are dropped silently.
				String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11072.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Only the fully mounted read-write state counts. Read-only media returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	//
	// view presented by the Adapter
	//

	@Override
	public final void onItemClick(int trackIndex)
	{
		// A negative position, as RecyclerView.NO_POSITION would be, is ignored.
		if (trackIndex < 0) {
			return;
		}

		// The episode screen receives only the index. The playlist itself goes through the
		// manager's static slot.
		Intent intent = new Intent(this, Podcast11072_Episode.class);

		// CLEAR_TOP reuses an existing episode screen in the back stack instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast11072_PlaylistManager.setLoadedPlaylist(playlist);

		// The episode screen opens after any interstitial ad that runAfterInterstitial shows.
		EpisodeLauncher launcher = new EpisodeLauncher(this, intent);
		AdLoader.runAfterInterstitial(this, launcher);
	}

	//
	// interface which allows adapter to access our activity's context menu
	//
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The item id of each entry is the row position and the group id is the action.
		// onContextItemSelected reads both back. Invalid positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Download, stream and playback entries depend on the cache service. Without it, only info
		// and share are offered.
		if (audioCacheService != null) {

			// The download branch applies to downloadable, non-local items that are not cached
			// yet. Everything else goes to the play and delete branch below.
			boolean allowDownload =
					(item != null && item.isDownloadable() && ! item.isLocal() &&
					! audioCacheService.isCached(item.uri));

			if (allowDownload) {
				if (allowCache) {
					String subject = item.uri;
					boolean canStartDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheStatus =
								audioCacheService.getStatus(subject);

						// Download entries are offered only when the item is not already queued,
						// downloading, downloaded or playing. For example, state NONE offers both
						// entries, while STREAMING offers only "Download".
						if (cacheStatus == CacheItem.CacheState.QUEUED ||
								cacheStatus == CacheItem.CacheState.DOWNLOADING ||
								cacheStatus == CacheItem.CacheState.DOWNLOADED ||
								cacheStatus == CacheItem.CacheState.PLAYING)
						{
							canStartDownload = false;
						} else {
							canStartDownload = true;
						}
					}

					if (canStartDownload) {

						// don't allow "download and play" while streaming this item
						boolean isPlayingThisItem =
								audioCacheService.getStatus(item.uri) == CacheItem.CacheState.STREAMING;
						// "Download and play" is withheld while this item is streaming. Plain
						// "Download" is still added.
						if (! isPlayingThisItem) {
							menu.add(11, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0,
								R.string.audio_context_menu_download);
					}
				}

				// if the item is actively downloading now, we can cancel
				boolean canCancelDownload = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheStatus =
							audioCacheService.getStatus(item.uri);

					// Cancel is offered only during an active download, not while the item is
					// merely queued.
					if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
						canCancelDownload = true;
					}
				}
				if (canCancelDownload) {
					menu.add(13, position, 0,
							R.string.audio_context_menu_cancel_download);
				}

				boolean canStartStreaming = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheStatus =
							audioCacheService.getStatus(item.uri);

					// "Stream" is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (cacheStatus == CacheItem.CacheState.STREAMING ||
							cacheStatus == CacheItem.CacheState.DOWNLOADING ||
							cacheStatus == CacheItem.CacheState.DOWNLOADED ||
							cacheStatus == CacheItem.CacheState.PLAYING)
					{
						canStartStreaming = false;
					} else {
						canStartStreaming = true;
					}
				}
				if (canStartStreaming) {
					menu.add(14, position, 0,
							R.string.audio_context_menu_stream);
				}

				// Pause and stop apply only to the service's current track of this playlist.
				boolean isMediaPlayerThis = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isMediaPlayerThis && playlist.isCurrentIndex(position);

				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop needs a playing or paused player. Rewind also needs a position above 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// For other tracks, rewind is offered when a saved position above 0 exists in
					// the cache.
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				// For cached, local or non-downloadable items the decision uses the playlist's
				// stored playbackState instead of querying the service.
				boolean isItemThis = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isItemThis && playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// "Play" is offered unless this row is the current track and the state is Playing.
				if (!(isCurrent && playbackState == AudioService.PlaybackState.Playing))
				{
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				// Pause shows while playing or preparing. Stop shows in any state except Stopped.
				if (isCurrent)
				{
					if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only for items whose file is in the cache.
				if (item != null && audioCacheService.isCached(item.uri))
				{
					menu.add(19, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info is added for every valid position, before share.
		menu.add(6, position, 0, R.string.track_info);
		if (allowShare) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;
		// The item id is the row position set in onCreateItemContextMenu. A value of -1 goes
		// straight to the base class.
		int position = item.getItemId();
		if (position != -1) {

			// The group id selects the action. Each number matches the group used when the menu
			// was built.
			final int group = item.getGroupId();

			switch (group) {
				// delete downloaded file
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Without a bound cache service, the delete goes out as a DELETE
							// intent. Otherwise the file is deleted directly.
							if (audioCacheService == null) {
								intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				// set as ringtone
				case 1:
					// Each ringtone kind first checks system write-settings permission, then
					// storage permission, then sets the sound. Any refusal clears the pending
					// request.
					if (allowRingtone) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				// set as notification sound
				case 2:
					if (allowNotification) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				// set as alarm sound
				case 3:
					if (allowAlarm) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// track info
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item must be stored before showDialog(3), because
							// onPrepareDialog(3) reads it to start the lookup.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// share
				case 4:
					if (allowShare) {
						Intent sendIntent = null;
						String subject = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// describeItem supplies the share text. A missing item or playlist
								// shows an error toast and shares nothing.
								subject = describeItem(audioItem);
							}
							else {
								Toast.makeText(Podcast11072.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								break;
							}
						}
						else {
							Toast.makeText(Podcast11072.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							break;
						}

						// A blank description falls back to "listening to" plus the app name.
						if (subject == null || subject.length() == 0)
						{
							subject = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeColor));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT,
								subject);

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// stream / play
				case 14:
				case 15:

					// Stream and play both call playTrackAt, which resumes from the saved cache
					// progress.
					playTrackAt(position);

					getEventPrefix();
					getActivityTitleForAnalytics();
					// The analytics event is logged after the play request, whether or not
					// playback actually started.
					Analytics.logEvent("Podcast", "Play", "Podcast11072");
					break;
				// download
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloads are refused for non-downloadable items and live streams.
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// The AUTOPLAY false extra on the DOWNLOAD intent mirrors the direct
							// call below, which passes false.
							if (audioCacheService == null) {
								intent = new Intent(
										"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra(
										"com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								audioCacheService.downloadFile(audioItem.uri, false);
							}
						}
					}
					break;
				// download and play
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& ! audioItem.type.isLiveStream()) {

							// A fresh request code keeps this PendingIntent from replacing one
							// already created for another track.
							int requestCode = RequestCodes.next();
							final PendingIntent pendingIntent = getPlayPendingIntent(
									this, playlist, position, audioItem.title, requestCode);
							if (pendingIntent != null) {
								// The play intent goes to the cache service with the download: as
								// an extra when the service is unbound, or as an argument when it
								// is bound.
								if (audioCacheService == null) {
									intent = new Intent(
											"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								else {
									audioCacheService.downloadFile(audioItem.uri, false, true,
											pendingIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast11072");
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// cancel download
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// pause
				case 16:
					// Pause is sent only if this row is the service's current track of this
					// playlist.
					boolean isPausable = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPausable) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						// Pause and stop are sent as intents to the service's own action strings
						// rather than as direct calls.
						startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				// stop
				case 17:
					boolean isStoppable = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isStoppable) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				// rewind
				case 18:
					// For the current track the player seeks to 0 and the saved progress resets.
					// For another track only the saved progress resets, so the next playTrackAt
					// seeks to 0.
					if (audioService != null && playlist != null) {
						boolean isRewindRequested = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							isRewindRequested = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							isRewindRequested = true;
						}
						// Rows are rebound so that the cleared progress shows.
						if (isRewindRequested) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					// Unknown groups go to the base class.
					return super.onContextItemSelected(item);
			}
			// Every group handled by this switch consumes the click, even when its action did
			// nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	//
	// saving state & states related to navigation
	//
	private boolean autoPlayPending;
	/**
	 * -1 means no explicit autoplay track is pending.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Found in onCreate and used without null checks by most receivers and menu handlers.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * After the audio service connects, this may be the very object the service holds, so index
	 * and state changes are shared.
	 */
	private Playlist playlist;
	/**
	 * Set from preferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	//
	// Button handling & options menu
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share action is forced to always show in the toolbar, with its own icon.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. It is kept in a field so that a
		// spinner can be attached to it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// in case it was in progress while we rotated
			if (refreshInProgress) {
				startRefreshProgress();
			}
		}
		else {
			// Removing the item and clearing the field make startRefreshProgress only record a
			// pending request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result passes the item on to super.onOptionsItemSelected through the return
		// statement at the end.
		boolean result = true;
		Intent intent = null;

		switch (item.getItemId()) {

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll position is saved first, because the reload ends in refreshAdapter,
				// which restores it.
				saveListState();
				refreshPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11072");
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case R.id.share:

				// An active service supplies the share text as now-playing text plus the uri. For
				// example, "X" and uri "u" give listening_to("X") + " u". Otherwise the playlist's
				// current item is used, and with neither, the app name.
				String subject = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					// Now-playing text equal to the no_track string counts as having no text.
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += currentItem.uri;
					}
				} else if (playlist != null) {
					// A current index of -1 means no track has been chosen yet, so the text stays
					// empty and falls back to the app name.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						subject = describeItem(playlist.getCurrentItem());
					}
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to,
							AppUtils.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

				startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				// Both shuffle items set the mode on the local playlist and, if the service plays
				// it, on the service's playlist.
				Playlist.ShuffleMode newShuffle =
						(item.getItemId() == R.id.shuffle_mode_off)
								? Playlist.ShuffleMode.SEQUENTIAL
								: Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = newShuffle;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = newShuffle;
				}

				// Returns false so that the base class also sees the shuffle selection.
				result = false;
			} break;

			case R.id.repeat_mode_off:
				// The repeat items set the mode without a toast. Without a playlist, the selection
				// falls through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				intent = null;
				// The jump needs a bound service that plays this playlist, with a current index
				// that is not -1. Otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && currentTrackIndex != -1) {
						intent = new Intent(this, Podcast11072_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);

						Podcast11072_PlaylistManager.setLoadedPlaylist(playlist);
					}
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
				break;

			default:
				result = false;
				break;
		}

		// Handled items return true without calling the base class.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shows "go to current track" under the same condition that onOptionsItemSelected checks.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean showMenuItem = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlayingList && trackIndex != -1) {
					showMenuItem = true;
				}
			}
			menuItem.setVisible(showMenuItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View button) {

		if (button != null) {
			int id = button.getId();

			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// start the audio service in "Play from scratch" mode
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE",
							2);

					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11072");
				}
			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}

			else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist. Otherwise they
				// only move the local index and rebind the rows.
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					// Without service playback the selection moves, but nothing starts playing.
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast11072.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (id == R.id.next) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					// MANUAL advance is used for user-driven skips.
					playlist.next(Playlist.AdvanceMode.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(Podcast11072.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode or,
				// without a playlist, from getPlayOrder.
				Playlist.ShuffleMode order = playlist != null ? playlist.shuffleMode : getPlayOrder();
				String message;
				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					order = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = order;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = order;
				}
				// The toast is created lazily here too, sharing the field with setRepeatMode.
				if (toast == null) {
					toast = Toast.makeText(Podcast11072.this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			}
			else if (id == R.id.indicator_repeat) {
				// A null or missing repeat mode counts as OFF. Taps cycle OFF to ONE_TRACK,
				// ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with a toast.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					mode = playlist.repeatMode;
				}
				// Each step goes through setRepeatMode, which also updates the service and the
				// stored preference.
				switch (mode) {
					case OFF:
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
				}
			}
		}
	}
}
