/*
 * Shows a single episode of a podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete and share it. The shown track is chosen by `trackIndex` within
 * `playlist`. Both come from the playlist manager, the launching intent, saved state or the bound
 * audio service, and `loadTrack` refreshes every view for that track. `onStart` binds the audio
 * and cache services and registers three local broadcast receivers; `onStop` saves the cache,
 * unbinds and unregisters them. Because binding is asynchronous, `audioService`, `cacheService`
 * and `playlist` can each be null at almost any time, so nearly every method checks them first.
 * Receivers, menus and click listeners all act on the shown track and compare it against the
 * service's playlist and track index.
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

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * View fields below are looked up lazily through `findViewById` and cached. `onStop` clears
 * `statusView` and `seekBar`, so they are looked up again after the next start.
 */
public class Podcast11052_Episode extends AndromoActivity {

	// Download feature flag
	private static boolean downloadEnabled = true;
	
	/**
	 * Null until `onStart`, `onNewIntent` or the audio service connection supplies it. Most
	 * methods do nothing while it is null.
	 */
	private Playlist playlist;
	/**
	 * The value -1 means no track is shown yet. It is saved under "Track" in `onSaveInstanceState`
	 * and read back in `onCreate`; `onStart` then loads it once a playlist is known.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static, so one checker is shared by every instance of this activity. Used only by
	 * `isParentReachable`.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	/**
	 * Stays -1 until `onCreate` resolves it from the activity index. `loadTrack` passes it to
	 * `AppUtils.getActivityName` to build the analytics category.
	 */
	int sourceId = -1;
	
	// Action bar menu items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Preferred play mode. `onStart` overwrites it from `PodcastPreferences` on every start. It is
	 * used by the play button and by context item 15, while item 14 always forces STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * `playerConnected` becomes true only in `onServiceConnected`. `playerBindRequested` is set
	 * just before `bindService`, so `onStart` and `startAudioService` do not bind a second time
	 * while a connection is pending. `onStop` resets both.
	 */
	private boolean playerConnected;
	/**
	 * Set before each `bindService` on the audio connection and cleared in `onStop` once the
	 * service was connected.
	 */
	private boolean playerBindRequested;
	/**
	 * Obtained from the binder in `onServiceConnected`. It is nulled on disconnect and in
	 * `onStop`, so every use must be guarded.
	 */
	private AudioService audioService;
	/**
	 * Same pair of flags as for the player, applied to the cache service connection.
	 */
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	/**
	 * Answers cache status, saved progress and download questions for a track URI. While it is
	 * null, download features are hidden, and download or delete requests are sent as service
	 * intents instead.
	 */
	private AudioCacheService cacheService;

	private int toolbarColor;
	/**
	 * Replaced in `applyColorTint`. When no color is given and the theme has no toolbar theme,
	 * this initial value stays in use.
	 */
	private int tintColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	private TextView statusView;
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;
	/**
	 * Posts the delayed status reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick applies `timeVisible` and then inverts it. Consecutive ticks therefore show and
	 * hide the current time, which makes it blink while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Helper function for adding context menu item
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
		// Skips an id that is already present, so the same menu id is never added twice to one
		// context menu.
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleResource);
		return;
	}
	
	/**
	 * Looks the view up only while the cached field is null. That happens on the first use and
	 * again after `onStop` clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds a context menu with item ids 11–19 from the current cache and playback state.
        // `onContextItemSelected` interprets the same numbers.
        super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null)
    		return;
    	menu.setHeaderTitle(R.string.audio_context_menu_title);

		// With no cache service or no playlist, the menu has only its header title.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not yet cached: this branch offers download, cancel, stream, pause and
			// stop. Every other case, including a missing item, falls to the else branch.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
				// File is not downloaded yet; check if download is in progress
				if (downloadEnabled && canDownload(getCurrentFile())) {
				    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache state is null or none of the five
				// listed states. A QUEUED or NONE state, for example, still gets the stream item.
				boolean notInStreamingOrDownloading = true;
				CacheState cacheState;
				if (cacheService != null &&
						(cacheState = cacheService.getStatus(getCurrentFile())) != null &&
						(cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED ||
						cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED)) {
					// Item is already streaming, downloading, downloaded or in use: do not offer stream play
					notInStreamingOrDownloading = false;
				}
				if (notInStreamingOrDownloading) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// Pause playback
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                // Stop playback
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
			} else {
				// Item is missing, not remote, or already cached. Only play, pause and stop are
				// considered here, according to whether the service is on this track and playing
				// or paused.
				if (audioService == null) {
					// Add play item if selected file is not currently playing
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					// Add play item if selected file is not currently playing
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					
					// Pause playback
	                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                }
	                
	                // Stop playback
	                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	                }
				}
			}
			
			// Rewind if not positioned at the beginning
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// If downloaded file exists, add Delete item
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The ids here are the numbers added in `onCreateContextMenu`: 11 download and play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		int i = item.getItemId();

		switch (i) {
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// Download, with Auto playback 
						int streamId = RequestCodes.next();
						// The cache service fires this pending intent once the download completes,
						// which starts playback of this track.
						PendingIntent playIntent = Podcast11052.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, streamId);
						if (cacheService != null) {
							cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
						} else {
							// Without a bound cache service the same request is sent as a DOWNLOAD
							// intent, with the URI, an autoplay flag and the pending intent as
							// extras.
							final Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast11052");
					}
				}
				break;
				
			case 12:
				// Download only
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					final Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
				
			// Cancel works only while the cache service is bound; there is no intent fallback.
			case 13:
				// Cancel download/queue
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
				
			// Forces streaming whatever the preferred play mode is.
			case 14:
				// Play stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11052");
				break;
				
			case 15:
				// Play with the preferred play mode
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11052");
				break;
				
			case 16:
				// Pause
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;
				
			// Stop is sent as a STOP intent to the audio service, and only when the service holds
			// this activity's playlist, whichever track it plays.
			case 17:
				
				// Stop, only if still playing playlist
				if (isPlayingPlaylist()) {
					final Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				break;
				
			case 18:
				
				// Seeks the service to 0 and resets the stored progress of the playlist's current
				// item, which may differ from the shown track. The on-screen seek bar is reset
				// only when the shown track is the one in the service.
				if (isPlayingPlaylist()) {
					// Rewind to beginning, but only if still playing playlist
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				// Delete
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					final Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);
				}
				break;
			// Unknown ids go to the base class, whose result is returned.
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
    }

	/**
	 * Returns the shown item's URI, or "" when there is no playlist or no item at `trackIndex`. It
	 * never returns null, so callers may call `equals` on it and use it as a cache key.
	 */
	private String getCurrentFile() {
		String file = "";
    	if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				file = item.uri;
		}
		return file;
	}
	
	/**
	 * Null and empty names never match. A broadcast without a file name therefore never matches,
	 * even when `getCurrentFile` returns "".
	 */
	private boolean isCurrentFile(String filename) {
		if (filename == null || filename.length() <= 0 || !filename.equals(getCurrentFile()))
			return false;
		else
			return true;
	}
	
    /**
     * Receives downloader broadcasts and ignores any whose FROM_URI is not the shown track's URI.
     * It updates the status text, the download progress bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
						// With a known total, both byte counts go through `toKilobytes` before
						// reaching the int-based `ProgressBar`. Once progress equals total,
						// `progressValue` equals `max` and the bar is hidden.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context,
									progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressValue = TimeFormatter.toKilobytes(progress);
							int max = TimeFormatter.toKilobytes(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < max ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteProgress(context,
									progress, context.getString(R.string.downloading_x_bytesize)));
						}
						// A running download can change which download, cancel and delete items
						// apply, so the menu is re-evaluated on every progress update.
						updateMenuItems();
					}
				}
			} else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						// A cancelled download shows the CANCELLED label and hides the bar, so
						// stale progress is not left on screen.
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			} else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						// Check if there is an error message to be displayed
						String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							setStatusText(CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			}
		}
    }
    
	/**
	 * Looks the bar up lazily, the same way as the progress handler, so it works before any
	 * progress broadcast has arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}    
    
    /**
     * True whenever the service holds this activity's playlist, whatever track or play state it
     * has. `isCurrentTrackPlaying` adds the track index check.
     */
    private boolean isPlayingPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
    }
    
    /**
     * Receives cache service broadcasts. Except for LOADED, each one is acted on only when its
     * file is the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// These are the two cache files selected and merged in `onStart` and in the cache
				// connection, the shared one and this podcast's own.
				if (filename != null && 
						(filename.equals("audio_cache.dat") || filename.equals("Podcast11052_cache.dat"))) {
					// Main or Playlist cache list was loaded: update menu items
					updateMenuItems();
				}
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)){
				// Downloading process started: update menu items
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Downloading process is complete: update menu items
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// Download complete: change status and store the player position, if known
						if (isCurrentTrackPlaying()) {
							int progress = audioService.getPosition();
							if (progress != -1) {
								cacheService.setProgressAndStatus(filename, progress, CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(filename, CacheState.DOWNLOADED);
							}
						} else {
							cacheService.setStatus(filename, CacheState.DOWNLOADED);
						}
					}
				}
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Downloaded file was deleted: update menu items
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// After 4500 ms the "deleted" message is replaced by a status for the current
					// playback state or cache status, and the menu is refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Remove status message
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentFile()));
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// Shown in addition to the status text. It uses the outer activity as context
					// because `this` is the receiver here.
					Toast.makeText(Podcast11052_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Downloading process was cancelled: update menu items
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// Check if there is an error message to be displayed
					String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);
					updateMenuItems();
				}				
			} else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Download status changed: update menu items
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					if (statusString != null) {
						// `valueOf` requires the exact name of a `CacheState` constant; any other
						// string throws `IllegalArgumentException`.
						CacheState status = CacheState.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}				
			}
		}
    }
    
    /**
     * Receives audio service broadcasts. State changes drive the play/pause buttons, blink timer,
     * seek bar and status text; position changes move the seek bar and persist progress; track
     * changes follow the service to a new track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)){
				final String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				final int playerTypeValue = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				
				// The state applies to this screen only when the player type is 2 and the
				// playlist's current index is the shown track. The broadcast item must also match
				// the playlist's current item; every other state change is treated as belonging to
				// another item.
				if (playerTypeValue == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// `PlaybackState.valueOf` throws on an unknown or null state name, as with any
					// enum.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					setPlayPauseVisibility(isPlaying);
					if (state == AudioService.PlaybackState.Playing) {
						// Update status
						updateSeekBar();
						startTimer();
						// While playing, a cache state other than NONE (for example DOWNLOADED) is
						// shown instead of the PLAYING label.
						setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						// Update status
						stopTimer();
						setStatusText(CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startTimer();
						setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startTimer();
				    	if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isRemote()) {
								if (cacheService == null || !cacheService.isCached(playlistItem.uri)) {
									// Display buffering string, if not playing from cache
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				
					// The goto item depends on which track the service plays, so it is
					// recalculated when playback starts.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						// Update the goto current track item
						updateGotoItem();
					}
				} else {
					// Another item changed state, so this screen shows zero progress, the play
					// button and a steady time display.
					resetProgress();
					// Another item changed its state
					setPlayPauseVisibility(false);
					startTimer();
				}
			} else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)){
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					// Update progress, if cache service is loaded
					if (cacheService != null)
						cacheService.setProgress(filename, position);
				}
			} else if("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
			} else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)){
				// Follows the service to a new track only while it plays this playlist. The
				// default of -1 is used when the extra is missing.
				int newTrack = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				if (newTrack != trackIndex && isPlayingPlaylist()) {
					loadTrack(newTrack);
				}
			} else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)){
				if (audioService != null)
					setStatusText(CacheState.ERROR);
			}
		}
    }

	/**
	 * Sets the seek bar and the current-time text back to zero. Used for stopped playback and for
	 * other items' state changes.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again on every call, not lazily. Position and duration come from
	 * the service only when it is prepared on this exact track; otherwise the position saved in
	 * the cache is shown.
	 */
	private void updateSeekBar() {
		// Update the seekbar to show current position
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
			boolean sameFile = playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && 
					audioService.trackIndex == trackIndex;
			
			if (audioService.isPrepared() && sameFile) {
				// Audio already prepared: configure the appropriate settings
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
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                // Update the progress bar
                if (audioService.isPlaying()) {
                	// Schedule the update only if audio is playing
                	seekBar.postDelayed(progressUpdater, 1000);
                }
			} else {
				// Item is not prepared: check if there is a saved position
				AudioItem playlistItem;
		    	if (playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
				} else {
					playlistItem = null;
				}
				if (cacheService != null && playlistItem != null) {
					int savedPosition = cacheService.getProgress(playlistItem.uri);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Replaces any earlier listener on each call. A user drag seeks the service only when
			// it is on this track, but always stores the position in the cache. `getSeekPosition`
			// then passes it as SEEK_TO on the next play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
            			boolean sameFile = playlist != null && 
            					playlist.isSamePlaylist(audioService.getPlaylist()) && 
            					audioService.trackIndex == trackIndex;
            			if (sameFile)
            				audioService.seekTo(progress);
                    	setCurrentTime(TimeFormatter.formatMillis(progress));
                        // Store the new position in the cache
                        if (cacheService != null)
                        	cacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
			// Update play/pause button
			setPlayPauseVisibility(audioService.isPlaying() && sameFile);
        }
    }

	/**
	 * Polls the service once a second and copies its position to the seek bar and time text when
	 * it is on this track. Rescheduling stops once playback is no longer playing, and
	 * `updateSeekBar` starts the loop again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean sameFile = playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						audioService.trackIndex == trackIndex;
		    	if (sameFile) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
		    	if (audioService.isPlaying()) {
		    		// Schedule the update only if audio is playing
		    		seekBar.postDelayed(progressUpdater, 1000);
		    	}
			}
		}
	};

    /**
     * Returns false, so the base class does not apply its own window color handling here.
     */
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The activity classes listed in this resource array are reported to the base class as
		// parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onNewIntent(Intent intent) {
    	// A relaunch adopts the playlist manager's current playlist, if any, and switches to the
    	// TRACK_INDEX extra. A missing extra (-1) keeps the current track.
    	if (intent != null) {
        	setIntent(intent);
        	
			// Check if a playlist was provided
			Playlist newPlaylist = Podcast11052_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null)
	    		playlist = newPlaylist;
	    	// Change to the track of the intent
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
	    		loadTrack(trackIndex);
			}
    	}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11052_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Podcast Episode";
	}

	@Override
    protected boolean isDetailActivity() {
        return true;
    }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return parentHelper.isReachable(this, "material");
	}

	// Method to check if the file is being downloaded
	private boolean isDownloading(String uri) {
		if (cacheService == null)
			return false;
		return cacheService.getStatus(uri) == CacheState.DOWNLOADING;
	}
	
	// Method to check if is in download or queue mode
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null)
			return false;
		CacheState status = cacheService.getStatus(uri);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			return true;
		else
			return false;
	}
	
	// Method to get the cache status of a file
	private CacheState getCacheStatus(String uri) {
		if (cacheService == null)
			return CacheState.NONE;
		CacheState status = cacheService.getStatus(uri);
		return status;
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label from `getLabel`.
	 */
	private void setStatusText(CacheState status) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * False while unbound. For example, NONE, PAUSED or ERROR allow a download, but QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING do not.
	 */
	private boolean canDownload(String uri) {
		// Check if a download can be started for a file (i.e. not downloading yet)
		if (cacheService == null) {
			return false;
		} else {
			CacheState status = cacheService.getStatus(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING ||
					status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	
	/**
	 * Keeps references to the goto, download, cancel and delete items so later methods can toggle
	 * them without rebuilding the menu. When sharing is disabled, the share item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    }
		} else {
		    menu.removeItem(R.id.share);
		}
	    return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The goto item is visible only while the service holds this playlist and the playlist's
	    // current track is known and differs from the shown one.
	    if (gotoTrackItem != null) {
	    	// Determine if goto should be visible
	    	if (playlist != null && audioService != null) {
				boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isInPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
	    }		
	    
	    // Until the cache service is bound and a playlist is known, all three download-related
	    // items stay hidden.
	    if (!downloadEnabled || cacheService == null || playlist == null) {
	    	// Hide download features if the cache has not been loaded yet
			if (downloadItem != null)
		    	downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
		    	deleteItem.setVisible(false);
	    } else {
			String currentFile = getCurrentFile();
			boolean isDownloadable = false;
			// Check if the current item is downloadable
			AudioItem item = playlist.getItem(trackIndex);
			// A track is downloadable only if it is remote and not yet cached. Download
			// additionally needs `canDownload`, and cancel needs a queued or running download.
			if (item != null && item.isRemote()) {
				if (!cacheService.isCached(currentFile)) {
					isDownloadable = true;
				}
			}
			
		    if (downloadItem != null) {
		    	downloadItem.setVisible(isDownloadable && canDownload(currentFile));
		    }	
		    if (cancelDownloadItem != null) {
			    cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
		    }	
		    if (deleteItem != null) {
		    	deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
		    }	
	    }
	    	
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Changes only the items whose visibility differs and invalidates the menu once if any
	 * changed. Invalidation re-runs `onPrepareOptionsMenu`, where cancel also counts QUEUED files,
	 * while this method counts only DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean needsUpdate = false;
		
	    if (cacheService == null || playlist == null) {
	    	if (downloadItem != null && downloadItem.isVisible()) {
	    		downloadItem.setVisible(false);
	    		needsUpdate = true;
	    	}
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	    		cancelDownloadItem.setVisible(false);
	    		needsUpdate = true;
	    	}
	    	if (deleteItem != null && deleteItem.isVisible()) {
	    		deleteItem.setVisible(false);
	    		needsUpdate = true;
	    	}
	    } else {
			String currentFile = getCurrentFile();
			boolean isDownloadable = false;
			// Check if the current item is downloadable
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				if (!cacheService.isCached(currentFile)) {
					isDownloadable = true;
				}
			}

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = isDownloadable && canDownload(currentFile);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					needsUpdate = true;
				}
		    }
		    if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = isDownloadable && isDownloading(currentFile);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					needsUpdate = true;
				}
		    }
		    if (deleteItem != null) {
			    boolean wasVisible = deleteItem.isVisible();
			    boolean visible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
			    if (wasVisible != visible) {
			    	deleteItem.setVisible(visible);
			    	needsUpdate = true;
			    }
		    }
	    }
	    	
	    if (needsUpdate)
		    supportInvalidateOptionsMenu();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	
        // Handle item selection
        switch (item.getItemId()) {
        
        	// Same rewind logic as context item 18: the service seeks to 0, the playlist's current
        	// item progress is reset, and the bar resets only for the shown track.
        	case R.id.rewind:
        		
				if (isPlayingPlaylist()) {
					// Rewind to beginning, but only if still playing playlist
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
    	
			case R.id.stop:
	
				if (isPlayingPlaylist()) {
					// Stop, only if still playing playlist
					final Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return true;
	
			// Preferences and share leave the switch with `break` to reach the `startActivity`
			// call at the end; all other handled items return directly.
			case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
            	break;

			// Jumps to the playlist's current track. A toast explains why when there is no
			// playlist or no current track.
			case R.id.goto_current_track: {
				
				int messageId;
				if (playlist != null) {
					// Show current playing track
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
					
			// Download without autoplay, either through the bound service or as a DOWNLOAD intent
			// with AUTOPLAY false.
			case R.id.download:
				
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					final Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
					
			case R.id.cancel_download:
				
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
					
			case R.id.delete:
				
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					final Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);
				}
				return true;
					
        	case R.id.share:
        		
				// The window title is shared only when there is no playlist. With a playlist it is
				// replaced by `trackInfo`, which stays "" when the track item is missing.
				String stationTitle = getTitle().toString();
				String trackInfo = "";
					
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						String title = trackItem.title;
						String artist = trackItem.artist;
						String album = trackItem.album;
						String trackDate = trackItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = trackDate != null && trackDate.length() > 0;
						// Builds "title (artist, album, date) uri", leaving out absent parts. For
						// example, title "Ep 1" with artist "A" and no album or date gives "Ep 1
						// (A) " followed by the URI. A date that does not parse is silently
						// dropped, even inside the parentheses.
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title +=  artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						trackInfo = title + trackItem.uri;
					}
					stationTitle = trackInfo;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The chosen text is inserted into the `listening_to` format and sent as plain
				// text with `ACTION_SEND`.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, stationTitle));
				break;
				
            default:
            	
                return super.onOptionsItemSelected(item);
        }
        
        // Start the new activity
        startActivity(intent);
        return true;
    }

	/**
	 * Looks the view up lazily, since it is used before and after views are cached.
	 */
	private void setCurrentTime(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
    }

	private void setTotalTime(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }
    
	private void stopTimer() {
		// Called when audio is paused; the time display starts blinking
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Needs `currentTimeView` to have been looked up already; while it is null, the blink timer is
	 * not stopped.
	 */
	private void startTimer() {
		// Stops the blinking and makes the time display visible again
        if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the service's overall playback state to the buttons, seek bar, timer and status,
	 * whatever track the service holds. `loadTrack` calls it last so a newly shown track reflects
	 * the player at once.
	 */
	private void updateControls() {
		if (audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimer();
				setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopTimer();
				setStatusText(CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startTimer();
				setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startTimer();
		    	if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isRemote()) {
						if (cacheService == null || !cacheService.isCached(playlistItem.uri)) {
							// Display buffering string, if not playing from cache
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * For example, while playing a file cached as DOWNLOADED, the label reads DOWNLOADED. A file
	 * with status NONE falls back to the given PLAYING or STOPPED.
	 */
	private CacheState resolveStatus(String currentFile, CacheState defaultStatus) {
		// Use the cache status unless it is NONE; otherwise use 'defaultStatus'
		CacheState cacheStatus = CacheState.NONE;
		if (cacheService != null)
			cacheStatus = cacheService.getStatus(currentFile);
		return (cacheStatus != CacheState.NONE) ? cacheStatus : defaultStatus;
	}

	/**
	 * Besides swapping the play and pause buttons, it re-targets the click listener of the
	 * controls container, so tapping it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (controlsView == null)
    		controlsView = findViewById(R.id.buttons);
    	if (controlsView != null) {
    		controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    	}
    	
    	if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }

	/**
	 * Starts playback in the preferred mode and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast11052");
		}
	}
  
	/**
	 * Pauses only when the service is on this track, via `pausePlayback`.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * True when the service holds this playlist at the shown track, even if it is stopped. Callers
	 * combine it with `isPlaying` or `isPaused` where the play state matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE. Nothing happens when the service is
	 * on another track or playlist.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.trackIndex == trackIndex) {
			// The same track is playing: pause playback
	        if (cacheService != null)
	        	cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * The seek bar progress in milliseconds becomes the SEEK_TO start offset. It is 0 when the
	 * seek bar is absent.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The service is always started first. When not yet connected it is also bound, and the
	 * connection callback refreshes the seek bar later; when already connected, the refresh
	 * happens now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!playerConnected) {
			playerBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Does nothing for an invalid index. A cached remote track plays from the cache; in STREAM
	 * mode a remote track is streamed; otherwise it is downloaded first when `canDownload` allows.
	 * A remote live stream, and a non-local, non-asset item that is not remote, match no branch,
	 * so nothing is started.
	 */
	private void startPlayback(final PlayerType type) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Hand the playlist over to the audio service
				audioService.setPlaylist(playlist);
				// The same player type value is sent in every PLAY intent and is the only one
				// `AudioServiceReceiver` accepts for this screen.
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isCached(item.uri)) {
								// Play the downloaded file
								Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
								// Stores the start position before playback, so the cache and the
								// SEEK_TO extra agree.
								cacheService.setProgress(item.uri, seekPosition);
								// The status reads STREAMING only when the service's current item
								// is this file and it is still streaming. Otherwise it reads
								// PLAYING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(playIntent);
								return;
							}
							if (type == PlayerType.STREAM) {
								// Stream the remote file
								Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(playIntent);
								return;
							}
							// If `canDownload` is false (queued, downloading, downloaded or
							// playing), the method returns without doing anything.
							if (canDownload(item.uri)) {
								// Download the file before playing it
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (StorageUtils.isStorageAvailable()) {
										// The seek position is saved before the download so
										// playback after it can start from there. A false result
										// from `downloadFile` means the download did not start,
										// which a toast reports.
										cacheService.setProgress(item.uri, getSeekPosition());
										if (!cacheService.downloadFile(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									// Reached when external storage is unavailable; nothing is
									// downloaded.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// A remote, non-live track cannot be played or downloaded without the
							// cache service, so only this toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local item: play it directly
					Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					// Local and asset items skip all cache logic. Progress is stored only if the
					// cache service happens to be bound.
					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seekPosition);
					setStatusText(CacheState.PLAYING);
					startAudioService(playIntent);
				}
			}
    	}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the three receivers in `onStart` and `onStop`.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
    	setToolbarTitle(R.string.Podcast11052_activity_title);
		
		// Setup content view
		ViewStub coverStub = (ViewStub) findViewById(R.id.music_controls);
		if (coverStub != null) {
			coverStub.setLayoutResource(R.layout.episode_controls);
			// -1 is `View.NO_ID`, so the inflated layout keeps its own root id instead of taking
			// the stub's id.
			coverStub.setInflatedId(-1);
			View photoView = coverStub.inflate();
			if (photoView == null)
				coverStub.setVisibility(View.GONE);
		}
		// Buttons are looked up after the stub is inflated, so views from the inflated layout can
		// be found. Each one gets a click listener and a context menu.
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
    	if (controlsView == null)
    		controlsView = findViewById(R.id.buttons);
    	if (controlsView != null) {
    		registerForContextMenu(controlsView);
    	}
		
		// Determine the source id used for analytics
		if (sourceId == -1) {
			// Resolved only once per instance while `sourceId` is still -1.
			sourceId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11052");
		}

		// Determine the track to be shown
        if (savedInstanceState != null) {
        	// A playlist is usually unknown this early. In that case the restored index stays in
        	// `trackIndex`, and `onStart` loads it after fetching the playlist.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		loadTrack(trackIndex);
        	}
        }
    	if (playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
    			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = Podcast11052_PlaylistManager.getCurrentPlaylist();
    			loadTrack(newTrack);
    		}
    	}
    	
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xFFFFFFFF is the value `applyColorTint` treats as "no color given", so the toolbar
		// theme's text color is used.
		applyColorTint(0xFFFFFFFF);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of 0xFFFFFFFF leaves the backgrounds unchanged; the text color is applied either
		// way.
		if (color != 0xFFFFFFFF) {
			toolbarColor = color;
			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null) {
				playControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTint(textColor);
	}

	/**
	 * Tints the play/pause icons and all time, status, track and date texts with one color. When
	 * given the 0xFFFFFFFF marker and the theme has no toolbar theme, the previous `tintColor` is
	 * kept.
	 */
	private void applyColorTint(int textColor) {
		if (textColor == 0xFFFFFFFF) {
			// No color given: use the text color of the toolbar theme, if any
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0x0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Order matters: playlist and track are resolved first, then the play mode is read, then
        // both services are bound and the receivers registered. Bindings complete asynchronously,
        // so on a first start the final `updateSeekBar` finds no service and the connection
        // callbacks refresh the screen later.
        super.onStart();
    	if (playlist == null) {
    		// Check if a playlist was provided already
    		playlist = Podcast11052_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
    		int newTrack = -1;
    		// A track kept from saved state or an earlier start wins over the intent's
    		// TRACK_INDEX.
    		if (trackIndex != -1) {
    			newTrack = trackIndex;
    		} else {
	    		Intent intent = getIntent();
	    		if (intent != null) {
	    			newTrack = intent.getIntExtra("TRACK_INDEX", -1);
	    		}
    		}
    		if (newTrack != -1)
    			loadTrack(newTrack);
    	}
    	
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
    	// Audio player service is bound to be able to receive messages
    	if (!playerConnected && !playerBindRequested) {
	    	playerBindRequested = true;
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	// Audio cache service is started to be able to save the item cache to file
    	if (!cacheConnected && !cacheBindRequested) {
	    	cacheBindRequested = true;
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running to save its data
			// after this activity unbinds.
			startService(startIntent);
		    bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else if (cacheConnected && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast11052_cache.dat");
    	}
		
		// Each receiver is created and registered only when its field is null. `onStop`
		// unregisters it and nulls the field, so every start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Update seek bar
		updateSeekBar();
    }
    
    @Override
    public void onStop() {
        // The cache is saved before unbinding, because `cacheService` is set to null further down.
        super.onStop();

        // Save cache data for current playlist
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Both flags and the service reference are reset, so the next `onStart` binds again.
		if (playerConnected) {
	    	unbindService(audioConnection);
	    	playerConnected = false;
	    	playerBindRequested = false;
	    	audioService = null;
		}
		
		if (cacheConnected) {
	    	unbindService(cacheConnection);
	    	cacheConnected = false;
	    	cacheBindRequested = false;
	    	cacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Clears cached views so later lookups fetch them fresh.
		statusView = null;
		seekBar = null;
    }
    
    /**
     * Adopts the bound audio service and reconciles playlists: the service's copy replaces the
     * local one when they match. Otherwise this playlist is handed over only if the service is
     * idle.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Without a service object the connection is not marked as connected.
            if (audioService == null) {
            	return;
            }
            
    		playerConnected = true;
            
    		// Initial control status update
    		updateSeekBar();
            
           	if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already knows this playlist;  update the local copy
		            	playlist = servicePlaylist;
	            	} else {
	            		// Hand over this playlist unless the service is preparing, playing or paused
	            		if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
	            			servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
	            			servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
			    			audioService.setPlaylist(playlist);
			    			audioService.playerType = 2;
		            	}
	            	}
            	} else {
            		// Initialize audio service if idle
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}
        		// Forces `onPrepareOptionsMenu` to recompute the goto and download items now that
        		// the service is known.
        		supportInvalidateOptionsMenu();
        		
				// Check if the current track is paused
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						// Current track is paused: blink the time display
						stopTimer();
				}
            } else {
				// No playlist yet; check if the player is currently using a playlist of this activity
				Playlist servicePlaylist = audioService.getPlaylist();
		    	// With no playlist yet, the service's playlist is adopted if it is non-empty and
		    	// uses player type 2. Its class name must also equal this activity's class name,
		    	// or contain the playlist's class name fragment; then its current track is shown.
		    	if (servicePlaylist != null && servicePlaylist.size() > 0 && 
						audioService.getPlayerType() == 2) {
		    		String activityClass = Podcast11052_Episode.this.getClass().getName();
		    		if (activityClass.equals(servicePlaylist.className) || activityClass.contains(servicePlaylist.classNameFragment)) {
			    		// The playlist belongs to this activity; store it and show its current track
		    			playlist = servicePlaylist;
		    			loadTrack(playlist.getCurrentIndex());
		    		}
		    	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
    		playerConnected = false;
            audioService = null;
        }
    };

    /**
     * Selects the shared cache file, merges this podcast's cache, then shows the shown track's
     * status and menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheConnected = true;
            if (cacheService == null)
            	return;
            
	    	// Select the default cache
			cacheService.selectFile("audio_cache.dat");
			// Load and merge the playlist cache
			cacheService.loadAndMerge("Podcast11052_cache.dat");
			if (playlist != null) {
		    	AudioItem item = playlist.getItem(trackIndex);
		    	if (item != null) {
		    		updateStatus(item.uri);
		    		// The saved position is restored only when the service is not on this track;
		    		// otherwise the live position from `updateSeekBar` is kept.
		    		if (audioService == null || 
		    				!(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
		    			restoreProgress(item.uri);
		    	}
				updateMenuItems();
			}

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
    		cacheConnected = false;
            cacheService = null;
        }
    };
    
	/**
	 * Central refresh for a track: it sets title, "x of y", date, description and artist views,
	 * then status, progress, duration, saved position, menu and controls. An index with no item
	 * changes nothing, not even `trackIndex`.
	 */
	private void loadTrack(int newTrack) {
    	if (playlist != null) {
			AudioItem item;
			if ((item = playlist.getItem(newTrack)) != null) {
				trackIndex = newTrack;
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date currentDate = new java.util.Date();
					if (pubDate != null) {
						// A parsed date becomes an abbreviated relative span measured from now,
						// with minute resolution. A date that does not parse is shown as its raw
						// string.
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && this.playlist != null) {
					// The index is shown 1-based; for example `trackIndex` 0 in a 10-item playlist
					// passes 1 and 10 to `x_of_y`.
					String index = getString(R.string.x_of_y, trackIndex + 1, this.playlist.size());
					if (textView != null) {
						textView.setText(index);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the `no_description` text; an empty one is shown as
					// it is.
					if (description == null) {
						textView.setText(getString(R.string.no_description));
					} else {
						textView.setText(description);
					}
				}
				
				String artist = "";
				TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
				View artist_line = (View) findViewById(R.id.artist_line);
				TextView artist_text = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(artist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null)
						artist_heading.setVisibility(View.GONE);
					if (artist_line != null)
						artist_line.setVisibility(View.GONE);
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}
				
				updateStatus(item.uri);
				// The progress bar stays visible only while this track is downloading.
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();
	        	// Item duration is in seconds and the seek bar is in milliseconds; for example 300
	        	// s gives a max of 300000. Zero or negative durations leave both views unchanged.
	        	if (item.duration > 0) {
	        		// Duration is specified
	        		setTotalTime(TimeFormatter.formatSeconds(item.duration));
	            	if (getSeekBar() != null)
	            		seekBar.setMax(item.duration * 1000);
	        	}

				// Runs after the max is set, because `SeekBar` clamps progress to its max and a
				// smaller earlier max would cut the restored position.
				restoreProgress(item.uri);

		    	updateGotoItem();
	        	updateMenuItems();
	        	
		    	// Runs last so the player's state overrides the cache-based status and progress
		    	// set above.
		    	updateControls();
		    	
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast ("+ AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);

			}
    	}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar and time text as they were.
	 */
	private void restoreProgress(String file) {
		if (cacheService != null) {
			// Show the saved position of the file
			int savedPosition = cacheService.getProgress(file);
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatMillis(savedPosition));
			}
		}
	}

	/**
	 * Toggles the goto item and invalidates the menu only when its visibility changes. It is shown
	 * while the service plays this playlist on a track other than the shown one.
	 */
	private void updateGotoItem() {
		// Prepare the goto current track action item
		if (gotoTrackItem != null) {
			boolean showGoto = gotoTrackItem.isVisible();
			boolean newShow = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (showGoto != newShow) {
				gotoTrackItem.setVisible(newShow);
				// Update the action bar contents
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares with the playlist's current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex; 
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text remains.
	 */
	private void updateStatus(String filename) {
		if (cacheService != null)
			setStatusText(cacheService.getStatus(filename));
	}
	
}
