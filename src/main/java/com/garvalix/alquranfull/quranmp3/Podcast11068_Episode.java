/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * delete or share it. Playback is handled by a bound audio service, and a bound cache service
 * keeps per-URI download status and saved seek positions. Both service references are null until
 * their ServiceConnection fires and again after onStop, so nearly every method checks them first.
 * Three local broadcast receivers, registered in onStart and removed in onStop, turn service
 * events into UI updates, but only for the URI of the item at trackIndex. The playlist and
 * trackIndex fields decide which episode is on screen, and showTrack is the only place trackIndex
 * changes.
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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast11068_Episode extends AndromoActivity {

	/**
	 * Turns playback broadcasts from the audio service into button, seek bar and status updates.
	 * State changes only count as this screen's when the service is on the shown track; any other
	 * state change resets the controls to a not-playing look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A state change carries the state as a PlaybackState name string, the player type and
			// the service's current item.
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");

				// Every condition must hold: player type 2, a playlist, a current item, the
				// playlist's current index equal to the shown track, and the broadcast item
				// matching the playlist's current item. Any mismatch falls to the reset branch
				// below.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaybackState name, and NullPointerException if the state extra is missing.
					AudioService.PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing) {
						refreshPlaybackUi();
						startTimeBlink();
						// A stored cache state takes priority over PLAYING. For example, a file
						// the cache marks DOWNLOADED shows the DOWNLOADED label while it plays,
						// and a file with state NONE shows PLAYING.
						CacheState playingState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						showCacheStatus(playingState);
					} else if (playbackState == PlaybackState.Paused) {
						stopTimeBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						// A stop rewinds the displayed position to 0:00 and restarts the blinking
						// of the current-time text.
						resetSeekBar();
						startTimeBlink();
						CacheState stoppedState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						showCacheStatus(stoppedState);
					} else if (playbackState == PlaybackState.Preparing) {
						startTimeBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is shown only when the audio must come over the network:
							// the item is downloadable and either the cache service is unbound or
							// the cache does not hold the URI.
							if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track menu item is rechecked only when playback is
					// running.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				} else {
					// The broadcast concerns another player type, playlist or track, so this
					// screen shows stopped controls with the time blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// Position updates are matched by file URI rather than by track index, so an empty
				// or null URI never matches.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCacheService != null) {
						// Each position report is stored for this URI, so restoreSeekPosition and
						// refreshPlaybackUi can resume from it after the screen is rebuilt.
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// No action needed.
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra yields -1. The screen follows the service to its new track only
				// when this screen's playlist is the one the service holds.
				int track = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);

				if (track != trackIndex && isServicePlayingPlaylist()) {
					showTrack(track);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// The error label is shown whenever the audio service is bound, without checking
				// which track failed.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Every action except LOADED acts only when its URI equals
	 * the shown track's URI, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String sourceFilename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

				// The menu is refreshed only when the loaded file is one of the two cache files
				// that onStart and the cache connection select and merge.
				if (sourceFilename != null && (sourceFilename.equals("audio_cache.dat") || sourceFilename.equals("Podcast11068_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				// The length check means an empty URI never matches. This matters because
				// getCurrentFileUri returns an empty string when no track is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null) {
						// -1 means no playback position of this track is known. In that case only the
						// DOWNLOADED status is stored, and any saved progress stays unchanged.
						int progress = -1;

						// The live position is worth storing only when the service is on this very
						// track. isCurrentTrackPlaying also holds while paused or stopped on it.
						if (isCurrentTrackPlaying()) {
							progress = audioService.getPosition();
						}

						if (progress != -1) {
							audioCacheService.setProgressAndStatus(fromUri, progress, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message is shown at once; the Runnable below replaces it 4.5
					// seconds later with the real state.
					setStatusText(context.getString(R.string.status_deleted));

					if (uiHandler != null) {
						// The Runnable checks the services again when it runs, because either may
						// have been unbound during the 4500 ms delay.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									// A playing or paused service decides the label. The stored
									// cache status is used only when the service is idle or
									// unbound.
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					// The toast is tied to the activity rather than the receiver's context.
					Toast.makeText(Podcast11068_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

					// A non-empty message from the broadcast is shown through the error_message
					// format; otherwise the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action names the file in the FILE extra, not in FROM_URI like the other
				// cache actions.
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String statusText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					if (statusText != null) {
						// valueOf throws if the status string is not a CacheState name.
						CacheState state = CacheState.valueOf(statusText);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns downloader progress, cancellation and error broadcasts into status text, progress bar
	 * and menu updates, but only for the URI of the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);

					// A known total gives "x of y" text and a determinate bar. A total of 0 or
					// less means the size is unknown, so only the bytes received so far are shown
					// and the bar is left as it is.
					if (totalBytes > 0) {
						String progressText = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusText(progressText);

						// The progress bar is looked up lazily and cached, like the other views
						// here.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							// ProgressBar takes int values, so both byte counts are converted to
							// kilobyte units before being used as progress and max.
							int progress = TimeFormatter.toKilobytes(progressBytes);
							int total = TimeFormatter.toKilobytes(totalBytes);
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total, so a finished
							// download leaves no bar even before the DOWNLOADED broadcast arrives.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressText = TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));

						setStatusText(progressText);
					}

					// The menu is refreshed on every progress tick so the download and cancel
					// items follow the cache status.
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on the shown track; pausePlayback does that check.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}

	}

	/**
	 * Plays in the mode stored in playerType, which onStart reads from the podcast preferences.
	 * The play then goes into analytics.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			playTrack(playerType);

			/* Record the play event */
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast11068");
		}

	}

	/**
	 * Static, so it is shared by every instance. It gates the download items in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	/**
	 * audioServiceBound is set once the connection delivers a service. audioBindRequested blocks a
	 * second bindService while one is pending. onStop resets both.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service; onStart checks both before binding again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Obtained in onCreate. The receivers below are registered with it in onStart and unregistered
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped on each blink tick to alternate the current-time text between visible and invisible.
	 */
	private boolean timeBlinkVisible;
	/**
	 * Background color taken from the toolbar swatch for the controls and header layouts.
	 */
	private int toolbarColor;

	/**
	 * Comes from the playlist manager, or is replaced by the service's own playlist when the two
	 * match. A null playlist makes most handlers do nothing.
	 */
	private Playlist playlist;

	/**
	 * The options menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so visibility updates skip them until then.
	 */
	private MenuItem goToCurrentTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * The views below are looked up lazily on first use and cached. onStop clears statusText and
	 * seekBar so the next lookup finds the current views.
	 */
	private ProgressBar downloadProgress;

	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	/**
	 * -1 until onCreate resolves the index from the parent podcast's class name. It is used in the
	 * analytics label of showTrack.
	 */
	int podcastId = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * -1 means no track is shown. It changes only in showTrack, when the playlist has an item at
	 * the index, and is saved under the "Track" key.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is overwritten from the preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Created in the instance initializer near the end of the class, so it exists before any
	 * lifecycle callback.
	 */
	private BlinkTimer timeBlinker;
	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity. It delays the
	 * status restore after a delete.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Tint for the icons and texts over the controls area. applyToolbarColor replaces it.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;

	/**
	 * Returns the cache service's stored state for the URI unless that state is NONE or the
	 * service is unbound; in those cases the fallback is returned. For example, stored PAUSED with
	 * fallback STOPPED gives PAUSED, and stored NONE gives STOPPED.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState fallbackState) {
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheState.NONE;

		if (cacheState != CacheState.NONE) {
			fallbackState = cacheState;
		}

		return fallbackState;
	}

	/**
	 * A swatch of 0xFFFFFFFF does not tint anything directly. The text color of the toolbar theme
	 * is used instead, and if the theme attribute does not resolve, the previous tint is kept.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == 0xFFFFFFFF) {
			int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
			}
		} else {
			toolbarIconColor = swatchColor;
		}

		// The play and pause controls are ImageButtons; ImageButton extends ImageView, so the cast
		// works. SRC_IN recolors the icon and keeps its transparency.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarIconColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarIconColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarIconColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarIconColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * The service is always started so it can outlive this binding. It is bound only if not yet
	 * bound; when it is already bound, no connection callback will come, so the UI is refreshed
	 * here instead.
	 */
	private void startAudioService(Intent audioServiceIntent) {
		startService(audioServiceIntent);

		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing the string
		// "material".
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Adds the item only if its id is not already in the menu, so each id appears at most once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label. The view is
	 * looked up lazily.
	 */
	private void showCacheStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Picks how to play the shown item. Local files and assets play directly. Live streams and
	 * items that are not downloadable do nothing. Cached files play from the cache. STREAM mode
	 * streams. Any other mode starts a download when the cache status allows one. A remote item
	 * with the cache service unbound only gets an error toast.
	 */
	private void playTrack(PlayerType type) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The service gets this playlist before the PLAY intent is sent, so the track
				// index in the intent refers to this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isLocal() || item.isAsset()) {
						Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

						// Playback starts at the seek bar's current position, and that position is
						// stored as the track's resume point. For example, a bar at 42000 sends
						// SEEK_TO 42000 and saves 42000.
						int progress = getSeekPosition();
						audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
						if (audioCacheService != null) {
							audioCacheService.setProgress(item.uri, progress);
						}

						showCacheStatus(CacheState.PLAYING);
						startAudioService(audioServiceIntent);
					} else if (item.isLiveStream() || !item.isDownloadable()) {
						// Nothing to play for this item
					} else if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

							int progress = getSeekPosition();
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);

							CacheState cacheState = CacheState.PLAYING;
							// A cached file is labeled STREAMING if the service is already
							// streaming this same file.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								cacheState = CacheState.STREAMING;
							}
							showCacheStatus(cacheState);
							startAudioService(audioServiceIntent);
						} else if (type == PlayerType.STREAM) {
							Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

							int progress = getSeekPosition();
							audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);

							CacheState cacheState = CacheState.STREAMING;
							// In the streaming case, a service that already plays this file
							// locally shows PLAYING instead.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
								cacheState = CacheState.PLAYING;
							}
							showCacheStatus(cacheState);
							startAudioService(audioServiceIntent);
						} else if (canStartDownload(item.uri)) {
							String fromUri = item.uri;

							if (fromUri != null && fromUri.length() > 0) {
								if (StorageUtils.isStorageAvailable()) {
									int progress = getSeekPosition();
									audioCacheService.setProgress(item.uri, progress);

									// Start downloading the track
									boolean result = audioCacheService.downloadFile(fromUri, true);
									if (!result) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The container's click goes to the opposite
	 * action, so tapping the button area toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			// While playing, the container's tap pauses; otherwise it plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound. States such as CANCELLED, ERROR or NONE return
	 * true, so a failed or cancelled download can be started again.
	 */
	private boolean canStartDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(url);
		return status != CacheState.QUEUED &&
			status != CacheState.DOWNLOADING &&
			status != CacheState.DOWNLOADED &&
			status != CacheState.PLAYING;
	}

	/**
	 * Does nothing when the playlist is null or has no item at the index; otherwise it sets
	 * trackIndex and refreshes every view for that item.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String date = item.date;
				String artist = "";

				// A parseable date becomes a relative span such as "3 days ago", at minute
				// resolution with abbreviated month names. If parsing fails, the raw string is
				// shown.
				if (date != null && date.length() > 0) {
					Date parsedDate = DateParser.parse(date);
					Date now = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);

				// The position is shown 1-based: index 0 in a 12-item playlist gives x_of_y with 1
				// and 12.
				if (trackIndex != -1 && playlist != null) {
					String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackText != null) {
						trackText.setText(trackStr);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description placeholder.
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				if (artist != null && artist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status label comes from the cache service, but only while it is bound.
				refreshCacheStatus(item.uri);

				// The progress bar stays visible only while the cache reports DOWNLOADING for this
				// URI.
				CacheState cacheState = getCacheStatus(item.uri);
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds and the seek bar works in milliseconds: 95
				// seconds gives a max of 95000. A duration of 0 or less leaves the previous max
				// and total text.
				if (item.duration > 0) {
					String totalTimeText = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(totalTimeText);

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The saved resume point is shown first. syncWithService may then override it with
				// the service's live state.
				restoreSeekPosition(item.uri);

				updateGoToCurrentItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				// The analytics label includes the parent podcast's activity name, which is looked
				// up through podcastId.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null)
			return false;
		return audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * A queued file counts like one that is downloading, so the cancel entries cover both.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null)
			return false;
		CacheState state = audioCacheService.getStatus(fromUri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist at the shown track, whether playing, paused or
	 * stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * An empty or null URI never counts as the current file.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	private CacheState getCacheStatus(String fromUri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fromUri);
		else
			return CacheState.NONE;
	}

	/**
	 * Acts only when the service is on the shown track. The cache status is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
				}

				Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(audioServiceIntent);
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int progress = 0;

		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			progress = seekBar.getProgress();
		}

		return progress;
	}

	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. The receivers'
	 * length checks and isCurrentFile rely on that.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Shows nothing new while the cache service is unbound.
	 */
	private void refreshCacheStatus(String currentFile) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(currentFile));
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
	 * A saved progress of 0 or less leaves the seek bar and time text as they are.
	 */
	private void restoreSeekPosition(String currentFile) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(currentFile);

			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * The seek bar is looked up once and cached. refreshPlaybackUi and onStop reset the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The go-to-current item is shown when the service plays this playlist at a different track
	 * than the one shown. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentTrackItem != null) {
			boolean currentlyVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack());
			if (currentlyVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items while the menu exists. It invalidates the
	 * menu only if a visibility changed. With no cache service or no playlist, all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		boolean needsInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// notCached needs an item that is downloadable and absent from the cache; an item that
			// is not downloadable is never notCached.
			boolean notCached = item != null && item.isDownloadable() && !audioCacheService.isCached(fromUri);

			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean newVisible = (notCached && canStartDownload(fromUri));

				if (currentlyVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Here the cancel item follows DOWNLOADING alone. onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean newVisible = notCached && isDownloading(fromUri);

				if (currentlyVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				// Delete is offered only for a downloadable item that the cache holds.
				boolean newVisible = (item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
				if (currentlyVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Pulls the playback state from the bound service and applies the same per-state handling as
	 * the state-change broadcast. Nothing happens while the service is unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				refreshPlaybackUi();
				startTimeBlink();
				CacheState playingState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
				showCacheStatus(playingState);
			} else if (state == PlaybackState.Paused) {
				stopTimeBlink();
				showCacheStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startTimeBlink();
				CacheState stoppedState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
				showCacheStatus(stoppedState);
			} else if (state == PlaybackState.Preparing) {
				startTimeBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the bar at 0 and the time text at 0:00 without touching the stored progress.
	 */
	private void resetSeekBar() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up again on every call. If the service is prepared on this track, it
	 * shows the live duration and position and starts the one-second updater. Otherwise it shows
	 * the position saved in the cache. It then installs the user seek listener and fixes the
	 * buttons.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean servicePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentPlaying = servicePlaying && audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && currentPlaying) {
				int duration = audioService.getDuration();
				// The service's duration is in milliseconds and replaces the max that showTrack
				// derived from the item's seconds.
				seekBar.setMax(duration);
				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.formatMillis(position);
					setCurrentTimeText(currentTime);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every second for as long as the service keeps
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				// Restore the saved seek position for the track, if any
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);

					if (progress > 0) {
						seekBar.setProgress(progress);
						String currentTime = TimeFormatter.formatMillis(progress);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache service or an item, the bar goes to 0 but the time text is
					// left unchanged.
					seekBar.setProgress(0);
				}
			}

			// Only drags by the user count. The service seeks only when it is on this track. In
			// every case the position is stored for the URI, so a later play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean servicePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean currentPlaying = (servicePlaying && audioService.trackIndex == trackIndex);

						if (currentPlaying) {
							audioService.seekTo(progress);
						}

						String currentTime = TimeFormatter.formatMillis(progress);
						setCurrentTimeText(currentTime);

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					/* Not used */
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					/* Not used */
				}
			});

			// The pause button shows only if the service is playing this track; playback of
			// another track shows the play button.
			updatePlayPauseButtons(audioService.isPlaying() && currentPlaying);
		}
	}

	private void stopTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	/**
	 * Blinking starts only after the time view has been looked up and cached by
	 * setCurrentTimeText.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			if (timeCurrentText != null) {
				timeBlinker.start();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Each case returns true, and unknown
	 * ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download-and-play passes a PendingIntent that can start playback of this track once
			// the download completes. When the cache service is unbound, an explicit DOWNLOAD
			// intent with the same extras is sent to it instead.
			case 11 : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// A fresh request code is used as the notification id of the autoplay
						// PendingIntent.
						int notificationId = RequestCodes.next();
						String title = audioItem.title;

						PendingIntent autoplayIntent = Podcast11068.createPlayPendingIntent(this, playlist, trackIndex, title, notificationId);

						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						/* Record the play event */
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast11068");
					}
				}
				return true;
			}

			// Download only, without autoplay; the intent is used when the cache service is not
			// bound.
			case 12 : {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			// Cancelling needs a bound cache service; otherwise the choice does nothing.
			case 13 : {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			// Always streams, whatever the default play mode.
			case 14 : {
				playTrack(PlayerType.STREAM);

				/* Record the play event */
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11068");
				return true;
			}

			// Plays with the mode from the preferences, as the play button does.
			case 15 : {
				playTrack(playerType);

				/* Record the play event */
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11068");
				return true;
			}

			// Pausing is sent only if the service is on this track.
			case 16 : {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}

			// Stop is sent to the service whenever it holds this playlist, whichever track is
			// playing.
			case 17 : {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which may differ from the shown track. The seek bar is reset only when the service
			// is on the shown track.
			case 18 : {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is unbound. The DELETED broadcast then updates the screen.
			case 19 : {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the episode controls into the stub and wires the play, pause and container views to
	 * click listeners and the context menu, so a long press opens the audio menu. It also resolves
	 * the podcast index, recovers the saved track index and sets up the volume stream and initial
	 * tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11068_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated view keeps the id from its own layout, which
			// onToolbarSwatchReady looks up later.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// The podcast index is resolved only once per instance.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11068");
		}

		/* Recover state */
		if (savedInstanceState != null) {
			// The track saved in onSaveInstanceState is read back. showTrack runs here only if a
			// playlist is already set; onStart shows the track as well.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11068_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		// Load the banner ad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing 0xFFFFFFFF takes the theme text-color branch of applyToolbarColor.
		applyToolbarColor(0xFFFFFFFF);
	}

	/**
	 * Builds the audio menu only when both the cache service and the playlist exist. Items that
	 * are not downloadable, or are already cached, get play, pause and stop. Others get download,
	 * cancel, stream, pause and stop. Rewind and delete are added last when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isDownloadable() || audioCacheService.isCached(getCurrentFileUri())) {
				if (audioService == null) {
					// With no service, isCurrentTrackPlaying is false, so the condition
					// short-circuits and play is added without touching the service.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Download choices need the static downloadEnabled flag and a cache status that
				// allows a new download.
				if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentFileUri();

				CacheState status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheState.NONE;
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = audioCacheService != null &&
					status != CacheState.STREAMING &&
					status != CacheState.DOWNLOADING &&
					status != CacheState.DOWNLOADED &&
					status != CacheState.PLAYING &&
					status != CacheState.PAUSED;
				if (canStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the cached seek bar is past 0; a bar that was never looked
			// up offers no rewind.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps the download, cancel, delete and go-to-current items so
	 * later updates can change their visibility. The share item is forced onto the toolbar or
	 * removed, depending on shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The superclass's three-argument variant finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the banner ad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent becomes the activity's intent, so later getIntent calls see it. The manager's
	 * playlist is adopted if there is one. A TRACK_INDEX of -1 or none keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast11068_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * Cases that act directly return true at once. Preferences and share only build an intent and
	 * break, so it is started after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent = null;

		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				String message = null;

				if (playlist != null) {
					// A current index of -1 means nothing is playing from this playlist, and the
					// user gets a toast.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					} else {
						message = getString(R.string.no_current_track);
					}
				} else {
					message = getString(R.string.error_no_playlist);
				}

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			// Stop is sent only while the service holds this playlist.
			case R.id.stop: {
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Same rewind behavior as context menu id 18.
			case R.id.rewind: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			// Builds share text such as "Title (Artist, Album) uri", with artist, album and date
			// shown only when present. Without a playlist, the activity title is used and no URI
			// is added. With a playlist but no item, the title is empty.
			case R.id.share: {
				String title = "";

				title = getTitle().toString();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						title = item.title;
						String artist = item.artist;
						String album = item.album;
						String date = item.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";

							if (hasArtist) {
								title += artist;

								if (hasAlbum) {
									title += (", " + album);
								}

								if (hasDate) {
									Date parsedDate = DateParser.parse(date);

									if (parsedDate != null) {
										title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							} else {
								if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
										}
									}
								}
							}
							if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}

						title += " ";
						title += item.uri;
					} else {
						title = "";
					}
				}

				// A plain-text send intent wrapped in the listening_to format; it is started after
				// the switch.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}

			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}

		if (intent != null) {
			startActivity(intent);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs on every menu invalidation. Go-to-current is visible when the service holds this
	 * playlist, its current index is set and it differs from the shown track. The download items
	 * also require the static downloadEnabled flag.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				int currentIndex = trackIndex;
				goToCurrentTrackItem.setVisible(servicePlayingPlaylist && playlistIndex != -1 && playlistIndex != currentIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Same notCached rule as updateMenuItems: a downloadable item that is not in the
			// cache.
			boolean notCached = item != null && item.isDownloadable() && !audioCacheService.isCached(fromUri);

			if (downloadItem != null) {
				downloadItem.setVisible(notCached && canStartDownload(fromUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(fromUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores trackIndex under "Track"; onCreate reads the same key back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Adopts the manager's playlist if none is set, then shows the saved track or the intent's
	 * track. It reads the play mode, binds both services if not yet bound or pending, registers
	 * the receivers and refreshes the playback UI.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast11068_PlaylistManager.getCurrentPlaylist();
		}

		int index = -1;

		if (playlist != null) {
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Re-read on every start, so a changed preference takes effect when the user returns from
		// the preferences screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
		// needed, and the flag blocks a second bind while this one is pending.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. If it is already bound, no connection
		// callback will come, so the cache files are selected and merged directly.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent audioCacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent);
			bindService(audioCacheServiceIntent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else if (cacheServiceBound && audioCacheService != null) {
			// The shared cache file is selected before the podcast's own file is merged into it,
			// in the same order as the connection callback.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11068_cache.dat");
		}

		// Each receiver is created and registered only when its field is null. onStop nulls them,
		// so every start registers a fresh receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// The UI is refreshed at the end so it reflects services that are already bound.
		refreshPlaybackUi();
	}

	/**
	 * Saves the cache, unbinds both services and clears their flags and references so onStart
	 * binds again. It unregisters the receivers and drops the cached status and seek bar views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save request runs before audioCacheService is set to null below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			// Clearing the reference makes every handler treat the service as unbound until the
			// next connection.
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the views are looked up again after the next start; this also stops
		// progressUpdater, which does nothing once seekBar is null.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch other than 0xFFFFFFFF colors the controls and header backgrounds. The body text
	 * color is always passed on as the tint for icons and texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != 0xFFFFFFFF) {
			toolbarColor = swatchColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Field initializers run before onCreate, so both listeners exist when onCreate attaches them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, it records the service and reconciles its playlist with this screen's playlist.
	 * On disconnect, it clears the reference and the bound flag.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes from the binder's serviceRef; if get() returns null, the bound
			// flag stays false and nothing else happens.
			audioService = (AudioService) (binder.serviceRef.get());

			if (audioService != null) {
				audioServiceBound = true;
				refreshPlaybackUi();

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the playlists match, the service's instance is adopted, so its
						// current index and playback state are shared with this screen.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							// A different playlist replaces the service's only while the service
							// is not preparing, playing or paused, so audio already running is not
							// interrupted.
							if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					// If the service is paused on the shown track and its item matches the
					// playlist's current item, the time text stops blinking.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
						AudioItem playingItem = playlist.getCurrentItem();
						AudioItem serviceItem = audioService.getCurrentItem();

						if (playingItem != null && playingItem.isSameAs(serviceItem)) {
							stopTimeBlink();
						}
					}

					// Returns early, so the adoption below runs only when this screen has no
					// playlist.
					return;
				}

				// Without a playlist of its own, the screen adopts the service's non-empty
				// playlist of player type 2. It does so only when the playlist's class name equals
				// this class or this class name contains its fragment, and then shows the current
				// track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast11068_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						int index = playlist.getCurrentIndex();
						showTrack(index);
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects the shared cache file, merges this podcast's file and refreshes the
	 * shown track's status and menu. On disconnect, it clears the reference and the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11068_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						boolean currentFile = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex);

						// The saved position is restored only when the service is not on this
						// track; otherwise the live position from refreshPlaybackUi is kept.
						if (!currentFile) {
							restoreSeekPosition(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	{
		// Each tick flips the current-time text between visible and invisible. Ticks do nothing
		// until the view has been looked up.
		timeBlinker = new BlinkTimer(new Runnable() {

			@Override
			public void run() {
				if (timeCurrentText != null) {
					timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}

		});
	}

	/**
	 * Polls the service once a second and copies its position into the seek bar and time text, but
	 * only while the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					// Updates happen while playing or paused, but the updater reposts itself only
					// while playing, so pausing ends the loop after one last update.
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean servicePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean currentPlaying = (servicePlaying && audioService.trackIndex == trackIndex);

						if (currentPlaying) {
							int position = audioService.getPosition();

							// A position of 0 or less shows 0:00, as refreshPlaybackUi does.
							if (position > 0) {
								seekBar.setProgress(position);
								String currentTime = TimeFormatter.formatMillis(position);
								setCurrentTimeText(currentTime);
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}

			}
		}

	};

}
