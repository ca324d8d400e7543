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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Episode activity
 * - Displays episode information
 * - Provides audio controls
 * - Displays playback progress
 * - Displays cache status
 * - Supports downloading and streaming
 */
public class Podcast11050_Episode extends AndromoActivity {
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean timeBlinkVisible;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private final static int MENU_ID_PLAY_AND_DOWNLOAD = 11;
	private final static int MENU_ID_DOWNLOAD = 12;
	private final static int MENU_ID_CANCEL_DOWNLOAD = 13;
	private final static int MENU_ID_STREAM = 14;
	private final static int MENU_ID_PLAY = 15;
	private final static int MENU_ID_PAUSE = 16;
	private final static int MENU_ID_STOP = 17;
	private final static int MENU_ID_REWIND = 18;
	private final static int MENU_ID_DELETE = 19;

	private static boolean downloadsEnabled = true;
	private static ParentChecker parentChecker;
	private boolean showShareOption = true;
	private PlayerType playerMode = PlayerType.STREAM;
	private final Handler handler = new Handler();
	int podcastId = -1;
	private int trackIndex = -1;
	private int tintColor = 0xdfffffff;

	// Parent checker
	static {
		parentChecker = new ParentChecker();
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		// The parent activity counts as reachable only if the checker accepts it for the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Play listener
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playItem(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast11050");
		}
	}

	private PlayClickListener playListener = new PlayClickListener();

	// Pause listener
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				// Each tick flips visibility, so the current time blinks at the timer's rate.
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	protected void onToolbarSwatchReady(int headingColor, int paragraphColor) {
		// If we get a dominant color
		if (headingColor != -1) {
			// Styled background
			toolbarColor = headingColor;
			LinearLayout toolbarView = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarView != null) {
				toolbarView.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		// Styled controls
		applyTint(paragraphColor);
	}

	// Set tint
	private void applyTint(int newColor) {
		// If no color was given
		if (newColor == -1) {
			// Check the toolbar theme
			int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attribute != 0) {
				tintColor = newColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attribute));
			}
		} else {
			tintColor = newColor;
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN recolors the icon's opaque pixels and keeps its shape.
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	// OnCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the toolbar title
		setToolbarTitle(R.string.Podcast11050_activity_title);
		// Inflate the buttons
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is gone after the first inflate. On a recreated view hierarchy findViewById
		// finds it again.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps the id from its own XML instead
			// of taking the stub's.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play button listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play button, the pause button and their container all open the same context menu
			// on long press.
			registerForContextMenu(playButton);
		}
		// Pause button listener
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		// Buttons view as a container for long-clicks
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Context menu on long-click of the container
			registerForContextMenu(buttonsView);
		}

		// Get the ID of this podcast
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11050");
		}

		// Check saved state
		if (savedInstanceState != null) {
			// Recall track index
			trackIndex = savedInstanceState.getInt("Track");
			// A saved index of -1 means no track was shown. Restored values are otherwise loaded
			// once the playlist is known, in onStart.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Check intent
		if (playlist != null) {
			// Recall intent
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					// Set the playlist
					playlist = Podcast11050_PlaylistManager.getPlaylist();
					// Load the intented track
					loadTrack(index);
				}
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume hardware buttons control playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Tint the button icons
		applyTint(-1);
	}

	//! Delayed ad load
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Is playlist active?
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Show track details
	private void loadTrack(int index) {
		if (playlist != null) {
			// An index with no item leaves trackIndex and the whole display unchanged.
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				// Set track index
				trackIndex = index;
				// Get the item details
				String title = track.title;
				String description = track.description;
				String artist = "";
				String relativePubDate = "";
				if (track.date != null && track.date.length() > 0) {
					Date date = DateParser.parse(track.date);
					Date currentDate = new Date();
					if (date != null) {
						// A parsed date is shown relative to now in minute steps with abbreviated
						// units. A date that cannot be parsed is shown as the raw string.
						relativePubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						relativePubDate = track.date;
					}
				}
				// Set UI elements
				// - Title text
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				// - Track text
				String trackText = null;
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown as one-based: index 0 in a 12-item playlist gives 1 and 12.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				// - Date text
				TextView pubDateText = (TextView) findViewById(R.id.date_text);
				if (relativePubDate != null && relativePubDate.length() > 0) {
					if (pubDateText != null) {
						pubDateText.setText(relativePubDate);
						pubDateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (pubDateText != null) {
						pubDateText.setVisibility(View.GONE);
					}
				}
				// - Description text
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				// - Artist text
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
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
				// Update status
				updateCacheStatus(track.uri);
				// If not downloading...
				if (getCacheState(track.uri) != CacheState.DOWNLOADING) {
					// Hide progress
					hideDownloadProgress();
				}
				// If a duration is known
				if (track.duration > 0) {
					// Set total time text
					setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
					// If a seekbar
					if (getSeekBar() != null) {
						// Set total time
						seekBar.setMax(track.duration * 1000);
					}
				}
				// Seek within seekbar
				restoreSeekProgress(track.uri);

				// Update menu items
				updateGotoTrackItem();
				updateMenuItems();
				// Sync with service
				syncWithService();

				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	// Check if this is the current track
	private boolean isCurrentTrack() {
		// This compares only the playlist's current index. isPlayingCurrentTrack also requires
		// that the service holds this playlist.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	// Check if this is the playing track
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	// Audio service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder's reference can yield null; in that case the method returns before
			// audioServiceBound is set, so the activity behaves as unbound.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			} else {
				// Mark the service as bound
				audioServiceBound = true;
				// Set buttons
				updateSeekBar();
				// If there is a playlist in this activity
				if (playlist != null) {
					// Get playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// None in audioService, load activity playlist in service
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value this activity sends in its START and
						// PLAY intents and filters on in STATE_CHANGED broadcasts. Keep these in
						// step.
						audioService.playerType = 2;
					} else {
						// When both sides hold the same playlist, the service's instance is
						// adopted so that current index and playback state are read from the
						// object the service updates.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							// Another playlist that is preparing, playing or paused is left loaded
							// in the service, so opening this episode does not interrupt it. Any
							// other state lets this activity's playlist replace it.
							if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused) {
								// Do nothing
							} else {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// Update menu (Current track)
					supportInvalidateOptionsMenu();
					// If this is our playlist...
					if (audioService != null) {
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.playbackState == PlaybackState.Paused) {
								AudioItem currentAudioItem = playlist.getCurrentItem();
								if (currentAudioItem != null) {
									// If our item...
									if (currentAudioItem.isSameAs(audioService.getCurrentItem())) {
										// Do not blink
										stopBlinking();
									}
								}
							}
						}
					}
				} else {
					// With no playlist of its own, the activity adopts the service's playlist only
					// if the service reports player type 2 and the playlist's class name or suffix
					// matches this activity. It then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String activityClassName = Podcast11050_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							// Load track data
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	// Cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// The bound flag is set even when the reference yields null, so onStart will not
			// rebind until onStop clears it.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Load cache for podcasts
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11050_cache.dat");
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Update cache status display
						updateCacheStatus(track.uri);
						// If the audio service is not starting the track...
						boolean playingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						// Saved progress is applied only when the service is not on this track.
						// Otherwise the stored value would overwrite the live position shown by
						// the seek bar.
						if (!playingTrack) {
							// Seek within seekbar
							restoreSeekProgress(track.uri);
						}
					}
					// Update menus
					updateMenuItems();
				}
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	//! Add a menu item to a context menu if the menu doesn't already have the item
	static private void addMenuItemIfMissing(ContextMenu menu, int itemId, int itemNameId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, itemNameId);
		}
	}

	//! Create the context menu
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// If this podcast supports audio caching...
		if (audioCacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null && track.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
				// If menu item "Download"
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItemIfMissing(menu, MENU_ID_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
				// If the file is queued or downloading
				if (isQueuedOrDownloading(getCurrentFile())) {
					// Add menu item "Cancel download"
					addMenuItemIfMissing(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// If the current file is not streaming, downloading, downloaded, playing or paused.
				boolean isStreamDownloadPlayPause = true;
				String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					CacheItem.CacheState currentState = audioCacheService.getStatus(currentFile);
					isStreamDownloadPlayPause = currentState == CacheItem.CacheState.STREAMING
						|| currentState == CacheItem.CacheState.DOWNLOADING
						|| currentState == CacheItem.CacheState.DOWNLOADED
						|| currentState == CacheItem.CacheState.PLAYING
						|| currentState == CacheItem.CacheState.PAUSED;
				}
				if (!isStreamDownloadPlayPause) {
					// Add menu item "Stream"
					addMenuItemIfMissing(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
				}
				// If this audio item is playing
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					// Add menu item "Pause"
					addMenuItemIfMissing(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				// If this audio item is playing or paused
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					// Add menu item "Stop"
					addMenuItemIfMissing(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Add menu item "Play"
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Add menu item "Play"
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
				// If this is the current audio item
				if (isPlayingCurrentTrack()) {
					// If this audio item is playing
					if (audioService.isPlaying()) {
						// Add menu item "Pause"
						addMenuItemIfMissing(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
					}
					// If this audio item is playing or paused
					if (audioService.isPlaying() || audioService.isPaused()) {
						// Add menu item "Stop"
						addMenuItemIfMissing(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// If this is not the start of the episode
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Add menu item "Rewind"
				addMenuItemIfMissing(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
			}
			// If this file is in the cache
			if (audioCacheService.isCached(getCurrentFile())) {
				// Add menu item "Delete"
				addMenuItemIfMissing(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	//! Context menu item selected
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
				// Download and play podcast
			case MENU_ID_PLAY_AND_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String trackTitle = track.title;
						int notificationId = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast11050.createPlayPendingIntent(this, playlist, trackIndex, trackTitle, notificationId);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
						} else {
							intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						// Break, unlike return, reaches the play analytics event below. So do the
						// Stream and Play cases.
						break;
					}
				}
				return true;

			// Download podcast
			case MENU_ID_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancel Download
			case MENU_ID_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Stream
			case MENU_ID_STREAM:
				playItem(PlayerType.STREAM);
				break;

			// Play in the default mode
			case MENU_ID_PLAY:
				playItem(playerMode);
				break;

			// Pause
			case MENU_ID_PAUSE:
				// Pause the podcast if it's playing
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			// Stop
			case MENU_ID_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewind the track
			case MENU_ID_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							// The rewind is also stored as progress 0, so reopening does not
							// resume at the old spot.
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// The seek bar is reset only when this episode is the one playing. Otherwise
					// it keeps showing this episode's own position.
					if (getSeekBar() == null || !isPlayingCurrentTrack()) {
						return true;
					}
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				return true;

			// Delete podcast
			case MENU_ID_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast11050");
		return true;
	}

	//! Restore instance
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//! Save instance
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save state
		savedInstanceState.putInt("Track", trackIndex);
	}

	//! On start
	public void onStart() {
		super.onStart();
		// Check the playlist
		if (playlist == null) {
			// If a playlist is not active
			playlist = Podcast11050_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// Load track
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int resultIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (resultIndex != -1) {
						loadTrack(resultIndex);
					}
				}
			}
		}
		// Load the current default play mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service
		if (audioServiceBound == false && audioBindRequested == false) {
			audioBindRequested = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service
		if (cacheServiceBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so by Android's rules it keeps
			// running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11050_cache.dat");
			}
		}
		// Register for broadcasts from the audio service when it plays or stops
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register for live caching broadcasts
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		// Register for cache service notifications
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Set play/pause
		updateSeekBar();
	}

	//! On resume
	public void onResume() {
		super.onResume();
	}

	//! On pause
	public void onPause() {
		super.onPause();
	}

	//! Save the cache database on stop
	public void onStop() {
		super.onStop();
		// Request the cache service to save the current cache
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbind the audio service
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// The request flags are cleared with the bound flags so that the next onStart binds
			// again.
			audioBindRequested = false;
			audioService = null;
		}
		// Unbind the cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		// Stop listening to broadcasts from the audio service
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Stop listening to caching service
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Stop listening to cache service notifications
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Release UI
		statusText = null;
		seekBar = null;
	}

	//! On destroy
	public void onDestroy() {
		super.onDestroy();
		// Stop the blink timer so it no longer runs against this activity
		stopBlinking();
	}

	//! Prepare options menu
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update goto current track item
		if (gotoCurrentItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// The item is shown only when this playlist is the service's and the service is on
				// another track than the one shown.
				gotoCurrentItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
		}
		// If downloadable...
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			boolean downloadable = false;
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				downloadable = (track.isDownloadable() && !audioCacheService.isCached(currentFile));
			}
			// Set visibility of download menu item
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(currentFile));
			}
			// Set visibility of cancel download menu item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
			}
			// Set visibility of delete menu item
			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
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

	//! Create options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Preserve menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// If share
		if (showShareOption) {
			// Always show share as an action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The three-argument super call receives the inflater and the menu built here.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	//! Options item selected
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// A switch statement that executes code based on the menu item by matching its id
		switch (item.getItemId()) {
			// Stop
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Goto current track
			case R.id.goto_current_track: {
				String toastText = null;
				if (playlist != null) {
					// Get current track index
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						// Show new track
						loadTrack(currentTrackIndex);
						return true;
					}
					// No current track
					toastText = getString(R.string.no_current_track);
				} else {
					// Error: no playlist
					toastText = getString(R.string.error_no_playlist);
				}
				// Show error message
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			}
			return true;

			// Rewind the track
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() == null || !isPlayingCurrentTrack()) {
						return true;
					}
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				return true;

			// Download podcast
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancel download
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Delete podcast
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			// Share
			case R.id.share: {
				// The shared text has the form "title (artist, album, date) uri". Each part inside
				// the brackets appears only when present, and the brackets are left out when none
				// is.
				String nowPlaying = "";
				String appTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String episodeTitle = track.title;
						String artist = track.artist;
						String album = track.album;
						String pubDate = track.date;
						boolean artistAvailable = (artist != null && artist.length() > 0);
						boolean albumAvailable = (album != null && album.length() > 0);
						boolean dateAvailable = (pubDate != null && pubDate.length() > 0);
						nowPlaying = episodeTitle;
						// If artist, album or date was found
						if (artistAvailable || albumAvailable || dateAvailable) {
							// Append details
							nowPlaying += " (";
							// If artist was found
							if (artistAvailable) {
								// Append artist
								nowPlaying += artist;
								// If album was found
								if (albumAvailable) {
									// Append the album name
									nowPlaying += ", " + album;
								}
								// If a publish date
								if (dateAvailable) {
									// Add the date
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							// If album was found
							else if (albumAvailable) {
								// Append the album name
								nowPlaying += album;
								// If a publish date
								if (dateAvailable) {
									// Add the date
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							// If only a publish date
							else if (dateAvailable) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									// Add the date
									nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							// End string
							nowPlaying += ")";
						}
						// Append the podcast address
						nowPlaying += " ";
						nowPlaying += track.uri;
					}
					// Use podcast address
					appTitle = nowPlaying;
				}
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
				break;
			}

			// Preferences
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		// Execute the intent
		startActivity(intent);
		return true;
	}

	//! Sync controls with the audio service state
	private void syncWithService() {
		if (audioService != null) {
			// The buttons follow the service's isPlaying, and the status label follows the state.
			// Only the Playing, Paused and Stopped states reach setStatusText.
			setPlayPauseVisibility(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheState itemStatus;
			if (state == PlaybackState.Playing) {
				// Sync times and buttons with current playback
				updateSeekBar();
				startBlinking();
				itemStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				itemStatus = CacheItem.CacheState.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				itemStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
			} else {
				// Preparing shows "buffering" only for a downloadable item that is not yet cached.
				// Other states change only the buttons.
				if (state == PlaybackState.Preparing) {
					startBlinking();
					// If a playlist is available...
					if (playlist != null) {
						// Get the current playlist item
						AudioItem currentItem = playlist.getItem(trackIndex);
						// Not cached
						if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
							// Show buffering
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			setStatusText(itemStatus);
		}
	}

	//! Show a playback state broadcast by the audio service
	private void showPlaybackState(PlaybackState state) {
		// This mirrors syncWithService, but takes the state from a broadcast instead of asking the
		// service.
		setPlayPauseVisibility(state == PlaybackState.Playing);
		CacheItem.CacheState itemStatus;
		if (state == PlaybackState.Playing) {
			// Sync times and buttons with current playback
			updateSeekBar();
			startBlinking();
			itemStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
		} else if (state == PlaybackState.Paused) {
			stopBlinking();
			itemStatus = CacheItem.CacheState.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			itemStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
		} else {
			if (state == PlaybackState.Preparing) {
				startBlinking();
				// If a playlist is available...
				if (playlist != null) {
					// Get the current playlist item
					AudioItem currentItem = playlist.getItem(trackIndex);
					// Not cached
					if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
						// Show buffering
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusText(itemStatus);
	}

	//! Set play-pause button visibility
	private void setPlayPauseVisibility(boolean playing) {
		// Get the playButton
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Get the pauseButton
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// Get the buttonsView
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		// If the container is available
		if (buttonsView != null) {
			// If playing
			if (playing) {
				// Clicks pause
				buttonsView.setOnClickListener(pauseListener);
			} else {
				// Clicks play
				buttonsView.setOnClickListener(playListener);
			}
		}
		// If the button is available
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		// If the button is available
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	//! Starts a track
	private void playItem(PlayerType playMode) {
		// If there is a playlist
		if (playlist != null) {
			// If the track index is valid
			if (playlist.isValidIndex(trackIndex)) {
				// If an audio service is available
				if (audioService != null) {
					// Load the playlist in the audio service
					audioService.setPlaylist(playlist);
					// The playlist is pushed into the service and autoplay is enabled before the
					// PLAY intent is sent, so the index in that intent refers to this playlist.
					audioService.playerType = 2;
					// Set automatic playback of the new track
					audioService.setCacheEnabled(true);
				}
				// Get the currently selected track
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					// If local file
					if (track.isLocal() || track.isAsset()) {
						// Play local file without caching
						Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
						// Set the position of the seekbar
						int seekBarValue = getSeekPosition();
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekBarValue);
						if (audioCacheService != null) {
							audioCacheService.setProgress(track.uri, seekBarValue);
						}
						// Set status indicator
						setStatusText(CacheItem.CacheState.PLAYING);
						// Start playback
						startAndBind(intent);
						return;
					} else
					// If the audio is downloadable and not stream-only
					if (!track.isLiveStream() && track.isDownloadable()) {
						// If an audio cache service is available
						if (audioCacheService == null) {
							// Error: unable to access cache
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						} else
						// If cached
						if (audioCacheService.isCached(track.uri)) {
							// Play the cached file
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							// Set the position of the seekbar
							int seekBarValue = getSeekPosition();
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekBarValue);
							audioCacheService.setProgress(track.uri, seekBarValue);
							// Set status indicator
							setStatusText(StreamingStatus());
							// Start playback
							startAndBind(intent);
							return;
						} else
						// If we should stream
						if (playMode == PlayerType.STREAM) {
							// Stream this file
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							// Set the position of the seekbar
							int seekBarValue = getSeekPosition();
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekBarValue);
							audioCacheService.setProgress(track.uri, seekBarValue);
							// Set status indicator
							setStatusText(PlayingStatus());
							// Start playback
							startAndBind(intent);
							return;
						} else
						// If downloadable
						if (isDownloadable(track.uri)) {
							// Download the track
							String fileToDownload = track.uri;
							if (fileToDownload != null && fileToDownload.length() > 0) {
								if (StorageUtils.isStorageAvailable()) {
									int seekBarValue = getSeekPosition();
									// Progress is stored before the download starts, so playback
									// after the download resumes at the seek bar position.
									audioCacheService.setProgress(track.uri, seekBarValue);
									// Try to start downloading the file
									if (!audioCacheService.downloadFile(fileToDownload, true)) {
										// Error: could not start download
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									// Error: External storage not available
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
							return;
						}
					}
				}
			}
		}
	}

	//! Start and bind a service
	private void startAndBind(Intent intent) {
		// Start the service
		startService(intent);
		// If the service is not yet bound...
		if (!audioServiceBound) {
			// Bind to the audio service
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update controls
			updateSeekBar();
		}
	}

	//! Pause playback
	private void pausePlayback() {
		// If the current playlist is being played
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			// Record the paused status
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			// Pause current track
			Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	//! New intent
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Save intent
			setIntent(intent);
			// Set the playlist
			Playlist activityPlaylist = Podcast11050_PlaylistManager.getPlaylist();
			// The current playlist is kept when the manager has none.
			if (activityPlaylist != null) {
				playlist = activityPlaylist;
			}
			// Recall track index
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// If the intented track is available
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	//! Back pressed
	public void onBackPressed() {
		// finish is called before super, so the activity closes even when the parent handling
		// would do otherwise.
		finish();
		super.onBackPressed();
	}

	//! Set content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	//! Audio cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If the cache has been restored
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (fileName == null || (!fileName.equals("audio_cache.dat") && !fileName.equals("Podcast11050_cache.dat"))) {
					return;
				} else {
					// Update menu items
					updateMenuItems();
				}
			} else
			// If the service is downloading a podcast file
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Update download menu options
						updateMenuItems();
					}
				}
			} else
			// If file downloaded
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Report cache status
						hideDownloadProgress();
						// Update download menu options
						updateMenuItems();
						// Display downloaded status
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// -1 marks an unknown position. In that case only the DOWNLOADED
							// status is stored and the saved progress stays as it was.
							int seekPosition = -1;
							if (isPlayingCurrentTrack()) {
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1) {
								audioCacheService.setProgressAndStatus(fileName, seekPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else
			// If file deleted
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Report cache status
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The "deleted" message stays up for 4500 ms. After that the status is
							// restored in priority order: playing, then paused, then the cache
							// status.
							handler.postDelayed(new Runnable() {
								public void run() {
									// If there is an audio service
									if (audioService != null) {
										// If playing...
										if (audioService.isPlaying()) {
											// Display playing status
											setStatusText(CacheItem.CacheState.PLAYING);
										} else {
											// If paused...
											if (audioService.isPaused()) {
												// Display paused status
												setStatusText(CacheItem.CacheState.PAUSED);
											} else {
												// If caching is active...
												if (audioCacheService != null) {
													// Display cache status
													setStatusText(audioCacheService.getStatus(getCurrentFile()));
												}
											}
										}
									} else {
										// If caching is active...
										if (audioCacheService != null) {
											// Display cache status
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									// Update download menu options
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast11050_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else
			// If file caching interrupted
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Reset status display
						setStatusText(CacheItem.CacheState.CANCELLED);
						// Update download menu options
						updateMenuItems();
					}
				}
			} else
			// If cache error
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Display error
						String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						// Update download menu options
						updateMenuItems();
					}
				}
			} else
			// If a status change broadcast was received
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Get the filename from the broadcast
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (file != null && file.length() > 0) {
					// If it matches the current file
					if (file.equals(getCurrentFile())) {
						// Get the status from the broadcast
						String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
						if (status != null) {
							// Display status
							CacheItem.CacheState itemStatus = CacheItem.CacheState.valueOf(status);
							setStatusText(itemStatus);
							// Update menus
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	//! Fetches the audio service and updates the controls
	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop nulls the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// If we have the right playlist and the right track index
			boolean currentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

			// If audio file duration available
			if (audioService.isPrepared() && currentFile) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Set total time
				int totalTime = audioService.getDuration();
				setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
				// If playing...
				if (audioService.isPlaying()) {
					// Schedule seek bar update
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int seekPosition = audioCacheService.getProgress(currentItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Each call installs a new listener that replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// If the user is changing it...
					if (fromUser) {
						// Update status and seek the player
						// If we have an audio service
						if (audioService != null) {
							boolean currentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
							// A drag seeks the player only when it is on this track. The time text
							// and stored progress are updated either way, so the next play starts
							// from the dragged spot through getSeekPosition.
							if (currentFile) {
								audioService.seekTo(progress);
							}
							// Update time
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
							// If caching is enabled...
							if (audioCacheService != null) {
								// Update the progress record
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Show play or pause button
			setPlayPauseVisibility(audioService.isPlaying() && currentFile);
		}
	}

	//! Seek progress updater
	private Runnable progressUpdater = new Runnable() {
		// The loop ends by itself when the seek bar is released in onStop or playback is no longer
		// playing. Paused playback gets one last refresh without a repost.
		public void run() {
			if (seekBar != null) {
				// If there is an audio service
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

					// If we have the right playlist and the right track index
					if (currentTrack) {
						// Get seek position
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							// Set seek bar and time display to seek position
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
						} else {
							// Set seek progress
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// If the audio is playing
					if (audioService.isPlaying()) {
						// Continue updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//! Playback status broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		//! On broadcast received
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				// Read playback state
				String playbackState = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				// If a podcast player broadcast
				if (intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0) == 2 && playlist != null) {
					AudioItem broadcastAudioItem = (AudioItem) intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
					if (broadcastAudioItem != null) {
						// If this is the highlighted track
						if (playlist.getCurrentIndex() == trackIndex) {
							// If this is the specified audio item
							if (broadcastAudioItem.isSameAs(playlist.getCurrentItem())) {
								// Display the new state
								showPlaybackState(PlaybackState.valueOf(playbackState));
								// If playing
								if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
									// Update menu item
									updateGotoTrackItem();
								}
								return;
							}
						}
					}
				}
				// Reset the seek bar
				resetSeekBar();
				// Show the play button
				setPlayPauseVisibility(false);
				// Start blinking
				startBlinking();
			} else
			// If a playing progress was broadcast
			if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Read the file
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// The position is persisted to the cache service as well as shown, so the episode
				// resumes there on the next open.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					// If we have a valid seekbar
					if (getSeekBar() != null) {
						// Set seekbar position
						seekBar.setProgress(seekPosition);
						// Update time display
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					// If caching is active...
					if (audioCacheService != null) {
						// Update progress
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else
			// If the now playing text changed
			if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else
			// If track changed
			if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int currentIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				// The track is reloaded only when the index differs, so repeated broadcasts for
				// the shown track do not redo the display and analytics.
				if (currentIndex != trackIndex && isPlaylistActive()) {
					loadTrack(currentIndex);
				}
			} else
			// If error
			if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Is current file?
	private boolean isCurrentFile(String filename) {
		// Null and empty names never match, even when no track is shown.
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}

	// Download status broadcast receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {
		// On broadcast received
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If a downloading progress was broadcast
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Get the filename from the broadcast
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// If it matches the current file
					if (fileName.equals(getCurrentFile())) {
						// Get byte progress
						long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
						// Get file size
						long totalFileSize = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown. Then only a
						// downloaded-bytes message is shown and the progress bar is left alone.
						if (totalFileSize > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context, progress, totalFileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Update progress bar
							int filesizeKB = TimeFormatter.toKilobytes(progress);
							int totalFileSizeKB = TimeFormatter.toKilobytes(totalFileSize);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalFileSizeKB);
								downloadProgress.setProgress(filesizeKB);
								// The bar hides itself once the progress reaches the total.
								downloadProgress.setVisibility(filesizeKB < totalFileSizeKB ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						// Update download menu options
						updateMenuItems();
					}
				}
			} else
			// If downloading interrupted
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get the filename from the broadcast
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					// If it matches the current file
					if (filename.equals(getCurrentFile())) {
						// Display status text
						setStatusText(CacheItem.CacheState.CANCELLED);
						// Hide download progress
						hideDownloadProgress();
						// Update download menu options
						updateMenuItems();
					}
				}
			} else
			// If an error occurred while downloading
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// Get the filename from the broadcast
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					// If it matches the current file
					if (filename.equals(getCurrentFile())) {
						// Display error
						String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						// Hide download progress
						hideDownloadProgress();
						// Update download menu options
						updateMenuItems();
					}
				}
			}
		}
	}

	// Playing status if the service plays the current file locally, else streaming
	private CacheState PlayingStatus() {
		return (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
	}

	// Streaming status if the service streams the current file, else playing
	private CacheState StreamingStatus() {
		return (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
	}

	// Get the cache status, or the default status if there is none
	private CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
		// NONE from the cache, or a missing cache service, gives the default: an uncached file
		// that is playing shows PLAYING.
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		if (state == CacheState.NONE) {
			state = defaultStatus;
		}
		return state;
	}

	// Get current file
	private String getCurrentFile() {
		// An empty string stands for "no current track". The broadcast handlers reject empty names
		// before comparing, so it never matches.
		String currentFile = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				currentFile = currentItem.uri;
			}
		}
		return currentFile;
	}

	// Cache status updater
	private void updateCacheStatus(String filename) {
		// If there is an audio cache service
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
			setStatusText(cacheState);
		}
	}

	// Hide download progress
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Wrappers
	//! Get the seek bar
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Seek to saved position
	private void restoreSeekProgress(String filename) {
		// If there is an audio cache service
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(filename);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	// Reset the seek bar
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Set status message
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	// Set status text
	private void setStatusText(CacheItem.CacheState fileStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the label instead of showing text.
			if (fileStatus != CacheState.STOPPED && fileStatus != CacheState.READY) {
				statusText.setText(fileStatus.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	// Update goto track item
	private void updateGotoTrackItem() {
		if (gotoCurrentItem != null) {
			boolean visibleState = gotoCurrentItem.isVisible();
			// The menu is rebuilt only when the visibility actually flips, which avoids redundant
			// invalidations on every broadcast.
			boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visibleState != isVisible) {
				gotoCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Update menu items
	private void updateMenuItems() {
		// Check state of menu items
		boolean changedMenu = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			boolean downloadable = false;
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				downloadable = (track.isDownloadable() && !audioCacheService.isCached(currentFile));
			}
			// Set visibility of download menu item
			if (downloadItem != null) {
				boolean visibleState = downloadItem.isVisible();
				boolean isVisible = downloadable && isDownloadable(currentFile);
				if (visibleState != isVisible) {
					downloadItem.setVisible(isVisible);
					changedMenu = true;
				}
			}
			// Set visibility of cancel download menu item
			if (cancelDownloadItem != null) {
				boolean visibleState = cancelDownloadItem.isVisible();
				boolean isVisible = downloadable && isDownloading(currentFile);
				if (visibleState != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changedMenu = true;
				}
			}
			// Set visibility of delete menu item
			if (deleteItem != null) {
				boolean visibleState = deleteItem.isVisible();
				boolean isVisible = track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile());
				if (visibleState != isVisible) {
					deleteItem.setVisible(isVisible);
					changedMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changedMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changedMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changedMenu = true;
			}
		}
		// If any of the items changed...
		if (changedMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	// Wrappers
	// Check download support
	private boolean isDownloadable(String filename) {
		boolean downloadable = false;
		// If the audio cache service is down...
		if (audioCacheService == null) {
			// Downloading disabled
			downloadable = false;
		} else {
			// Get the cache status
			CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
			// Downloadable if not queued, downloading, downloaded or playing
			downloadable = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
		}
		// Done
		return downloadable;
	}

	// State wrappers
	// Check download state
	private boolean isDownloading(String filename) {
		return audioCacheService != null && audioCacheService.getStatus(filename) == CacheState.DOWNLOADING;
	}

	// State wrappers
	// Check download state
	private boolean isQueuedOrDownloading(String filename) {
		// If the service is down, nothing is queued or downloading
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState downloadState = audioCacheService.getStatus(filename);
			// QUEUED counts here. updateMenuItems uses isDownloading, which checks DOWNLOADING
			// only.
			return downloadState == CacheItem.CacheState.QUEUED || downloadState == CacheItem.CacheState.DOWNLOADING;
		}
	}

	// Get the cache state
	private CacheItem.CacheState getCacheState(String filename) {
		CacheItem.CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(filename);
		}
		return state;
	}

	// Set total time text
	private void setTotalTimeText(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	// Set current time text
	private void setCurrentTimeText(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	// Get current seekbar value
	private int getSeekPosition() {
		int seekBarValue = 0;
		if (getSeekBar() != null) {
			// This value is sent as SEEK_TO and stored as progress whenever playback starts.
			seekBarValue = seekBar.getProgress();
		}
		return seekBarValue;
	}

	// Start blinking play time
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			// The time text is made visible at start so each blink cycle begins in the shown
			// state.
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Stop blinking play time
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	// Activity title
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11050_activity_title);
	}

	// Activity type
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
}
