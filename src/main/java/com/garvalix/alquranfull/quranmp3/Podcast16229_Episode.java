/*
 * Shows one podcast episode with play, pause, seek, download, delete and share controls. It keeps
 * the screen in step with a bound AudioService for playback and a bound AudioCacheService for
 * downloaded copies and saved positions. onStart fetches the playlist, loads the shown track,
 * binds both services and registers three local receivers; onStop saves the cache, unbinds and
 * unregisters, so the two must stay paired. The service connections reconcile the activity's
 * playlist with the service's, and the receivers push state, position, download and cache changes
 * into the views. trackIndex, playlist, audioService and cacheService are shared by nearly every
 * method.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast16229_Episode extends AndromoActivity {
	// Preferences and permissions
	private static boolean allowDownload = true;

	// Utility classes (one instance for all activity instances)
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	// Additional information
	int podcastId = -1;
	/**
	 * Index of the episode shown, or -1 before loadTrack accepts one. It is compared with
	 * playlist.getCurrentIndex() and audioService.trackIndex to decide whether the shown episode
	 * is the one the service is handling. It is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;

	// Values loaded from preferences and/or resources
	private boolean showShareItem = true;
	/**
	 * Overwritten from PodcastPreferences on every onStart; the play button and the context menu's
	 * Play entry pass it to playEpisode, while the Stream entry forces STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	// Handler (uses the GUI thread - good for posting runnables)
	private final Handler handler = new Handler();

	// Audio playback
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private AudioServiceReceiver audioServiceReceiver;

	// Download service
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Audio cache
	private boolean cacheBindRequested, cacheServiceBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private AudioCacheServiceReceiver cacheReceiver;

	// UI elements
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem,
			deleteItem;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	/**
	 * Toggled by the blinker on each tick, so successive ticks alternate between showing and
	 * hiding the current time text.
	 */
	private boolean blinkVisible;

	// Toggles the visibility of the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Toolbar color
	private int toolbarColor;
	/**
	 * Color applied to the play and pause icons and to the time, status, track and date texts;
	 * applyToolbarColor replaces it with the theme's text color or a toolbar swatch tint.
	 */
	private int toolbarTint = -536870913;

	// Broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Playlist
	private Playlist playlist;

	// Listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		// Event handler for the play click event
		@Override
		public void onClick(View v) {
			// Plays with the preferred mode; playEpisode still plays a cached copy first whatever
			// the mode is.
			playEpisode(playbackMode);

			String event;
			event = "Play";
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", event, "Podcast16229");
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16229_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		// The answer comes from the shared static checker, keyed by the activity and the
		// "material" string.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tint) {
		// A color of -1 means no swatch color is available; the control bar and header keep their
		// background, and only the tint below is applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		// When tint is -1, applyToolbarColor falls back to the text color of the toolbar theme.
		applyToolbarColor(tint);
	}

	// Activity lifecycle events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast16229_activity_title);

		// Set up UI
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (inflatedControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play button, the pause button and the buttons area lets a long press
			// open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get podcast ID
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(
					this,
					"com.garvalix.alquranfull.quranmp3.Podcast16229");
		}

		// Bundle.getInt yields 0 when "Track" is absent. loadTrack runs here only if a playlist is
		// already held; otherwise onStart loads the restored trackIndex once it has fetched the
		// playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the track comes from the launching intent's
		// TRACK_INDEX extra. loadTrack does nothing when playlist.getItem returns null for that
		// index.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX",
						-1);
				playlist = Podcast16229_PlaylistManager
						.getLoadedPlaylist();
				loadTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to take the tint from the toolbar theme until a swatch color
		// arrives through onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store the track number
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity shows the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Determine which playlist to use
		if (playlist == null) {
			playlist = Podcast16229_PlaylistManager
					.getLoadedPlaylist();
		}

		// If the playlist exists and already has a track, load it
		if (playlist != null) {
			// A track already shown, such as one restored from saved state, wins over the intent
			// extra; an extra of -1 leaves the screen without a track.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Get the default playback mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Create service connections
		createServiceConnections();

		// If the service isn't running or bound, start it
		if (!audioServiceBound && !audioBindRequested) {
			// The audio service is only bound here, with the START action and player type 2. It is
			// started separately, through startAudioService, when something is played.
			audioBindRequested = true;

			Intent intent = new Intent(
					"com.garvalix.alquranfull.quranmp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the podcast player
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// When it is still bound from earlier, the two cache files are reselected directly, in the
		// same order as in onServiceConnected.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// Start and bind to the cache service
			Intent intent = new Intent(
					"com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast16229_cache.dat");
			}
		}

		// Receivers are created and registered only when their field is null; onStop unregisters
		// and nulls each one, so every start and stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			// Register the receiver
			IntentFilter filter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Download progress
			IntentFilter downloadFilter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						downloadFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						cacheFilter);
			}
		}

		// Set up the seek bar
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Queue a cache save for later processing
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from the service
		if (audioServiceBound) {
			// Clearing both flags and the reference lets the next onStart bind again, and makes
			// every later null check skip service calls until then.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping the cached views makes the getters look them up again. With seekBar null, a
		// pending progressUpdater run finds no seek bar and does not post itself again.
		statusText = null;

		seekBar = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see this intent. A
		// null loaded playlist keeps the current one, and a missing TRACK_INDEX keeps the shown
		// track.
		if (intent != null) {
			// Keep a reference to this intent to verify during a load
			setIntent(intent);

			// Set the playlist from the playlist manager, in case the intent
			// is to load a new playlist
			Playlist newPlaylist = Podcast16229_PlaylistManager
					.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Check if the intent includes a new track index
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	// Service connections
	private void createServiceConnections() {

		if (audioConnection == null) {
			audioConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
						IBinder rawBinder) {
					// Service is now connected, so we take the service's binder
					// and store a handle to the service so that we can
					// interact
					// with it
					audioService = (AudioService) ((ServiceBinder) rawBinder)
							.serviceRef.get();
					if (audioService == null) {
						return;
					}

					// Set the service bound flag
					audioServiceBound = true;

					// Set up the controls
					setupSeekBar();

					// Three cases when this screen has a playlist. An empty service playlist
					// receives ours; an equal one replaces ours so both share the same object and
					// state; a different one is replaced only when its state is not Preparing,
					// Playing or Paused, so other playback is not cut off.
					if (playlist != null) {
						// Ensure that the service uses the correct playlist
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null
								|| servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						} else if (playlist.isSamePlaylist(servicePlaylist)) {
							// The two playlists are equal
							playlist = servicePlaylist;
						} else {
							// The playlists are different
							// Let's make sure the media player isn't playing
							// something
							if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
									&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
									&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}

						// Rebuilds the options menu so the go-to-track and download items reflect
						// the service just connected.
						supportInvalidateOptionsMenu();

						// If the service is paused on the very episode shown, the time stops
						// blinking and stays as it is.
						if (audioService != null
								&& playlist.getCurrentIndex() == trackIndex
								&& audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.isSameAs(audioService
										.getCurrentItem())) {
									stopTimeBlink();
								}
							}
						}
					} else {
						// Get the playlist from the service
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null
								&& servicePlaylist.size() > 0) {
							// Service has a playlist; player type 2 is the podcast player
							if (audioService.getPlayerType() == 2) {
								// Get the current activity name and see if it is
								// the service's playlist activity
								// or the parent of the service's playlist
								// activity
								String thisActivity = getClass().getName();
								// Adopt the service's playlist only if this class is its activity,
								// or if this class name contains its parent name. For example, a
								// parentActivityName of
								// "com.garvalix.alquranfull.quranmp3.Podcast16229" is contained in
								// this class's name.
								if (thisActivity
										.equals(servicePlaylist.className)
										|| thisActivity
												.contains(servicePlaylist.classNameFragment)) {
									playlist = servicePlaylist;
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Disconnected from the service
					audioServiceBound = false;
					// Clearing the reference makes the null checks across the class skip service
					// calls; audioBindRequested is left as it is.
					audioService = null;
				}
			};
		}

		if (cacheConnection == null) {
			cacheConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
						IBinder rawBinder) {
					// Service is now connected, so we take the service's binder
					// and store a handle to the service so that we can
					// interact
					// with it
					cacheService = (AudioCacheService) ((ServiceBinder) rawBinder)
							.serviceRef.get();

					// Set the service bound flag
					cacheServiceBound = true;

					// Update the cache status if the audio service isn't
					// playing anything
					if (cacheService != null) {
						// Selects "audio_cache.dat", then loads and merges
						// "Podcast16229_cache.dat"; AudioCacheServiceReceiver reacts to a LOADED
						// broadcast naming either file.
						cacheService
								.selectFile("audio_cache.dat");
						cacheService
								.loadAndMerge("Podcast16229_cache.dat");

						if (playlist != null) {
							AudioItem currentItem = playlist
									.getItem(trackIndex);
							if (currentItem != null) {
								refreshCacheStatus(currentItem.uri);

								// When the service is playing the shown track in the same
								// playlist, setupSeekBar and progressUpdater show the live
								// position, so the stored progress is not restored over it.
								boolean playingCurrentTrack = (audioService != null && playlist
										.isSamePlaylist(audioService.getPlaylist()))
										&& audioService.trackIndex == trackIndex;
								if (!playingCurrentTrack) {
									restoreSeekProgress(currentItem.uri);
								}
							}

							updateDownloadMenuItems();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Disconnected from the service
					cacheServiceBound = false;
					cacheService = null;
				}
			};
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Show the context menu
		super.onCreateContextMenu(menu, v, menuInfo);
		// With a null menu there is nothing to fill, so even the header title is skipped.
		if (menu == null) {
			return;
		}

		// Set the title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add download options
		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist
					.getItem(trackIndex);
			// The first branch covers a downloadable item not yet in the cache; the second covers
			// a cached item or one that cannot be downloaded. The ids 11 to 19 added below are
			// handled in onContextItemSelected.
			if (currentItem != null && currentItem.isDownloadable()
					&& !cacheService
							.isCached(getCurrentFile())) {
				// Add download menu item if download is allowed and the file
				// can be downloaded
				if (allowDownload && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED; a QUEUED or NONE item gets the entry.
				boolean initiateStream = false;
				String fileToCheck = getCurrentFile();
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService
							.getStatus(fileToCheck);
					if (status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING
							&& status != CacheItem.CacheState.PAUSED) {
						initiateStream = true;
					}
				}

				if (initiateStream) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingThisTrack()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				// No need for cancel download or stream since this file has been
				// downloaded
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingThisTrack()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the seek bar is past position 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, whichever branch ran above.
			if (cacheService
					.isCached(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the entry with group 0 and order 0 unless an item with that id is already in the menu,
	 * so repeated adds of the same id leave one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Return true to consume it here - false to continue passing it to
		// the Activity
		switch (item.getItemId()) {
		case 11: {
			// Download and play
			if (playlist != null) {
				AudioItem currentItem = playlist
						.getItem(trackIndex);
				if (currentItem != null) {
					// A fresh request code keeps this PendingIntent distinct from others built for
					// the same target, so one does not overwrite another's extras.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast16229
							.buildPlayPendingIntent(this, playlist, trackIndex,
									currentItem.title, requestCode);
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentFile(), false, true,
								pendingIntent);
						break;
					}
					// Without a bound cache service, the same request goes out as a DOWNLOAD
					// intent carrying the URI, AUTOPLAY true and the pending intent that starts
					// playback.
					Intent intent = new Intent(
							"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
							pendingIntent);
					startService(intent);
					break;
				}
			}
			return true;
		}
		case 12: {
			// Download
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case 13: {
			// Stop download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case 14: {
			// Stream
			playEpisode(PlayerType.STREAM);
			break;
		}
		case 15: {
			// Play
			playEpisode(playbackMode);
			break;
		}
		case 16: {
			// Pause
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;
		}
		case 17: {
			// Stop
			if (isPlaylistActive()) {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		case 18: {
			// Rewind
			if (isPlaylistActive()) {
				// The service seeks to 0 and the stored progress for the playlist's current item
				// is zeroed; the seek bar and time text reset only when the service is on the
				// shown track.
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case 19: {
			// Delete
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}

		// Analytics
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast16229");

		// Consume the item
		return true;
	}

	// Menu handling methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Activity menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,
				menu);

		// The item references are kept so updateGotoTrackItem and updateDownloadMenuItems can
		// toggle visibility later without reinflating.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Find which menu item has been selected
		// Return true to consume the menu event here, return false to keep it
		// going
		// and have it processed by the Android OS.

		switch (menuItem.getItemId()) {
		case R.id.preferences: {
			// Show preferences menu
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		case R.id.rewind: {
			// The rewind button was selected - start playing from the beginning
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
		case R.id.stop: {
			// The stop button was selected - stop playback
			if (isPlaylistActive()) {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		}
		case R.id.goto_current_track: {
			// Show current track
			int resId = 0;
			if (playlist != null) {
				// Verify that the service's position is valid
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					// Load the track
					loadTrack(currentTrack);
					break;
				} else {
					resId = R.string.no_current_track;
				}
			} else {
				resId = R.string.error_no_playlist;
			}

			// Display a message
			Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		case R.id.download: {
			// Download the file
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		}
		case R.id.cancel_download: {
			// Cancel the download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		}
		case R.id.delete: {
			// Delete the downloaded file
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			break;
		}
		case R.id.share: {
			// Share this track
			String message = "";
			Intent intent;
			// The activity title is the fallback text. With a playlist, it is replaced by the
			// message even when the item lookup fails, in which case the message is empty.
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					message = item.title;

					String artist = item.artist;
					String album = item.album;
					String dateString = item.date;

					// Show additional information
					final boolean hasArtist = artist != null
							&& artist.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = dateString != null
							&& dateString.length() > 0;

					// Details go in parentheses after the title. For example, title "Ep 1" with
					// artist "A" and album "B" and no date gives "Ep 1 (A, B)", then a space and
					// the item URI. A date that does not parse is left out.
					if (hasArtist || hasAlbum || hasDate) {
						StringBuilder sb = new StringBuilder();
						sb.append(message);
						sb.append(" (");
						if (hasArtist) {
							sb.append(artist);
							if (hasAlbum) {
								sb.append(", ");
								sb.append(album);
							}
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									sb.append(", ");
									sb.append(DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasAlbum) {
							sb.append(album);
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									sb.append(", ");
									sb.append(DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								sb.append(DateUtils
										.formatDateTime(
												this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL));
							}
						}

						sb.append(")");
						message = sb.toString();
					}

					message += " ";
					message += item.uri;
				}
				title = message;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The composed text is put into the listening_to string resource and offered to any
			// app that accepts plain text.
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(intent);
			break;
		}
		default: {
			// Pass it on to the OS
			return super.onOptionsItemSelected(menuItem);
		}
		}

		// Consume
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable or disable menu options based on current activity state
		boolean validPlaylist;
		AudioItem currentItem;

		// Go to current track is shown only when the service holds the same playlist, its current
		// index is valid, and that index differs from the episode shown.
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				validPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(validPlaylist
						&& currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		// Here cancel is shown while the file is QUEUED or DOWNLOADING; delete needs a
		// downloadable item that is already cached.
		if (allowDownload && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isDownloadable()
					&& !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable
						&& canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable
						&& isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
						&& cacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Utility methods
	private boolean isOnCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isDownloading(String file) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(file);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(file);
		return status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Without a cache service no download is allowed. Otherwise any state but QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING permits one; for example NONE, PAUSED or ERROR would.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null) {
			return false;
		}

		// Do not allow the download button if the file is queued, downloading,
		// downloaded or playing
		CacheItem.CacheState status = cacheService.getStatus(file);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Reports NONE when the cache service is not bound, which loadTrack treats like any state
	 * other than DOWNLOADING.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		if (cacheService != null) {
			return cacheService.getStatus(file);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist judges equal to this
	 * screen's.
	 */
	private boolean isPlaylistActive() {
		boolean validPlaylist;

		validPlaylist = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));

		return validPlaylist;
	}

	/**
	 * isPlaylistActive has already checked audioService for null, so callers that get true may
	 * call the service directly.
	 */
	private boolean isPlayingThisTrack() {
		return isPlaylistActive() && audioService.trackIndex == trackIndex;
	}

	/**
	 * Null or empty input is false, so a broadcast without a file cannot match even while
	 * getCurrentFile() is also empty.
	 */
	private boolean isCurrentFile(String file) {
		return (file != null) && (file.length() > 0)
				&& file.equals(getCurrentFile());
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private TextView getStatusText() {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		return statusText;
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		TextView textView = getStatusText();
		String text;

		if (textView != null) {
			if (status == CacheItem.CacheState.STOPPED ||
					status == CacheItem.CacheState.READY) {
				text = "";
			} else {
				text = status.getLabel(this);
			}
			textView.setText(text);
		}
	}

	private void showStatusText(String text) {
		TextView textView = getStatusText();
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
	 * URIs before comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFile() {
		String file = "";

		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				file = currentItem.uri;
			}
		}

		return file;
	}

	private void refreshCacheStatus(String filename) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(filename);
			showCacheStatus(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a stored position above 0 moves the seek bar; a position of 0 leaves the bar as it was.
	 */
	private void restoreSeekProgress(String filename) {
		if (cacheService != null) {
			int seekPos = cacheService.getProgress(filename);
			if (seekPos > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				}
			}
		}
	}

	/**
	 * The visibility is compared with the new state first, so the options menu is invalidated only
	 * on a real change.
	 */
	private void updateGotoTrackItem() {
		// Set this menu item's visibility based on whether
		// or not we are currently playing the displayed track
		if (gotoTrackItem != null) {
			boolean currentState = gotoTrackItem.isVisible();
			boolean newState = (audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isOnCurrentTrack());

			if (currentState != newState) {
				gotoTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Unlike onPrepareOptionsMenu, which also counts QUEUED, the cancel item here is shown only
	 * while the file is DOWNLOADING. Each item is updated and the menu invalidated only when its
	 * visibility actually differs.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;
		if (cacheService != null && playlist != null) {
			boolean changeMade;
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isDownloadable()
					&& !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				changeMade = downloadItem.isVisible()
						!= (downloadable && canDownload(currentFile)) ;
				if (changeMade) {
					menuChanged = true;
					downloadItem.setVisible(downloadable
							&& canDownload(currentFile));
				}
			}

			if (cancelDownloadItem != null) {
				changeMade = cancelDownloadItem.isVisible()
						!= (downloadable && isDownloading(currentFile));
				if (changeMade) {
					menuChanged = true;
					cancelDownloadItem.setVisible(downloadable
							&& isDownloading(currentFile));
				}
			}

			if (deleteItem != null) {
				changeMade = deleteItem.isVisible()
						!= (currentItem != null && currentItem.isDownloadable() && cacheService.isCached(getCurrentFile()));
				if (changeMade) {
					menuChanged = true;
					deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
							&& cacheService.isCached(getCurrentFile()));
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				menuChanged = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				menuChanged = true;
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				menuChanged = true;
				deleteItem.setVisible(false);
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Zeroes the seek bar if it can be found, and sets the time text to "0:00" in either case.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			// Display the current position
			currentTimeText.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			// Display the total duration
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Does nothing unless the playlist has an item at track. Otherwise it records the index, fills
	 * the text views, refreshes the cache status and seek bar, updates the menu items, syncs with
	 * the service and logs a "Show Track" event.
	 */
	private void loadTrack(int track) {
		if (playlist != null) {
			// Get the podcast item and set up variables
			AudioItem currentItem = playlist.getItem(track);
			if (currentItem != null) {
				this.trackIndex = track;

				// Track title
				String title = currentItem.title;
				String description = currentItem.description;
				String date = "";
				// A parsed date is shown relative to now, with minute resolution and abbreviated
				// month and relative words; a date that does not parse is shown as stored.
				if (currentItem.date != null && currentItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(currentItem.date);
					Date now = new Date();
					if (parsedDate != null) {
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_ABBREV_RELATIVE);
						date = relativeDate.toString();
					} else {
						date = currentItem.date;
					}
				}

				// Get UI elements
				TextView titleText = (TextView) findViewById(
						R.id.title_text);
				TextView trackText = (TextView) findViewById(R.id.track_text);
				TextView dateText = (TextView) findViewById(R.id.date_text);
				TextView descriptionText = (TextView) findViewById(
						R.id.description_text);

				if (titleText != null) {
					titleText.setText(title);
				}

				// Track position
				String trackPos = "";
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based: trackIndex 0 in a playlist of 10 fills the
					// x_of_y string with 1 and 10.
					trackPos = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackPos);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				// Date
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				// Description
				if (descriptionText != null) {
					descriptionText
							.setText(description == null
									? getString(R.string.no_description)
									: description);
				}

				// Artist
				String artist = "";

				TextView artistHeading = (TextView) findViewById(
						R.id.artist_heading);
				View artistLine = findViewById(
						R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				// Artist
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The download progress bar stays visible only while this file is DOWNLOADING.
				refreshCacheStatus(currentItem.uri);
				if (getCacheStatus(currentItem.uri)
						!= CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Item durations are in seconds but the seek bar works in milliseconds: a
				// 90-second item gives a maximum of 90000. A duration of 0 or less leaves the
				// total time and the maximum unchanged.
				if (currentItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(currentItem.duration * 1000); // seconds to
						// milliseconds
					}
				}

				// The stored position is restored first; syncPlaybackState can then overwrite it
				// with the live position when the service is on this track.
				restoreSeekProgress(currentItem.uri);

				updateGotoTrackItem();
				updateDownloadMenuItems();

				syncPlaybackState();

				// Analytics
				getActivityTitleForAnalytics();
				String event = "Show Track";
				String label = title;
				String category = "Podcast (" +
						AppUtils.getActivityName(this, podcastId) + ")";
				Analytics.logEvent(category, event, label);
			}
		}
	}

	private void syncPlaybackState() {
		if (audioService != null) {
			// Check if the media player is currently playing
			applyPlayPauseFromService();
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the
	 * service directly. Callers must have checked that audioService is not null.
	 */
	private void applyPlayPauseFromService() {
		// Check if the media player is currently playing
		String currentFile;
		CacheItem.CacheState currentStatus;
		boolean isPlaying = audioService.isPlaying();
		setPlayPauseVisibility(isPlaying);

		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startTimeBlink();

			currentFile = getCurrentFile();
			// resolveCacheState keeps a real cache state and falls back only on NONE: a cached
			// file shows DOWNLOADED while playing, and a file with no cache entry shows PLAYING.
			currentStatus = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
			showCacheStatus(currentStatus);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();

			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startTimeBlink();

			currentFile = getCurrentFile();
			currentStatus = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
			showCacheStatus(currentStatus);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				// Buffering is shown only for a downloadable item that is not cached, or when the
				// cache cannot be checked.
				if (currentItem != null && currentItem.isDownloadable()
						&& (cacheService == null || !cacheService.isCached(currentItem.uri))) {
					showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private CacheItem.CacheState resolveCacheState(String currentFile,
			CacheItem.CacheState fallback) {
		CacheItem.CacheState currentStatus = cacheService != null
				? cacheService.getStatus(currentFile)
				: CacheItem.CacheState.NONE;
		if (currentStatus == CacheItem.CacheState.NONE) {
			return fallback;
		}
		return currentStatus;
	}

	/**
	 * -1 means use the toolbar theme's text color; if the theme attribute is missing, the previous
	 * tint stays. Any other value becomes the tint directly. The tint is then applied to each
	 * control view found.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				toolbarTint = color;
			}
		} else {
			toolbarTint = color;
		}

		ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
		if (playButtonIcon != null) {
			playButtonIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
		if (pauseButtonIcon != null) {
			pauseButtonIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(toolbarTint);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}

		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(toolbarTint);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarTint);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void setContentView() {
		// Set the content view
		setContentView(R.layout.audio_episode_main);
	}

	// Start playback of the current track: play it from the cache, stream it,
	// or download it first, depending on the cache state and the mode
	private void playEpisode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
				// refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (!currentItem.isLocal() && !currentItem.isAsset()) {
					if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
						if (cacheService != null) {
							if (cacheService.isCached(currentItem.uri)) {
								// The file is in the cache, so play it now
								Intent intent = new Intent(
										"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
								// Storing the seek position keeps the cache's resume point equal
								// to the position sent as SEEK_TO.
								cacheService.setProgress(currentItem.uri, seekPosition);
								showCacheStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}

							if (mode == PlayerType.STREAM) {
								// Stream the file from its remote location
								Intent intent = new Intent(
										"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(currentItem.uri, seekPosition);
								showCacheStatus(audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isLocalPlayback()
										? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}

							if (canDownload(currentItem.uri)) {
								// Download the file first
								String file = currentItem.uri;
								if (file != null && file.length() > 0) {
									// Without available storage, the error toast is shown and no
									// download is queued.
									if (StorageUtils.isStorageAvailable()) {
										cacheService.setProgress(currentItem.uri, getSeekPosition());
										// The seek position is stored before downloading, so
										// playback started after the download can resume there; a
										// false return from downloadFile means the download did
										// not start.
										if (!cacheService.downloadFile(file, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local file, play it directly
					Intent intent = new Intent(
							"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(currentItem.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent goes out. Nothing happens when the
	 * service is not on the shown track.
	 */
	private void pausePlayback() {
		if (isPlayingThisTrack()) {
			if (cacheService != null) {
				String file = getCurrentFile();
				cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
			}

			// The pause button was selected - pause playback
			Intent intent = new Intent(
					"com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// While playing, a tap on the buttons area pauses, the play button is hidden and the
			// pause button shown; when not playing, the opposite holds.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}

		// Set the visibility of the play and pause buttons
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only on broadcasts whose FROM_URI is the shown file. It updates the status text and
	 * progress bar, then refreshes the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long bytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);
					if (totalBytes > 0) {
						showStatusText(TimeFormatter.formatByteProgress(context, bytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// The long byte counts are turned into ints through toKilobytes because
						// the ProgressBar takes int values. The bar hides once progress reaches
						// the total.
						int fractionalSegment = TimeFormatter.toKilobytes(bytes);
						int fractionalTotal = TimeFormatter.toKilobytes(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(fractionalTotal);
							downloadProgress.setProgress(fractionalSegment);
							downloadProgress
									.setVisibility(fractionalSegment < fractionalTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						// With an unknown total, only the byte count is shown and the progress bar
						// is left as it is.
						showStatusText(TimeFormatter.formatByteProgress(context, bytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();

					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown file, or for the two cache files by name.
	 * It updates the status line and menu items and records the final state of finished downloads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename
									.equals("Podcast16229_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromuri = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromuri != null && fromuri.length() > 0
						&& fromuri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String fromuri = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromuri != null && fromuri.length() > 0
						&& fromuri.equals(getCurrentFile())) {
					hideDownloadProgress();

					updateDownloadMenuItems();

					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// Update the cache
					if (cacheService != null && playlist != null) {
						// Update the progress level
						int progress = -1;
						// -1 marks "no position known", which happens when the audio service is
						// not on this track. In that case only the status is stored.
						if (isPlayingThisTrack()) {
							progress = audioService.getPosition();
						}

						if (progress != -1) {
							cacheService.setProgressAndStatus(fromuri, progress,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromuri,
									CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromuri = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0
						&& fromuri.equals(getCurrentFile())) {

					// Show the "deleted" status
					showStatusText(context
							.getString(R.string.status_deleted));

					// Revert back to the current cache status after 4.5 seconds
					if (handler != null) {
						// After 4.5 seconds the status reverts, preferring PLAYING, then PAUSED,
						// then the file's cache state.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// Let the user know that the file has been removed
					Toast toast = Toast.makeText(Podcast16229_Episode.this, context
							.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromuri = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromuri != null && fromuri.length() > 0
						&& fromuri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromuri = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromuri != null && fromuri.length() > 0
						&& fromuri.equals(getCurrentFile())) {
					String errorMessage = intent
							.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String status = intent
							.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					if (status != null) {
						// valueOf throws IllegalArgumentException when the string names no
						// CacheState.
						CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
						showCacheStatus(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it running after onStop unbinds. When it is not bound,
	 * bindService follows; when it is bound, the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		// Start service if necessary (bind only doesn't start service)
		startService(intent);

		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Looks up the seek bar again on every call. When the service is prepared on the shown track,
	 * it copies the live position and duration; otherwise it shows the position stored in the
	 * cache, or 0.
	 */
	private void setupSeekBar() {
		// Bind the current seek position
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean validPlaylist = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = validPlaylist
					&& audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && isCurrentTrack) {
				// The service is playing this track. Show the player's status
				// in the user interface
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				// Set up the progress updater
				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop, which continues only while the service
					// keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The player has been stopped or is playing another file
				AudioItem item = playlist != null ? playlist
						.getItem(trackIndex) : null;

				// See if this file has been cached and the progress is stored
				if (cacheService != null && item != null) {
					// Update position from cache
					int progress = cacheService
							.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Add a seek listener so the user can move the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							// Only change the media player if this page is
							// showing the correct track
							boolean validPlaylist = playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = validPlaylist
									&& audioService.trackIndex == trackIndex;
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));

							// Log the change's progress in the cache
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(),
										progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing the shown track.
			setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up, for example by setCurrentTime.
	 */
	private void startTimeBlink() {
		if (blinker != null) {
			// Start the blinker and show the current time
			if (currentTimeText != null) {
				blinker.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopTimeBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	// Runnable to keep the seek bar in sync with the audio playback position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Get the current position
			if (seekBar != null && audioService != null) {
				// Make sure the media player is playing
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean validPlaylist = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = validPlaylist
							&& audioService.trackIndex == trackIndex;
					if (isCurrentTrack) {
						// Get the current position from the media player
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							// Legitimate position, update the seek bar
							seekBar.setProgress(currentPosition);

							setCurrentTime(TimeFormatter.formatMillis(currentPosition));
						} else {
							seekBar.setProgress(0);

							// Display "0:00" as the status since we couldn't get
							// the
							// current position
							setCurrentTime("0:00");
						}
					}
				}

				if (audioService.isPlaying()) {
					// Post back after 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Audio service receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts. State changes apply only to player type 2 with the service
		 * on the shown track; any other state change resets the controls to the stopped look.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				// Player type 2 is the podcast player
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws IllegalArgumentException for a state string that names no
					// PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					setPlayPauseVisibility(isPlaying);

					if (state == AudioService.PlaybackState.Playing) {
						// Update the seek bar
						setupSeekBar();

						// Start the blink timer
						startTimeBlink();

						CacheItem.CacheState currentStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
						showCacheStatus(currentStatus);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopTimeBlink();

						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startTimeBlink();

						CacheItem.CacheState currentStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						showCacheStatus(currentStatus);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startTimeBlink();

						if (playlist != null) {
							AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
							if (currentPlaylistItem != null && currentPlaylistItem.isDownloadable()
									&& (cacheService == null
									|| !cacheService.isCached(currentPlaylistItem.uri))) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}

					if (state == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();

					setPlayPauseVisibility(false);
					startTimeBlink();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

				// The position is shown and also stored in the cache, so it survives if the screen
				// is recreated.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				// Nothing to update on this page
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
						-1);
				// Follows the service to its new track only when the service holds this screen's
				// playlist.
				if (track != trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// The error state is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
}
