/*
 * Shows one podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloaded files and saved
 * positions. The playlist is either built straight from resource arrays or requested from
 * Podcast11060_PlaylistManager, which loads, expands or saves a JSON file and answers through
 * local broadcasts. onStart binds both services and registers four receivers, and onStop saves
 * state, unbinds and unregisters them, so most service-dependent code checks for null service
 * references. Row context menus tag each entry with a group number, and onContextItemSelected
 * dispatches on it. Setting a ringtone passes through write-settings and storage-permission steps,
 * with the request held in the pending fields between them.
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast11060 extends AndromoActivity	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{

	/**
	 * Gates the download and download-and-play entries that onCreateItemContextMenu adds for
	 * remote tracks that are not cached.
	 */
	private static final boolean showDownloadItems = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem = null;

	/**
	 * The playlist behind the list. It can be replaced by the service's own object when both
	 * describe the same playlist (onServiceConnected), or by the manager's object when a load or
	 * expand finishes.
	 */
	private Playlist currentPlaylist;
	/**
	 * Reset to null when the cache service disconnects, alongside the adapter's snapshot.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * Holds only the most recently started task; onStop cancels it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Set true when a configuration-change instance is retained and false again in onPause.
	 */
	private boolean retainingInstance;

	private TextView trackTitleView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	private int swatchColor; 
	/**
	 * -1 marks "not yet read"; onCreate replaces it with the theme color, and it is also passed to
	 * AppUtils.getAppName when building share text.
	 */
	int defaultColor = -1;

	/**
	 * Refreshed in onStart from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is kept and its text replaced, so a quick series of messages from showMessage
	 * updates a single toast instead of stacking several.
	 */
	private Toast toast = null;
	
	private int primaryColor = 0xdf000000 | 0xffffff;
	private int accentColor = 0xdf000000 | 0xffffff;
	/**
	 * -1 means no ringtone request is pending. The type (1 ringtone, 2 notification, 3 alarm) and
	 * track index survive the permission dialogs and the system settings screen, and the type also
	 * serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set by the connection callback, requested by onStart; checking both keeps onStart
	 * from calling bindService again while an earlier bind is still in flight.
	 */
	private boolean audioServiceBound = false;
	private boolean audioStartRequested = false;

	private AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean cacheServiceBound;
	private boolean cacheStartRequested;

	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * With these three flags false, the ringtone, notification and alarm menu groups have no
	 * effect; share stays enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;

	/**
	 * Text fields shown by the track info dialog; they are written by updateTrackInfo and saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * True while the track info dialog is on screen; onPrepareDialog fills the dialog only when it
	 * is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched behind the progress dialog; a non-null value after
	 * recreation tells onCreate a fetch was interrupted.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml: when a live stream's URI equals it, the info dialog skips the
	 * download and shows an empty result. Volatile because it may be touched off the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track types require the playlist manager to build the playlist; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean timeVisible = false;

	private String statusMessage;

	/**
	 * Records that a refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; only expandable playlists get it.
	 */
	private boolean needRefreshAction;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the main
	 * thread even when the poster is a background task callback.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset once consumed so a later rebind does not replay it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Once the audio service is bound, reconciles the playlists and then starts any pending auto
	 * play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() // Called when the connection with the service is established
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is connected

			ServiceBinder binder = (ServiceBinder) service;

			// The binder hands over a reference to the service; the null check below covers a
			// reference that no longer resolves.
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			// Three outcomes: if the service already holds a non-empty playlist that matches ours,
			// we adopt the service's object; if it holds a different non-empty playlist, we leave
			// it playing; if it holds none or an empty one, ours is installed.
			if (currentPlaylist != null && audioService != null) {
				// Unless the service is already playing a playlist, set
				// the current playlist on the service.

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0)
				{
					// Compare the playlist on the service to ours.

					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// If ours matches the one on the service, use the
						// service object for our local object.

						currentPlaylist = servicePlaylist;

						// The player type value 2 is the same one carried by every play intent
						// this class builds.
						audioService.playerType = 2;

						// And reload the service's cache.

						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					//	The service is not playing a playlist, so set our local
					//	playlist on the service.

					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 2;

					audioService.setCacheEnabled(true);
				}

				// Runs after the playlist is settled so the task compares items against the
				// playlist and current track the service is actually using.
				startCacheUpdate();

				// An explicit track from the intent takes precedence over playing the first track;
				// both flags are cleared so each auto play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					
					// -- run once 
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} 
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that
			// the service is known.
			supportInvalidateOptionsMenu();

		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/*
	 * The service connection to the cache service.
	 */

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Both connections can finish in either order, so each one repeats the adapter and
		// cache-update steps that depend on the other service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// selectFile is called with the shared cache file name before loadAndMerge with this
			// activity's file; a LOADED broadcast for either name later triggers another cache
			// update in AudioCacheServiceReceiver.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast11060_cache.dat");

			// Caching is re-enabled on the audio service only when it is playing this same
			// playlist.
			if (audioService != null
					&& currentPlaylist != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(cacheService);
			}

			// The task captures the service fields when it is created, so it is restarted here to
			// include the cache service that was just connected.
			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The adapter's snapshot is cleared as well, so rows stop querying a service that is
			// gone.
			cacheServiceBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};

	// Toggles the visibility of the current time view.

	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current value of timeVisible and then flips it, so successive
		// ticks alternate the time view between visible and invisible.
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing.

	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every 1000 ms only while the service reports playing, so pausing or
		// stopping ends the loop; a -1 position still goes to the seek bar but the text shows
		// "0:00". Once onStop clears seekBar, the loop stops at the next tick.
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast11060.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Creates a pending intent for the service to play the selected item in the
	 * playlist.
	 * 
	 * @param context - Context
	 * @param playlist - playlist in use
	 * @param trackIndex - track that was clicked in the playlist
	 * @param title - track title, or null
	 * @param requestID - request code of the pending intent
	 * @return a pending intent that starts playback
	 */
	static PendingIntent createServicePendingIntent(Context context,
			Playlist playlist, int trackIndex,
			String title, int requestID)
	{
		// Flags 0 with a caller-chosen request code: the Android PendingIntent identity ignores
		// extras, so distinct request codes keep two tracks' play intents from resolving to the
		// same PendingIntent.
		return PendingIntent.getService(context,
				requestID,
				createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Create an intent to start the service with a playlist and index.
	 * 
	 * @param context - The context.
	 * @param trackIndex - The track index, or -1 to start at the beginning.
	 * @return the play intent
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title)
	{
		// The intent targets AudioService with the track index, player type, optional playlist id
		// and title, and the manager prefix; it also nests a second PendingIntent, with its own
		// fresh request code, that asks the playlist manager to load the playlist JSON file.
		Intent result = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
				context, AudioService.class);

		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		//	Send the path to the Playlist Manager.

		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11060_PlaylistManager.getPackagePrefix());

		if (title != null && !title.isEmpty()) {
			result.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		//	Request the Playlist Manager to load the playlist by passing
		//	it a load intent.

		Intent load = Podcast11060_PlaylistManager.createLoadIntent(context,
				"Podcast11060_playlist.json");
		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
						RequestCodes.next(),
						load, 0));

		return result;
	}

	/**
	 * Create the "Now playing" string for a track.
	 * 
	 * If the argument has no title, build the string with the
	 * filename of the track.
	 * 
	 * @param item - current item
	 * @return a string representing the current item
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, date) uri" using only the parts that are present, then
		// wraps it in the listening_to string. Example: title "T", artist "A", no album, date
		// present gives "T (A, <formatted date>) <uri>"; title only gives "T <uri>". With no title
		// the URI alone is used, or an empty string if the URI is empty too.
		String result = "";
		if (item != null) {
			if (item.title != null
					&& item.title.length() > 0)
			{
				String title = item.title;

				String artist = item.artist;
				boolean haveArtist = artist != null && artist.length() > 0;

				String album = item.album;
				boolean haveAlbum = album != null && album.length() > 0;

				String yearStr = item.date;
				boolean haveYear = yearStr != null && yearStr.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(yearStr);
							title += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							Date date = DateParser.parse(yearStr);
							title += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(yearStr);
						title += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}

				result = title + item.uri;
			} else {
				// Use the file name.

				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Handles the result of the write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettings. On return, the pending ringtone request
		// is resumed if writing settings is now allowed, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();

			// Play always installs our playlist on the service first, so the index sent below
			// refers to this playlist; with no local playlist the index defaults to 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					int currentTrack = 0;
					if (currentPlaylist != null) {
						currentTrack = currentPlaylist.getCurrentIndex();
					}

					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);

					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11060");

				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				} 
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}

			else if (id == R.id.prev) {
				// When the service is playing our playlist it moves tracks itself; otherwise only
				// the local selection moves and the list is redrawn to show the new focus.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					// Not playing, just move the focus.
					
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter gridAdapter = recyclerView.getAdapter();
						if (gridAdapter != null) {
							gridAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					// Not playing, just move the focus.

					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter gridAdapter = recyclerView.getAdapter();
						if (gridAdapter != null) {
							gridAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			// Clicking on indicators toggles that feature
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with any mode other than SEQUENTIAL
				// becoming SEQUENTIAL. The mode is written to both our copy and the service's
				// copy, which may be the same object.
				Playlist.ShuffleMode mode = currentPlaylist != null ? currentPlaylist.shuffleMode : getDefaultShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					showMessage(getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					showMessage(getString(R.string.audio_shuffle_is_off));
				}   		   			
				if (currentPlaylist != null) {
					currentPlaylist.shuffleMode = mode;
				}
				if (isPlaylistActive()) {
					audioService.getPlaylist().shuffleMode = mode;
				}
			}

			else if (id == R.id.indicator_repeat) {
				//	Loop through repeat states.

				Playlist.RepeatMode mode = currentPlaylist != null && currentPlaylist.repeatMode != null
						? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					String label =
					getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							label);
					break;
				case ONE_TRACK:
					label =
					getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							label);
					break;
				case ALL_TRACKS:
					label =
					getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF,
							label);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// ID holds the track position, or -1.

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Group IDs are the ones added in onCreateItemContextMenu():
		// 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
		// 11 download and play, 12 download, 13 cancel download, 14 stream,
		// 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.

		int group = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts
		// the fetch that later opens the info dialog.
		if (group == 6) {

			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(trackIndex);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
		} else if (group == 1) {
			// If writing system settings is already allowed the request goes straight to
			// requestRingtone; otherwise the user is first sent to the settings screen, and
			// onActivityResult resumes the request.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtone(1, trackIndex);
				} else {
					requestWriteSettings(1, trackIndex);
				}
			}
		} else if (group == 2) {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtone(2, trackIndex);
				} else {
					requestWriteSettings(2, trackIndex);
				}
			}
		} else if (group == 3) {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtone(3, trackIndex);
				} else {
					requestWriteSettings(3, trackIndex);
				}
			}
		} else if (group == 4) {
			if (shareEnabled) {
				Intent shareIntent = null;

				// Share from a context menu on an item selected in the playlist. 

				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						// The label comes from buildNowPlayingText, which always wraps its result
						// in the listening_to string.
						String trackLabel = buildNowPlayingText(audioItem);
						if (trackLabel.length() == 0) {
							String appName = AppUtils.getAppName(this, defaultColor);
							trackLabel = getString(R.string.listening_to, appName);
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		} else {
			boolean isFileCached = false;

			switch (group) {
			// Download-and-play applies only to remote tracks that are not live streams. The
			// PendingIntent created here restarts this track through AudioService; it goes to the
			// bound cache service directly or, when the cache service is not bound, inside a
			// DOWNLOAD intent that starts it.
			case 11:
				// Download and play.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream())
					{
						int requestID = RequestCodes.next();
						PendingIntent pendingIntent =
								createServicePendingIntent(this,
										currentPlaylist,
										trackIndex,
										audioItem.title,
										requestID);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri,
										false,
										true,
										pendingIntent);
							} else {
								Intent downloadIntent =
										new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast11060");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same routing as above but with auto play off and no PendingIntent.
			case 12:
				// Download only.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent downloadIntent =
									new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
									false);

							startService(downloadIntent);
						}
					}
				}
				break;

			// Stream and play both go through playTrack, which also resumes from the position
			// stored in the cache.
			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast11060");

				break;
			// Stop and pause act only when the tapped row is the current track of the playlist the
			// service is playing; for any other row they do nothing.
			case 17:
				if (audioService != null
						&& currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(trackIndex)))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 16:

				if (audioService != null
						&& currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(trackIndex)))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			// Rewind on the playing track seeks the service to 0 and resets its stored progress;
			// on any other track only the stored progress is reset, so the next playTrack starts
			// from 0. The list is redrawn whenever progress was reset.
			case 18:
				if (audioService != null
						&& currentPlaylist != null)
				{
					boolean isPlaylistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(trackIndex);
					if (isPlaylistActive) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(
									currentPlaylist.getUri(trackIndex),
									0);
						}
						isFileCached = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
								currentPlaylist.getUri(trackIndex),
								0);
						isFileCached = true;
					}

					if (isFileCached) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Cancel works only through a bound cache service; there is no intent fallback as for
			// download and delete.
			case 13:
				if (currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Delete goes to the bound cache service directly, or otherwise starts the cache
			// service with a DELETE intent for the item's URI.
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent =
									new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group returns true; unknown groups already returned through the default
		// case.
		return true;
	}

	/*
	 * Application lifecycle events
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11060_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getThemeColor(this);
		}

		boolean orientationChanged = false;

		// Restores dialog, status and refresh state. A non-null pendingInfoItem means a track-info
		// fetch was interrupted, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				orientationChanged = true;
			}

			trackTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackYear =
					savedInstanceState.getString("TrackInfoYear");
			trackShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusMessage =
					savedInstanceState.getString("StatusText");
			if (statusMessage != null) {
				setStatusText(statusMessage);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is requested from the manager's JSON
		// file, and a plain one is built at once from the four resource arrays and shown.
		if (!Podcast11060_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the playlist has load actions, start the load service;
			// otherwise build it from the resources.

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Podcast11060_track_types,
							R.array.Podcast11060_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day limit on the saved playlist's
				// age; it drops to 0 when restoring the info dialog or an interrupted fetch.
				long maxAgeMillis = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || orientationChanged) {
					maxAgeMillis = 0L;
				}

				loadPlaylistFile(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Podcast11060/podcast_playlist_28";
				expander = expander.addTracks(this,
						R.array.Podcast11060_track_files,
						R.array.Podcast11060_track_titles,
						R.array.Podcast11060_track_descriptions,
						R.array.Podcast11060_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = this.getDefaultShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11060_Episode";

				currentPlaylist = expander.build();

				setupRecyclerAdapter();
			}
		} else {
			// When the manager is already busy no new request is sent; its result arrives through
			// PlaylistManagerReceiver, which onStart registers.
			if (savedInstanceState == null) {
				// Need to set this when not restoring or else the refresh
				// icon will show if the expand service is pending.

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast11060_track_types,
						R.array.Podcast11060_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast11060_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			// The rotation is recorded once when the activity is created.
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the indeterminate progress shown while track info loads, and dialog 2 is the
		// info view filled in by onPrepareDialog.
		Dialog dialog = null;

		// 2: track info dialog, 3: progress dialog.

		switch (id) {
		case 3:
			//	Cancelling the dialog cancels the task.

			ProgressDialog progress = new ProgressDialog(this);

			String message = getString(R.string.getting_track_info);
			progress.setMessage(message);

			progress.setIndeterminate(true);

			// Cancelling the progress dialog cancels the fetch task and drops the pending item;
			// removeDialog discards the dialog so the next showDialog(3) builds a new one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);

						trackInfoTask = null;
						pendingInfoItem = null;

						removeDialog(3);
					}
				}
			});
			
			dialog = progress;

			break;

		case 2:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// Both the OK button and cancelling clear showingTrackInfo, so a later
						// onSaveInstanceState does not restore the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}})
					
					.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//	Inflate the menu; this adds items to the action bar
		//	if it is present.

		MenuInflater inflater = getMenuInflater();

		// The share item is forced onto the action bar; the refresh item is kept only when
		// needRefreshAction is set.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//	Show the refresh item only if the playlist has load actions.

		if (needRefreshAction) {
			// The reference is kept so startRefreshAnimation can attach the progress view, and any
			// animation requested earlier is started now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		// Handle item selection

		switch (item.getItemId()) {
		// The shuffle items leave result false, so they are also passed on to the superclass.
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = mode;
			}
			if (isPlaylistActive()) {
				audioService.getPlaylist().shuffleMode = mode;
			}
			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = mode;
			}
			if (isPlaylistActive()) {
				audioService.getPlaylist().shuffleMode = mode;
			}
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		// The scroll position is saved before expanding, so the list can return to it when the
		// expanded playlist arrives through setupRecyclerAdapter.
		case R.id.refresh:

			// Checkpoint the list position and re-expand the playlist.

			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast11060");

			result = true;
			break;

		case R.id.goto_current_track:

			// Opens the episode screen only when the service is playing this playlist and a track
			// is current; every other case falls through to the "no current track" toast.
			if (currentPlaylist != null && audioService != null) {
				boolean isPlaylistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = currentPlaylist.getCurrentIndex();
				if (isPlaylistActive && currentIndex != -1) {
					Intent detailIntent =
							new Intent(this,
									Podcast11060_Episode.class);
					detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					detailIntent.putExtra("TRACK_INDEX",
							currentIndex);

					Podcast11060_PlaylistManager.setCurrentPlaylist(currentPlaylist);
					
					startActivity(detailIntent);
					result = true;
					break;
				}
			}

			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.share:
			String trackLabel = "";
			// Prefers the service's now-playing text, skipping the "no track" placeholder, with
			// the current item's URI appended; otherwise it uses the selected track, and finally
			// the app name.
			if (audioService != null && audioService.isActive()) {
				String playerTrack = audioService.getNowPlayingText();

				if (playerTrack != null
						&& playerTrack.length() > 0
						&& !playerTrack.equals(getString(R.string.no_track)))
				{
					trackLabel =
							getString(R.string.listening_to, playerTrack);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}

					trackLabel += audioItem.uri;
				}
			} else if (currentPlaylist != null
					&& currentPlaylist.getCurrentIndex() != -1) {
				// Get the current track selected in the playlist.

				trackLabel = buildNowPlayingText(currentPlaylist.getCurrentItem());
			}

			if (trackLabel.length() == 0) {
				String appName = AppUtils.getAppName(this, defaultColor);
				trackLabel = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(shareIntent);
			result = true;
			break;

		case R.id.stop:
			result = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			} 
			break;

		case R.id.preferences:
			// Start the podcast preferences.

			Intent prefsIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(prefsIntent);
			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override  
	public void onPause()
	{
		super.onPause();

		// The list position and current track are saved each time the activity leaves the
		// foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Adjust the dialog before it is shown. Fills in the track info dialog,
	 * or starts the task that fetches the track info for the progress dialog.
	 * @param id - id of the dialog
	 * @param dialog - the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2 each optional section (artist, album, year, stream statistics, description)
		// shows its heading, divider and text only when that field is non-empty; the title always
		// shows, with a placeholder when it is empty.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				// Set the title, which is always present.

				String displayValue = trackTitle;
				if (displayValue == null || displayValue.length() <= 0) {
					displayValue = getString(R.string.track_has_no_title);
				}

				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(displayValue);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						// Set the scroll position on the containing view.

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out, so the
							// saved offset can be applied to measured content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Picks the fetch method: live streams are downloaded unless their URI matches
			// lastBadHtml, assets are read from an asset file descriptor, and anything else goes
			// through StreamInfoTask. Each task reports back through a listener that ends in
			// showTrackInfo.
			final AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					if (isNewHtml(infoItem.uri)) {
						pendingInfoItem = infoItem;
						Podcast11060TrackDownloadListener callback = new Podcast11060TrackDownloadListener(this, infoItem);
						Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[]{infoItem.uri});
					} else {
						DownloadResult nullResult = DownloadResult.empty();
						showTrackInfo(infoItem, nullResult);
					}		

				} else {
					pendingInfoItem = infoItem;
					Podcast11060TrackInfoListener callback = new Podcast11060TrackInfoListener(this, infoItem);
					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						// Use the playlist folder, if any, as the path to the file.

						try {
							AssetFileDescriptor fd = null;

							String assetPath = infoItem.uri;
							// The playlist folder is prefixed when present: folder "audio" and URI
							// "a.mp3" open asset "audio/a.mp3".
							String audioFolder = currentPlaylist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}

							fd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still finishes: the task
							// state is cleared and a runnable is posted that shows the info.
							e.printStackTrace();

							trackInfoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Podcast11060ShowTrackInfoTask(this, infoItem));
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
					}
				}
			} else {
				// No pending item means nothing to fetch; an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Podcast11060ErrorRunnable(this));
				}
			}
		}
	}

	// Called whenever we call supportInvalidateOptionsMenu()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only when the service is playing this playlist and the
		// playlist has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist playlist = currentPlaylist;

			boolean isPlaylistActive = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				isPlaylistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = currentPlaylist.getCurrentIndex();

				item.setVisible(isPlaylistActive && currentTrack != -1);
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// Request codes 1-3 map to ringtone types 1 (ringtone),
		// 2 (notification) and 4 (alarm).

		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The permission request has been handled.

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist manager has a result pending, handle it now.

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast11060_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24L * 60L * 60L * 1000L;
				loadPlaylistFile(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys written here must match those read in onCreate, including "LastBad7Html". The
		// scroll offset is read from the live dialog only while it is showing; otherwise the
		// previously stored value is not written.
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		
		savedInstanceState.putString("StatusText", statusMessage);
	}

	@Override
	public void onStart()
	{
		// The audio service is only bound, so it stops being held by this activity after onStop
		// unbinds; the cache service is also started, so it keeps running after the unbind.
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service.
		if (!audioServiceBound
				&& !audioStartRequested)
		{
			audioStartRequested = true;

			Intent music = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START",
					null,
					this,
					AudioService.class);
			music.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

			bindService(music, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the cache service.
		if (!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;

			Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
					null, 
					getApplicationContext(), 
					AudioCacheService.class);
			startService(cacheIntent);

			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound && cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast11060_cache.dat");
			}
		}

		// --- register broadcast receivers ---

		if (cacheServiceReceiver == null) {
			// Receive cache service messages.

			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			// Receive audio service messages.

			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			// Receive set ringtone messages.

			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is checkpointed unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast11060_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// After unbinding, the requested flag is also reset so the next onStart binds again.
		if (audioServiceBound) {
			// Do not terminate the audio service; just unbind.
			unbindService(audioConnection);

			audioServiceBound = false;
			audioStartRequested = false;
		}

		// Clear the adapter's cache so it won't access the
		// unbound service.

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}

		// The save request is issued while cacheService still refers to the bound service; the
		// unbind below nulls it.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheServiceBound) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheStartRequested = false;

			cacheService = null;
		}

		// --- unregister broadcast receivers ---

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Zap the visible widget refs.

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 from the callback leaves the previous swatch color in place.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/*
	 * PlaylistAdapter.ItemClickListener contract
	 */

	@Override
	public void onItemClick(int position)		
	{
		// Negative positions are ignored. The playlist is published through the manager, and the
		// episode screen starts only after AdLoader runs its interstitial step.
		if (position < 0) {
			return;
		}
		Intent episodeIntent =
				new Intent(this, Podcast11060_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX",
				position);

		Podcast11060_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, episodeIntent));

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Builds the row menu only for a valid index; without a bound cache service only track
		// info and share are offered.
		if (currentPlaylist != null
				&& currentPlaylist.isValidIndex(trackIndex)) {
			AudioItem audioItem =
					currentPlaylist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Create appropriate options for stream and file tracks.

			if (cacheService != null) {
				// Remote, non-local and uncached tracks get download-related entries. Download is
				// offered unless the item is queued, downloading, downloaded or playing, and
				// download-and-play is also hidden while streaming. Stream is offered unless the
				// item is streaming, downloading, downloaded or playing.
				if (audioItem != null
						&& audioItem.isRemote()
						&& !audioItem.isLocal()
						&& !cacheService.isCached(audioItem.uri))
				{
					//	Add download items to the context menu.

					if (showDownloadItems) {
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState fileStatus = cacheService.getStatus(audioItem.uri);
							canDownload = fileStatus != CacheItem.CacheState.QUEUED
									&& fileStatus != CacheItem.CacheState.DOWNLOADING
									&& fileStatus != CacheItem.CacheState.DOWNLOADED
									&& fileStatus != CacheItem.CacheState.PLAYING;
						}

						if (canDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								// Enable only if not currently streaming.

								contextMenu.add(11, trackIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}

							contextMenu.add(12, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = cacheService != null
							&& cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						contextMenu.add(13, trackIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState fileStatus = cacheService.getStatus(audioItem.uri);
						canStream = fileStatus != CacheItem.CacheState.STREAMING
								&& fileStatus != CacheItem.CacheState.DOWNLOADING
								&& fileStatus != CacheItem.CacheState.DOWNLOADED
								&& fileStatus != CacheItem.CacheState.PLAYING;
					}

					if (canStream) {
						contextMenu.add(14, trackIndex, 0,
								R.string.audio_context_menu_stream);
					}

					// Add pause and stop to the context menu.

					boolean isPlaylistActive = audioService != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlaylistActive
							&& currentPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack && audioService.isPlaying()) {
						contextMenu.add(16, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack
							&& (audioService.isPlaying()
									|| audioService.isPaused()))
					{
						contextMenu.add(17, trackIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								contextMenu.add(18, trackIndex, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (cacheService.getProgress(audioItem.uri) > 0) {
							contextMenu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					//	Track is cached or not a stream.

					boolean isPlaylistActive = audioService != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isPlaylistActive && currentPlaylist.isCurrentIndex(trackIndex);
					AudioService.PlaybackState playerState = currentPlaylist.playbackState;

					// Don't allow play of the track that is already playing.
					
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, trackIndex, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (playerState == AudioService.PlaybackState.Playing
								|| playerState == AudioService.PlaybackState.Preparing)
						{
							contextMenu.add(16, trackIndex, 0,
									R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped)
						{
							contextMenu.add(17, trackIndex, 0,
									R.string.audio_context_menu_stop);
						}
						
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								contextMenu.add(18, trackIndex, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (cacheService.getProgress(audioItem.uri) > 0) {
							contextMenu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					
					// Add delete to the context menu.

					if (audioItem != null
							&& cacheService.isCached(audioItem.uri))
					{
						contextMenu.add(19, trackIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is always added, share only when enabled; their group numbers are the
			// ones onContextItemSelected dispatches on.
			contextMenu.add(6, trackIndex, 0, R.string.track_info);
			if (shareEnabled) {
				contextMenu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Is this activity a detail view.
	 * @return true if the activity is a detail view.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns false to indicate the activity does not handle the toolbar appearance
	 * and color selection.
	 * 
	 * @return true if the activity should handle the toolbar appearance and handle color selection.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with "material" as the second argument.
		return parentChecker.isReachable(this,
				"material");
	}

	/**
	 * Return the class names of the parent activities.
	 * @return a string array with the set of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11060_activity_title);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which setRingtone uses to refuse a ringtone on devices without a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Resolves the cache entry's file path through the cache service and checks that the file
	 * exists; an unbound service or an empty or null name gives false. CacheUpdateTask calls it
	 * from its background thread.
	 */
	private boolean isFileCached(String filename)
	{
		AudioCacheService cacheService = this.cacheService;
		boolean result = false;

		if (cacheService != null) {
			if (cacheService != null && filename != null && filename.length() > 0) {

				String filePath = cacheService.getFilePath(filename);

				File file = new File(filePath);
				if (file != null) {
					result = file.exists();
				}
			}
		}

		return result;
	}

	// Check whether this is html we haven't seen before.

	private boolean isNewHtml(String audioFile)
	{
		return audioFile != null
				&& !audioFile.equals(lastBadHtml);
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. With it, the menu type is mapped to the ringtone type (1→1,
	 * 2→2, 3→4) and applied at once. Without it, the type is used as the permission request code,
	 * either directly or after a rationale dialog, and onRequestPermissionsResult applies the same
	 * mapping.
	 */
	private void requestRingtone(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int hasWritePermission =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
			//	Have required permissions: set the ringtone and return.

			switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, 1);
				break;
			case 2:
				setRingtone(trackIndex, 2);
				break;
			case 3:
				setRingtone(trackIndex, 4);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
						getString(R.string.file_save_permission_request);
				showPermissionRationale(message,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast11060.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;

							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis) 
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11060_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11060_playlist.json");

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * Explains the need, then opens the system "modify settings" screen for this package with
	 * request code 50, which onActivityResult handles; a negative answer or cancel drops the
	 * pending request.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message =
				getString(R.string.write_settings_permission_request);

		showPermissionRationale(message,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
					startActivityForResult(settingsIntent, 50);

					// The intent will return a result.
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;

					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sync the local playlist with the one managed by the audio service.
	 * 
	 * @param otherPlaylist - the new playlist.
	 */
	private void syncPlaylist(Playlist otherPlaylist)
	{
		// Aligns a newly delivered playlist with the service. When the service's playlist is not
		// identical to ours but is the same playlist as the new one, the new one's current index
		// is set to the service's track. The new playlist is then installed on the service, even
		// when the service had none.
		if (audioService != null && otherPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called right before isIdenticalTo.
				Playlist.prepareComparison();
				if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
					// If the service is playing a different playlist,
					// leave it alone.

					if (!servicePlaylist.isSamePlaylist(otherPlaylist)) {
						return;
					}

					// See if the indices are the same.

					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or no longer points at its current item, that
					// item is searched for in the new list, first by item and then by URI.
					// Example: the service plays URI U, which sits at index 5 in the new list, so
					// the new list's current index becomes 5.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						// Indices were not the same. Find the index
						// of the service's track in this playlist.

						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = otherPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = otherPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (otherPlaylist.isValidIndex(trackIndex)) {
						otherPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Sync the player state.

				otherPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(otherPlaylist);
			audioService.playerType = 2;
		}
	}

/**
 * Update the fields shown in the track info dialog.
 * @param item - the audio item
 * @param streamInfo - the result of retrieving the item's info
 */
private void updateTrackInfo(AudioItem item, DownloadResult streamInfo) {
	// An empty result is detected by comparing identity with DownloadResult.empty(). When stream
	// info is present, the song title is appended after a blank line and the statistics text is
	// built line by line: online or offline status (status 0 means offline), current and unique
	// listeners, peak, maximum and bitrate. Artist, album and year are always cleared.
	if (streamInfo != null && streamInfo != DownloadResult.empty()) {
		String lineSeparator = System.getProperty("line.separator");
		if (streamInfo.getSongTitle().length() > 0) {
			trackTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
		} else {
			trackTitle = item.title;
		}

		String onlineStatus = getString(streamInfo.status != 0
				? R.string.metadata_status_online
						: R.string.metadata_status_offline);
		trackShoutcast = onlineStatus + lineSeparator;

		trackShoutcast += getString(R.string.metadata_current_listeners, 
				streamInfo.currentListeners, streamInfo.uniqueListeners);
		trackShoutcast += lineSeparator;

		trackShoutcast += getString(R.string.metadata_peak_listeners,
				streamInfo.peakListeners);
		trackShoutcast += lineSeparator;

		trackShoutcast += getString(R.string.metadata_max_listeners,
				streamInfo.maxListeners);
		trackShoutcast += lineSeparator;

		trackShoutcast += getString(R.string.metadata_bitrate,
				streamInfo.bitrate);
	} else {
		trackTitle = item.title;
		trackShoutcast = "";
	}

	// Reset the other metadata fields to empty strings.
	trackArtist = "";
	trackAlbum = "";
	trackYear = "";

	trackDescription = item.description;
}

	/**
	 * One click listener serves both buttons, so it tells them apart by the `which` argument;
	 * dismissing the dialog goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener);

		builder.create().show();
	}
	/**
	 * Close the progress dialog and show the track info dialog.
	 */
	void showTrackInfo(final AudioItem infoItem, final DownloadResult streamInfo) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {	
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Load the data to the dialog.

					updateTrackInfo(infoItem, streamInfo);

					// Reset the scroll position.

					trackInfoScrollY = 0;

					// Flag the dialog as visible, then show the dialog.
					// The system will check the flag and update the view
					// when it calls onPrepareDialog().

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(infoItem.uri);
				}
			});
		}
	}
	/**
	 * Set the given repeat mode on the audioService and on the playlist
	 * stored in this activity. Optionally display a message.
	 * 
	 * @param mode - the repeat mode
	 * @param message - message to display (optional)
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		// Save the new setting.

		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();

			}
		}

		// Show any related message.

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

		/**
		 * Show a message in a Toast.
		 * 
		 * @param message - a Toast message
		 */
		private void showMessage(String message)
		{
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}

		/**
		 * @return the repeat mode applied to a newly loaded playlist
		 */
		private static Playlist.RepeatMode getDefaultRepeatMode() {
			// PlaylistManagerReceiver applies this to every freshly loaded or expanded playlist,
			// so those playlists start with repeat off.
			return Playlist.RepeatMode.OFF;
		}

		/**
		 * Return the shuffle mode for the playlist.
		 * 
		 * @return the shuffle mode; currently always sequential
		 */
		private Playlist.ShuffleMode getDefaultShuffleMode()
		{
			// The value returned is SEQUENTIAL; the newly built playlists and the shuffle toggle
			// when no playlist exists both start from it.
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

			// Note:  mode is never null...

			if (mode == null) {
				if (currentPlaylist != null) {
					mode = currentPlaylist.shuffleMode;
				} else if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

			return mode;
		}

		/**
		 * Scroll the list to the position saved by savePlaybackPosition().
		 */
		private void restoreScrollPosition()
		{
			// Reads "listIndex" from the activity's private preferences, which
			// savePlaybackPosition writes; it defaults to the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstPosition = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstPosition);
				}
			}
		}

		/**
		 * Update the current time text view with the given value.
		 * 
		 * @param positionText - position in string form
		 */
		private void setCurrentTimeText(String positionText)
		{
			// The view is looked up lazily because onStop nulls the cached references.
			if (currentTimeView == null) {
				currentTimeView = (TextView) findViewById(R.id.time_current);
			}

			if (currentTimeView != null) {
				currentTimeView.setText(positionText);
			}
		}

		/**
		 * Show a status message in the track title view.
		 * 
		 * @param text - the status text
		 */
		private void setStatusText(String text)
		{
			// The text is also stored in statusMessage so it survives recreation through the saved
			// state.
			statusMessage = text;

			if (trackTitleView == null) {
				trackTitleView = (TextView) findViewById(R.id.track_title);
			}

			if (trackTitleView != null) {
				trackTitleView.setText(text);
			}
		}

	/**
	 * Save the list position, player state and current track.
	 */
	private void savePlaybackPosition()
	{
		int firstPosition = 0;
		if (layoutManager != null) {
			// Uses the first fully visible row; -1, when no row is fully visible, is stored as 0.
			// The playback state name and current index are saved with it only when a playlist
			// exists.
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == -1) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					if (currentPlaylist != null) {
						editor.putString("playerState",
								currentPlaylist.playbackState.name());
						editor.putInt("currentTrack",
								currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Is the current playlist active?
	 * 
	 * @return true if the current playlist is set on the audio service.
	 */
	private boolean isPlaylistActive()
	{
		// Compares by isSamePlaylist rather than object identity, so a reloaded copy of this
		// playlist still counts as active.
		boolean result = false;

		if (audioService != null && currentPlaylist != null) {
			result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Can we write system settings (ringtone settings)?
	 * 
	 * @return true if we can write system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;

		// From API 23 writing system settings needs the user's explicit grant; earlier versions
		// treat it as always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Start the task that refreshes the cache status of the playlist items.
	 */

	private void startCacheUpdate()
	{
		// Each call starts a new task against the current service references.
		cacheUpdateTask = new CacheUpdateTask();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.execute();
		}
	}

	// Show the refresh progress on the refresh menu item, or
	// remember to do so when the menu is created.

	private void startRefreshAnimation()
	{
		// When the refresh item does not exist yet, the request is remembered and
		// onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	private void savePlaylistFile()
	{
		// Ask the playlist manager to save the current playlist.

		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11060_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11060_playlist.json");

		Podcast11060_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}

	private void expandPlaylist()
	{
		// Builds an empty playlist with the fixed id and default modes, publishes it, and passes
		// the four resource array ids so the manager fills it; the manager then saves to the same
		// JSON file and broadcasts PLAYLIST_EXPANDED. The refresh animation runs until that
		// broadcast or an ERROR_EXPANDING error arrives.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11060_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Podcast11060/podcast_playlist_28";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = this.getDefaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11060_Episode";

		Playlist playlist = expander.build();
		Podcast11060_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11060_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11060_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11060_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11060_track_types);

		// Save after expanding.

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11060_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/*
	 * Cache update task.
	 */

	final class CacheUpdateTask
	extends AsyncTask<Void, Integer, Boolean>
	{
		// Taken on the UI thread when the task is created, so the worker does not see later
		// changes to the activity's fields.
		private final Playlist currentPlaylist;
		private final AudioService audioService;
		private final AudioCacheService cacheService;

		public CacheUpdateTask()
		{
			currentPlaylist = Podcast11060.this.currentPlaylist;
			audioService = Podcast11060.this.audioService;
			cacheService = Podcast11060.this.cacheService;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			int count;
			int i;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null) {
				// Both flags come from the same storage check.
				boolean storageReadable = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isStorageAvailable();

				if (audioService != null) {
					boolean isCurrentPlaylist =
							currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (isCurrentPlaylist) {
						// When the service is on a different playlist, an empty item stands in for
						// its current track.
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					count = currentPlaylist.size();
					for (i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String filePath = audioItem.uri;
							boolean isCurrentTrack =
									audioItem.isSameAs(currentTrack);
							if (cacheService.containsItem(filePath)) {
								CacheItem cacheItem =
										cacheService.getItem(filePath);
								// Pinned entries whose file is gone, or whose storage is
								// unreadable, are unpinned. Unpinned DOWNLOADED entries are pinned
								// if the file exists and reset to NONE if it does not; either
								// outcome counts as a change.
								if (cacheItem.pinned) {
									// Verify that the pinned file still exists.

									if (storageReadable
											&& isFileCached(cacheItem.fileName))
									{
										// Leave intact.
									} else {
										cacheService.setPinned(filePath, false);
										changed = true;
									}
								} else {
									// Handle a downloaded file that might have been
									// deleted in the file system.

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable
												&& isFileCached(cacheItem.fileName))
										{
											cacheService.setPinned(filePath, true);
										} else {
											cacheService.setStatus(filePath,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState oldStatus =
										cacheItem.state;

								// Queued downloads are requested again for remote, non-live items.
								// A PLAYING or STREAMING status left on any item other than the
								// service's current track is reset to STOPPED.
								if (downloadAllowed
										&& oldStatus == CacheItem.CacheState.QUEUED)
								{
									// Restart queued downloads.

									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri,
												false);
									}
								} else if (oldStatus == CacheItem.CacheState.PLAYING
										|| oldStatus == CacheItem.CacheState.STREAMING)
								{
									// Reset stale playing status to stopped.

									if (!isCurrentTrack || !isCurrentPlaylist) {
										cacheService.setStatus(filePath,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If the track is the current one, set its status
							// from the audio service.

							if (isCurrentPlaylist
									&& isCurrentTrack)
							{
								// The current track takes its status from the service: streaming
								// or playing while playing, paused when paused; in any other state
								// the record is left as it is.
								CacheItem.CacheState status =
										CacheItem.CacheState.STOPPED;
								boolean setStatus = false;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
									setStatus = true;
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
									setStatus = true;
								}

								if (setStatus) {
									cacheService.setStatus(filePath,
											status);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file-existence checks run; play states
					// are not touched.
					count = currentPlaylist.size();
					for (i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String filePath = audioItem.uri;
							if (cacheService.containsItem(filePath)) {
								CacheItem cacheItem =
										cacheService.getItem(filePath);
								if (cacheItem.pinned) {
									// Verify that the pinned file still exists.

									if (storageReadable
											&& isFileCached(cacheItem.fileName))
									{
										// Leave intact.
									} else {
										cacheService.setPinned(filePath, false);
										changed = true;
									}
								} else {
									// Reset the status to NONE if the file was removed
									// in the file system.

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable
												&& isFileCached(cacheItem.fileName))
										{
											cacheService.setPinned(filePath, true);
										} else {
											cacheService.setStatus(filePath,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the task finished uncancelled and changed at least one
			// record.
			if (!isCancelled()) {
				if (result) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	// ------------------------

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore messages about other playlists.

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and time text directly, without waiting for
				// the once-a-second updater.
				if (seekBar != null) {
					int newPosition =
							intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION",
									0);

					seekBar.setProgress(newPosition);
					String positionText = TimeFormatter.formatMillis(newPosition);
					setCurrentTimeText(positionText);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

				// Show the error message in the TextView, if present.

				if (errorMessage != null) {
					// Errors replace the track title text and are remembered as the status
					// message.
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Redraws on status changes, warns only about deleted files that belong to this playlist,
	 * reruns the cache update when either of this activity's cache files is loaded, and shows
	 * error messages as toasts.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && currentPlaylist != null) {
					currentPlaylist.indexOfUri(fromUri);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && currentPlaylist != null
						&& currentPlaylist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast11060.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11060_cache.dat"))) {
					startCacheUpdate();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11060.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}  	
	}

	/**
	 * Applies manager results. Loaded and expanded playlists replace ours with default repeat and
	 * shuffle modes, are synced with the service and shown; a loaded one is also saved right away.
	 * Not loaded falls back to expanding.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Must be computed before currentPlaylist is replaced, because it compares the
				// service's playlist with the old one; a service with no playlist counts as a
				// match, so it receives the new object too.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					isCurrentPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isCurrentPlaylist =
								servicePlaylist.isSamePlaylist(currentPlaylist);
					}
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				Playlist playlist =
						Podcast11060_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncPlaylist(currentPlaylist);

					setupRecyclerAdapter();

					// Checkpoint the playlist immediately.

					savePlaylistFile();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Expansion already saves through SAVE_AFTER_EXPANDING, so unlike the loaded case
				// no separate save is requested; the refresh animation stops whether or not a
				// playlist came back.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					isCurrentPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						isCurrentPlaylist =
								servicePlaylist.isSamePlaylist(currentPlaylist);
					}
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				Playlist playlist =
						Podcast11060_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncPlaylist(currentPlaylist);

					setupRecyclerAdapter();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast11060.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String state =
						intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (state != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it
					// stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as its listeners and the current cache
	 * service, which may still be null; later calls only swap the playlist and, when bound, the
	 * cache snapshot. The saved scroll position is then restored.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					currentPlaylist,
					cacheService,
					R.layout.podcast_list_row_podcast11060);
			recyclerView.setAdapter(adapter);
		} else {
			// Update the data in the adapter.

			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
				if (cacheService != null) {
					adapter.setCacheSnapshot(cacheService);
				}
			}
		}

		restoreScrollPosition();

		// Start any pending auto play.

		if (currentPlaylist != null && audioService != null) {
			// Auto play starts only if the service is stopped, or paused on a different playlist
			// (the && binds before ||). Example: paused on this same playlist, so nothing starts
			// but autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} 
			else if (autoPlayFirst) {
				boolean isCurrentPlaylist =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			} else {
				// Without a pending auto play, autoPlayFirst is left unchanged.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The index is set on the playlist before the item is read from the adapter. Without an
	 * adapter or a bound service nothing is played. A stored cache position of 0 or more is sent
	 * as the seek target, so playback resumes where it stopped.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playIntent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
					index);

			if (cacheService != null) {
				int seekPosition =
						cacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO",
							seekPosition);
				}
			}

			startService(playIntent);

			// The title view is looked up again the next time status text is shown.
			trackTitleView = null;

			// If the service is not yet bound, binding with the play intent lets
			// onServiceConnected finish the setup.
			if (!audioServiceBound) {
				audioStartRequested = true;

				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Set a track as ringtone, notification sound or alarm sound.
	 * 
	 * @param trackIndex - index of the track in the playlist
	 * @param type - 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and a phone radio for type 1. It then starts SetRingtoneService with the item,
		// the playlist folder and the type.
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playlist = currentPlaylist;
		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String actionDescription = getRingtoneTypeLabel(type);
					String message = getString(R.string.unable_to_set_live_stream,
							actionDescription);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony()
							&& type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only types 1, 2 and 4 have labels; any other value throws, so callers must pass the mapped
	 * type rather than the menu's 1–3 value.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int label;
		switch (type) {
		case 1:
			label = R.string.ringtone;
			break;
		case 2:
			label = R.string.notification_sound;
			break;
		case 4:
			label = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(label);
	}

/*
 * Analytics event name for this activity type.
 */

private static String getEventName()
{
	// Evaluates to "podcast_event".
	return "Podcast".toLowerCase() + "_event";
}
}
