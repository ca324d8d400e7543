/*
 * Shows one episode of a playlist and lets the user play, pause, seek, stream, download, cancel or
 * delete it. onStart binds to two services and onStop unbinds them. AudioService does playback;
 * AudioCacheService keeps downloaded files and saved positions and statuses. onStart also
 * registers three local broadcast receivers, which onStop unregisters. The shown episode is
 * trackIndex in playlist, and showTrack redraws the views and menus for it. Most checks compare
 * playlist and trackIndex with the service's playlist and trackIndex. Broadcasts that name a file
 * are ignored unless the file equals getCurrentUrl().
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

public class Podcast36257_Episode extends AndromoActivity {
	/**
	 * Handles playback broadcasts from AudioService. A state change counts only when it is for
	 * player type 2, which this activity puts in its bind and play intents, and when the service's
	 * current item is the track shown here. Any other state change puts the view back to its idle
	 * look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				
				// All five conditions must hold. The playlist's current index must equal
				// trackIndex, and the broadcast item must match the playlist's current item, so a
				// state change for another episode of the same playlist falls to the else branch.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// stateString must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws for any other string and for null.
					handlePlaybackState(AudioService.PlaybackState.valueOf(stateString));
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				} else {
					// For another track or player the view is reset: position 0:00, the play
					// button shown, and the time text blinking as when stopped.
					resetProgress();
					updateControls(false);
					startBlinking();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// update progress
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// Only position updates for the shown episode's URL move the bar. The same
				// position is also stored in the cache service, so the episode resumes from it
				// when shown again.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// Positions are milliseconds, the same unit that showTrack and
						// updateSeekBar use for the bar's maximum.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(file, seekPosition);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for the now-playing text
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// track changed
				int newTrack = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				// The view follows the service to a new track only while the service holds this
				// playlist, so a track change in an unrelated playlist does not move this page.
				if (newTrack != trackIndex && isPlaylistActive())
					showTrack(newTrack);			
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// error reported by AudioService
				if (audioService != null)
					setStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}
	
	/**
	 * Handles cache events. Each branch first checks that the event's URL equals getCurrentUrl()
	 * and then updates the status text, the download progress bar and the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// handle "audio_cache.dat" loaded event
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// The menu is refreshed when either the shared cache file or this podcast's own
				// cache file finishes loading, because cached state decides which download items
				// are visible.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36257_cache.dat")))
					updateMenuItems();
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				// The length check stops an empty extra from matching the empty string that
				// getCurrentUrl() returns when no track is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
					updateMenuItems();
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl()))
					return;
				
				// set status to "downloaded"
				hideDownloadProgress();					
				// After a finished download the download and cancel items must hide and delete
				// must appear, so the menu is recomputed before the status text changes.
				updateMenuItems();
				
				setStatusText(CacheItem.CacheState.DOWNLOADED);
				
				// Stores DOWNLOADED in the cache. If this track is the one playing, the current
				// playback position is stored with it.
				saveDownloadedStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The deleted message replaces the status at once. The runnable below puts
					// back the real state after 4500 ms.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// Keep the delete message for 4.5 seconds, then restore the status
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// Determine whether or not we should update the status field
								if (audioService != null) {
									// The live service state wins over the cached status. Playing
									// or paused is shown whenever the service reports it, and the
									// cache's status is shown only when the service is idle or
									// unbound.
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								} else {
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}
								// The menu is recomputed after the delay as well, since the file
								// is no longer cached and the download items can reappear.
								updateMenuItems();
							}
						}, 4500L);
					}
					
					Toast.makeText(Podcast36257_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				// See if this is the item we're waiting for
				if (fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl()))
					return;
				
				// See if an error message was passed along with the error
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				// A non-empty message is formatted into the error_message string; without one the
				// generic ERROR label of CacheState is used.
				if (errorMessage != null && errorMessage.length() > 0)
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatusText(CacheItem.CacheState.ERROR);
				
				updateMenuItems();
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// Unlike the other branches this event names its file in the FILE extra, not
				// FROM_URI.
				if (file == null || file.length() <= 0 || !file.equals(getCurrentUrl()))
					return;
			
				String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
			
				if (status != null) {
					// The STATUS extra must be the exact name of a CacheState constant, or valueOf
					// throws.
					CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
					
					setStatusText(cacheState);
					
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles byte-level download events for the shown episode, driving the status text and the
	 * download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl()))
					return;
				
				long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
				long progressBytesTotal = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
				// When the total size is known (above 0) the status shows "x of y" and the bar is
				// updated in kilobytes. When the total is 0, only the bytes so far are shown and
				// the bar is left as it was.
				if (progressBytesTotal > 0) {
					setStatusMessage(TimeFormatter.formatByteProgress(
						context,
						progressBytes,
						progressBytesTotal,
						context.getString(R.string.downloading_x_of_y_bytesize)
					));
					// updateDownloadProgress hides the bar once the value reaches the maximum, so
					// the last progress event of a finished download makes it disappear.
					updateDownloadProgress(TimeFormatter.toKilobytes(progressBytes), TimeFormatter.toKilobytes(progressBytesTotal));
				} else {
					setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				
				updateMenuItems();
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				// See if this is the item we're waiting for
				if (fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					// A cancelled download leaves no progress to show, so the bar is hidden along
					// with the status change.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl()))
					return;
				
				// See if an error message was passed along with the error
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatusText(CacheItem.CacheState.ERROR);
				
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}
	
	/**
	 * Attached to the pause button, and to the buttons area while playing; pausePlayback ignores
	 * taps unless the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Starts playback in the default mode read from preferences in onStart, then logs a Play
	 * analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playbackMode);
			
			// report 'playing'
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36257");
		}
	}
	
	
	/**
	 * Stays -1 until onCreate looks up this activity's index. showTrack uses it to name the
	 * activity in its Show Track event.
	 */
	int episodeId = -1;
	private int toolbarColor;
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	

	/**
	 * Whether this activity uses the main toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * -1 means no swatch color was found. In that case the controls and header keep their
	 * backgrounds, and only the tint is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int translucentColor) {
		if (toolbarColor != -1) {
			Podcast36257_Episode.this.toolbarColor = toolbarColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(Podcast36257_Episode.this.toolbarColor);
			}
			
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(Podcast36257_Episode.this.toolbarColor);
			}
		}
		// translucentColor becomes the tint for the play and pause icons and the time texts. A
		// value of -1 makes applyToolbarColor fall back to the toolbar theme's text color.
		applyToolbarColor(translucentColor);
	}

	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
	   return getString(R.string.Podcast36257_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Saved in onSaveInstanceState so a recreated activity reopens on the same track.
	 */
	private static final String BUNDLE_KEY_TRACK_INDEX = "Track";
	
	/**
	 * Context menu item ids. addMenuItem uses them to skip duplicates, and onContextItemSelected
	 * switches on them; they are separate from the options menu's resource ids.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESTART = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;
	
	/**
	 * -1 means no track is shown; getCurrentUrl() then returns an empty string.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	private Playlist playlist;
	
	/**
	 * Each tick of the timer flips the visibility of the current time text, which makes the time
	 * blink while stopped, preparing or playing. The tick does nothing until the time text has
	 * been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText == null)
				return;

			if (blinkVisible) {
				currentTimeText.setVisibility(View.VISIBLE);
			} else {
				currentTimeText.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	
	/**
	 * Reuse a single handler for all status messages.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set true only once onServiceConnected receives a non-null service; cleared in onStop and on
	 * disconnect.
	 */
	private boolean audioServiceConnected;
	/**
	 * True from the bindService call until onStop. It keeps onStart from binding a second time
	 * while the first bind is still pending.
	 */
	private boolean audioServiceBinding;
	private AudioService audioService;
	
	/**
	 * Set before starting and binding the cache service so repeated onStart calls do not start it
	 * again; onStop clears it with audioCacheBound.
	 */
	private boolean audioCacheStartRequested;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	
	/**
	 * Static, so it is shared by every instance; it gates the download, cancel and delete items in
	 * menus.
	 */
	private static boolean downloadsEnabled = true;
	
	private boolean blinkVisible;
	
	/**
	 * View references are looked up lazily. onStop clears statusText and seekBar so they are found
	 * again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Taken from the options menu in onCreateOptionsMenu and null before it. updateMenuItems and
	 * updateGotoItem toggle their visibility between menu rebuilds.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem, cancelDownloadItem;
	private MenuItem deleteItem;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * ARGB tint for the icons and time texts until applyToolbarColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * Replaced in onStart by the default play mode from preferences; STREAM plays uncached remote
	 * files without downloading them first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Most cases finish with return true. STREAM and PLAY, and DOWNLOAD_AND_PLAY once an item
	 * exists, leave the switch with break, which reaches the Play analytics event at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		int requestCode;
		
		switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_STREAM:
				startPlayback(PlayerType.STREAM);
				break;

			case CONTEXT_MENU_ITEM_PLAY:
				startPlayback(playbackMode);
				break;

			// Seeks to 0 whenever the service holds this playlist. The saved progress reset is for
			// the playlist's current item, and the bar is reset only when the service is on the
			// shown track.
			case CONTEXT_MENU_ITEM_RESTART:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			
			case CONTEXT_MENU_ITEM_PAUSE:
				if (isCurrentPlaying())
					pausePlayback();
				return true;
			
			case CONTEXT_MENU_ITEM_STOP:
				if (isPlaylistActive()) {
					// Stop goes to the service as a STOP action through startService, not as a
					// call on the bound object.
					serviceIntent = new Intent(
						"com.garvalix.alquranfull.quranmp3.audio.action.STOP", 
						null,
						getApplicationContext(), 
						AudioService.class
					);
					startService(serviceIntent);
				}
				return true;
			
			case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						
						// A fresh request code keeps this PendingIntent distinct from ones created
						// for other downloads, since PendingIntents that match in request code and
						// intent are treated as the same one.
						requestCode = RequestCodes.next();
						
						PendingIntent intent = Podcast36257.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						
						// When the cache service is bound it is called directly. Otherwise the
						// same request goes out as a DOWNLOAD action carrying the autoplay flag
						// and intent, so it still works before binding finishes.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentUrl(), false, true, intent);
						} else {
							// Request download
							serviceIntent = new Intent(
								"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", 
								null,
								getApplicationContext(), 
								AudioCacheService.class
							);
							serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentUrl());
							serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", intent);
							startService(serviceIntent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item at trackIndex; it returns
				// without logging the Play event.
				return true;
			}
				
			case CONTEXT_MENU_ITEM_DOWNLOAD:
				// A plain download has autoplay false; when the service is not bound, the DOWNLOAD
				// action is sent as a fallback.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUrl(), false);
				} else {
					// Request download
					serviceIntent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", 
						null,
						getApplicationContext(), 
						AudioCacheService.class
					);
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
				
			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service; without it the tap is consumed and nothing
				// happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
				
			case CONTEXT_MENU_ITEM_DELETE:
				// Delete uses the bound service when available, otherwise the DELETE action
				// intent.
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
				} else {
					// Request delete
					serviceIntent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", 
						null,
						getApplicationContext(), 
						AudioCacheService.class
					);
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;
			
			default:
				return super.onContextItemSelected(item);
		}
		
		// report 'playing'
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast36257");
		return true;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast36257_activity_title);
		
		// The controls layout is inflated in place of the music_controls stub. Because the
		// inflated layout keeps its own id, later findViewById(R.id.music_controls) calls in
		// onToolbarSwatchReady still find a LinearLayout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps the id declared in episode_controls
			// instead of taking a new one.
			stub.setInflatedId(View.NO_ID);
	        if (stub.inflate() == null) {
	        	stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause also get a context menu, so a long press offers the per-track options
		// built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			// Set up play button
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			// Set up pause button
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (episodeId == -1)
			episodeId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36257");

		// Restores the saved track. It is shown here only if a playlist is already held; otherwise
		// onStart loads the playlist and shows this saved index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INDEX);
			
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Get the track index from an intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// This local shadows the field; showTrack stores it into the field only when the
				// index is valid for the playlist.
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36257_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		
		// Force use of music volume controls for this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyToolbarColor use the toolbar theme's text color for the tint.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService == null)
			return;
		
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// A file counts as downloadable only when it is remote and not already in the cache.
		if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl())) {
			// file can be cached (it is available to be downloaded)
			//    now figure out if we should add a "Download & Play" or "Download"
			//    menu item
			if (downloadsEnabled) {
				// canBeDownloaded excludes the QUEUED, DOWNLOADING, DOWNLOADED and PLAYING states,
				// so a download is never offered twice.
				if (canBeDownloaded(getCurrentUrl())) {
					// Add download/autoplay item
					addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentUrl()))
				addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			
			String uri = getCurrentUrl();
			boolean canBeStreamed = true;
			
			if (audioCacheService != null) {
				CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
				// Streaming is not offered while the file is already streaming, downloading,
				// downloaded, playing or paused.
				if (
					cacheState == CacheItem.CacheState.STREAMING ||
					cacheState == CacheItem.CacheState.DOWNLOADING ||
					cacheState == CacheItem.CacheState.DOWNLOADED ||
					cacheState == CacheItem.CacheState.PLAYING ||
					cacheState == CacheItem.CacheState.PAUSED
				) {
					canBeStreamed = false;
				}
			}
			
			if (canBeStreamed)
				addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			
			if (isCurrentPlaying()) {
				if (audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentPlaying()) {
				if (audioService.isPlaying() || audioService.isPaused())
					addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// In this branch audioService is null, so isCurrentPlaying() is false and the
			// condition short-circuits before audioService is used: Play is always added.
			if (!isCurrentPlaying() || !audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
		} else {
			// play
			if (!isCurrentPlaying() || !audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
			
			if (isCurrentPlaying()) {
				if (audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentPlaying()) {
				if (audioService.isPlaying() || audioService.isPaused())
					addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		}
		
		// Restart appears only when the bar shows a position above 0. Delete then appears whenever
		// the current URL is cached, whatever the playback state.
		if (seekBar != null) {
			// If there's a seek position, offer "restart" in popup menu
			if (seekBar.getProgress() > 0)
				addMenuItem(menu, CONTEXT_MENU_ITEM_RESTART, R.string.audio_context_menu_rewind);
		}
			
		// Should we offer the ability to delete this file?
		if (audioCacheService.isCached(getCurrentUrl()))
			addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are kept so their visibility can be changed later without rebuilding the menu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				// Share is forced into the action bar with its own icon; when showShareOption is
				// false it is removed from the menu.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The delayed ad load refills the same content ad layout that onCreate filled.
		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent() calls, such as the one in onStart, see the new
			// TRACK_INDEX.
			setIntent(intent);
			
			final Playlist loadedPlaylist = Podcast36257_PlaylistManager.getLoadedPlaylist();
			// The loaded playlist is taken only when one exists, so a null result keeps the
			// current playlist.
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			
			// Only a real index changes the view. An intent without the extra yields -1 and leaves
			// the current track on screen.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			// If we got a new track index, display it
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Intent serviceIntent;
		
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
				} else {
					// Request delete
					serviceIntent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", 
						null,
						getApplicationContext(), 
						AudioCacheService.class
					);
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;
				
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUrl(), false);
				} else {
					// Request download
					serviceIntent = new Intent(
						"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", 
						null,
						getApplicationContext(), 
						AudioCacheService.class
					);
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
				
			// Jumps to the playlist's current index. If there is none, a toast says why: no
			// current track, or no playlist at all.
			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
			case R.id.rewind:
				// Same steps as the context menu's restart: a seek to 0 while the service holds
				// this playlist, then saved progress and bar reset.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case R.id.share: {
				// Without a playlist the share subject stays the window title. With one it becomes
				// shareText, which is empty when trackIndex has no item.
				String shareText = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String title = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						
						// Append "(artist, album, date)" where available
						if (hasArtist || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum)
									details = details + ", " + album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										details = details + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										details = details + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									details = details + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = details + ")";
						}
						// The text is the title with its details, a space, then the item's URI.
						shareText = title + " " + shareItem.uri;
					}
					subject = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text is the listening_to string with the subject filled in.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				break;
			}
				
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// For example, with the service on index 4 and this page on index 2, the item
				// shows; on index 4 it hides.
				gotoCurrentItem.setVisible(isActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
			// downloading is disabled
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			
			boolean canBeCachedAndIsNotYetCached = 
				item != null &&
				item.isRemote() && 
				!audioCacheService.isCached(uri)
			;
			
			if (downloadItem != null) {
				downloadItem.setVisible(canBeCachedAndIsNotYetCached && canBeDownloaded(uri));
			}
			
			if (cancelDownloadItem != null) {
				// Here cancel shows for both QUEUED and DOWNLOADING states.
				cancelDownloadItem.setVisible(canBeCachedAndIsNotYetCached && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				// Delete needs a remote item that is cached, whatever its download state.
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl()));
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Paired with the restore in onCreate under the same key.
		outState.putInt(BUNDLE_KEY_TRACK_INDEX, trackIndex);
	}
	
	@Override
	public void onStart() {
		// The order matters. The playlist is loaded and the track shown first, then the play mode
		// is read, then both services are bound and the receivers are registered, and finally the
		// seek bar is synced with whatever is already known.
		super.onStart();
		
		// Restore the saved playlist
		if (playlist == null)
			playlist = Podcast36257_PlaylistManager.getLoadedPlaylist();
		
		// If there is no saved track index, try from the intent
		if (playlist != null) {
			// A saved or earlier index wins; the intent's TRACK_INDEX is used only when no track
			// is set yet.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					// If we received the index, show the track
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		
		// Set the play mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Prepare for binding to service
		if (!audioServiceConnected && !audioServiceBinding) {
			// We're not bound to an already-running service
			
			audioServiceBinding = true;
			
			Intent bindIntent = new Intent(
				"com.garvalix.alquranfull.quranmp3.audio.action.START", 
				null,
				getApplicationContext(), 
				AudioService.class
			);
			// Player type 2 tells the service which kind of player is binding; the receivers
			// ignore state changes for other types.
			bindIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			
			// The connection callback arrives later, so audioService is still null for the rest of
			// onStart.
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStartRequested) {
			// If we're not bound, make sure the service is running
			audioCacheStartRequested = true;
			
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// startService keeps the cache service running after onStop unbinds; BIND_IMPORTANT
			// raises the bound service's priority while this activity is bound to it.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast36257_cache.dat");
		}
		
		// Each receiver is registered only when its field is null, and onStop clears the fields,
		// so registrations never pile up across restarts.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		
		// Make sure the status is showing the correct time and state
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Save the audio cache if necessary
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind from services
		if (audioServiceConnected) {
			// Unbinding happens only after a successful connection; the flags and reference are
			// then cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			
			audioCacheBound = false;
			audioCacheStartRequested = false;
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
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Dropping these references makes the next lookup use the current layout.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Shows free text, such as progress or error messages, in the status field.
	 */
	private void setStatusMessage(String text) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Shows a cache state's label. STOPPED and READY clear the field instead, so an idle episode
	 * shows no status.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText == null)
			return;
		
		if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
			statusText.setText("");
		} else {
			String statusString = cacheState.getLabel(this);
			statusText.setText(statusString);
		}
	}
	
	/**
	 * Prefers the cache's recorded state and uses the fallback only when the cache service is
	 * unbound or reports NONE. For example, a downloaded file that starts playing shows
	 * DOWNLOADED, not PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(uri);
		
		if (state != CacheItem.CacheState.NONE)
			return state;
		return fallbackState;
	}
	
	private void saveDownloadedStatus(String uri, CacheItem.CacheState fallbackState) {
		if (uri == null || audioCacheService == null || playlist == null)
			return;

		// -1 marks "no audio service on this track". In that case only the status is stored and
		// the saved position is left unchanged.
		int currentTime = -1;
		
		// Only when the service is on the shown track is there a live position to save with the
		// status.
		if (isCurrentPlaying())
			currentTime = audioService.getPosition();
			
		if (currentTime != -1)
			audioCacheService.setProgressAndStatus(uri, currentTime, fallbackState);
		else
			audioCacheService.setStatus(uri, fallbackState);
	}
	
	/**
	 * Both values share one unit. For example, value 300 with max 1000 shows the bar; value 1000
	 * with max 1000 hides it.
	 */
	private void updateDownloadProgress(int value, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(value);
			downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
		}
	}
	
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int currentTime = audioCacheService.getProgress(uri);
			// Only positive saved positions are applied; 0 leaves whatever the bar already shows.
			if (currentTime > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.formatMillis(currentTime));
				}
			}
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Returns an empty string when there is no playlist or trackIndex has no item. Callers compare
	 * against it, so an empty URL never matches a non-empty broadcast URL.
	 */
	private String getCurrentUrl() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				uri = item.uri;
		}
		return uri;
	}
	
	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()));
	}
	
	/**
	 * Used by the context menu to offer cancel while a download waits in the queue or is running.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean canBeDownloaded(String uri) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return 
			(state != CacheItem.CacheState.QUEUED) && 
			(state != CacheItem.CacheState.DOWNLOADING) && 
			(state != CacheItem.CacheState.DOWNLOADED) &&
			(state != CacheItem.CacheState.PLAYING)
		;
	}
	
	/**
	 * Only DOWNLOADING counts here, not QUEUED.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private void updateGotoItem() {
		if (gotoCurrentItem == null)
			return;
		
		boolean oldState = gotoCurrentItem.isVisible();
		boolean newState = false;
		// Goto-current shows when the service holds this playlist and the playlist's current index
		// is not the shown track.
		if (audioService != null && trackIndex != -1)
			if (isPlaylistActive() && !isCurrentTrack())
				newState = true;
		
		if (oldState != newState) {
			gotoCurrentItem.setVisible(newState);
			// The menu is invalidated only when visibility actually changed, which avoids
			// rebuilding it on every playing broadcast.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors the visibility rules of onPrepareOptionsMenu but changes only the items whose state
	 * differs. It then invalidates the menu at most once, using the int flag as a boolean.
	 */
	private void updateMenuItems() {
		if (audioCacheService == null || playlist == null) {
			// downloading is disabled
			int invalidateOptionsMenu = 0;
			
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = 1;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = 1;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = 1;
			}
			
			if (invalidateOptionsMenu == 1)
				supportInvalidateOptionsMenu();
			
			return;
		}
		
		String uri = getCurrentUrl();
		AudioItem item = playlist.getItem(trackIndex);
		
		boolean canBeCachedAndIsNotYetCached = 
			(item != null) &&
			(item.isRemote()) && 
			(!audioCacheService.isCached(uri))
		;
		
		int invalidateOptionsMenu = 0;
		boolean oldState, newState;
		
		if (downloadItem != null) {
			oldState = downloadItem.isVisible();
			newState = (canBeCachedAndIsNotYetCached && canBeDownloaded(uri));
			if (oldState != newState) {
				downloadItem.setVisible(newState);
				invalidateOptionsMenu = 1;
			}
		}
		
		if (cancelDownloadItem != null) {
			oldState = cancelDownloadItem.isVisible();
			// Here cancel tracks only the DOWNLOADING state.
			newState = (canBeCachedAndIsNotYetCached && isDownloading(uri));
			if (oldState != newState) {
				cancelDownloadItem.setVisible(newState);
				invalidateOptionsMenu = 1;
			}
		}

		if (deleteItem != null) {
			oldState = deleteItem.isVisible();
			newState = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl());
			if (oldState != newState) {
				deleteItem.setVisible(newState);
				invalidateOptionsMenu = 1;
			}
		}
		
		if (invalidateOptionsMenu == 1)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Connects to the playback service and reconciles playlists. If the service is empty it gets
	 * ours. If it already holds the same playlist, its copy is adopted so the current index and
	 * playback state are shared. A different playlist is replaced only when nothing is preparing,
	 * playing or paused.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit
			// service that is running in the same process, we can cast its
			// IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			
			// A null service leaves the connected flag false; audioServiceBinding stays true, so
			// onStart does not bind again.
			if (audioService == null)
				return;

			audioServiceConnected = true;
			
			// Make sure the status is showing the correct time and state
			updateSeekBar();
			
			// Adopt the service's playlist if it is the same one; otherwise
			//   hand our playlist to the service unless it is busy
			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given ours, and the player type
				// is set to the same 2 used in the intents.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					// update the now playing list by handing the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					boolean createServiceItems = true;
					if (playlist.isSamePlaylist(playingPlaylist)) {
						// the service already has this playlist, so use its copy
						playlist = playingPlaylist;
						createServiceItems = false;
					}
					// A playlist that is preparing, playing or paused is not taken away from the
					// service, so another episode list keeps playing.
					if (createServiceItems) {
						// only replace the service's playlist if it is not preparing, 
						//   playing or paused
						if (
							playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
							playingPlaylist.playbackState != AudioService.PlaybackState.Paused
						) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// Make sure the activity menu options are right now that we know
				// whether or not the playlist is currently playing
				supportInvalidateOptionsMenu();
				
				// Update the blinker if we're paused on this track
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// Stops the blinking when the service is paused on the shown track, so a
					// paused episode does not blink.
					if (audioService.playbackState == AudioService.PlaybackState.Paused) {
	        			AudioItem item = playlist.getCurrentItem();
	            		if (item != null && item.isSameAs(audioService.getCurrentItem()))
	            			stopBlinking();
					}
				}
			} else {
				// There is no playlist loaded
				Playlist serviceList = audioService.getPlaylist();
				// With no playlist loaded, the service's own list is adopted when it belongs to
				// player type 2 and to this screen. That holds when its className equals this
				// class or this class name contains its classNameFragment, and the service's
				// current track is then shown.
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String showClassName = getClass().getName();
						if (showClassName.equals(serviceList.className) || showClassName.contains(serviceList.classNameFragment)) {
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Connects to the cache service. It selects the shared cache file and merges this podcast's
	 * file into it, then shows the cached status of the shown track. Saved progress is restored
	 * unless the playback service is on this very track, in which case updateSeekBar takes the
	 * live position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Because we have bound to an explicit
			// service that is running in the same process, we can cast its
			// IBinder to a concrete class and directly access it.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			
			audioCacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast36257_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null) {
						// Set status text field
						updateCacheStatus(item.uri);
						
						// Restore the cached progress unless the audio service
						//    is on this track of this playlist
						boolean takeStateFromAudioService = false;
						// The live position wins only when the service holds the same playlist and
						// its trackIndex equals ours.
						if (audioService != null) {
							Playlist audioServicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(audioServicePlaylist)) {
								if (audioService.trackIndex == trackIndex) {
									takeStateFromAudioService = true;
								}
							}
						}
						if (!takeStateFromAudioService)
							restoreProgress(item.uri);
					}
					
					updateMenuItems();
				}
			}
		}
		
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Refreshes the bar and time once a second while the service plays the shown track, reposting
	 * itself through the seek bar's message queue. When the service pauses, the last post runs
	 * once more and the chain ends. A position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentlyPlaying = false;
					if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
						isCurrentlyPlaying = true;
					
					if (isCurrentlyPlaying) {
						int currentSeekPosition = audioService.getPosition();
						if (currentSeekPosition > 0) {
							seekBar.setProgress(currentSeekPosition);
							setCurrentTime(TimeFormatter.formatMillis(currentSeekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Performs updates to the seek bar progress.
	 */
	private final void updateSeekBar() {
		// Always looks the bar up again, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null)
			return;
		
		if (audioService != null) {
			boolean isCurrentTrack = false;
			if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
				isCurrentTrack = true;
			
			// When the service is prepared on the shown track, the service's duration
			// (milliseconds) sets the maximum and its position sets the progress, and the
			// once-a-second updater starts if playing.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Normally, the audioService owns the seekbar progress
				seekBar.setMax(audioService.getDuration());
				
			    // Update the progress bar
				int currentSeekPosition = audioService.getPosition();
		    	if (currentSeekPosition > 0) {
		    		seekBar.setProgress(currentSeekPosition);
		    		setCurrentTime(TimeFormatter.formatMillis(currentSeekPosition));
		    	} else {
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
		    	}
		    	
		    	// Get the total duration
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				// We're not playing this track, so grab the current track and 
				//   set the seek bar progress from the cache
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
				if (audioCacheService != null && item != null) {
					int lastPlayPosition = audioCacheService.getProgress(item.uri);
					if (lastPlayPosition > 0) {
						seekBar.setProgress(lastPlayPosition);
						setCurrentTime(TimeFormatter.formatMillis(lastPlayPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}
			
			// The listener is attached only while the service is bound, so seeking works only
			// after the connection arrives.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls also fire this callback; ignoring them keeps
					// broadcast updates from seeking the player.
					if (!fromUser)
						return;
					
					if (audioService != null) {
						boolean isCurrentlyPlaying = false;
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
							isCurrentlyPlaying = true;
						// A drag seeks the player only when it is on the shown track. The new
						// position is always stored in the cache, so a later play starts from it
						// through getSeekPosition.
						if (isCurrentlyPlaying)
							audioService.seekTo(progress);
						
						setCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			boolean isCurrentTrack2 = false;
			if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
				isCurrentTrack2 = true;
			
			// The pause button shows only while the service plays the shown track.
			updateControls(audioService.isPlaying() && (isCurrentTrack2));
		}
	}
	
	/**
	 * Adds the item only if its id is not already in the menu, so two menu paths adding the same
	 * item produce one entry.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int stringResourceId) {
		if (contextMenu.findItem(itemId) == null)
			contextMenu.add(
				0,      										// group id
				itemId, 										// item id
				0,      										// order
				stringResourceId					// title
			);
	}
	
	private void setCurrentTime(String mCurrentTime) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(mCurrentTime);
	}
	
	private void setTotalTime(String mTotalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(mTotalTime);
	}
	
	/**
	 * Pulls the state from the service instead of waiting for a broadcast, so a newly shown track
	 * reflects playback at once. It follows the same state steps as handlePlaybackState; the
	 * buttons use the service's isPlaying() whatever track is shown.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;
		
		// Update controls
		updateControls(audioService.isPlaying());

		// Update the display from the service's playback state
		AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
        	updateSeekBar();
        	startBlinking();
        	
        	String uri = getCurrentUrl();
        	setStatusText(resolveCacheStatus(uri, CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
    		setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
    		setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			
			// Show buffering text if the file should come from the cache,
			//    but it's not yet in the cache
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						// Buffering is shown only for remote files that are not cached, or when
						// the cache service is unbound.
						if (audioCacheService == null || (!audioCacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies a state broadcast for the shown track. Playing refreshes the bar and shows the
	 * cached status, or PLAYING. Paused stops blinking. Stopped zeroes the progress and shows the
	 * cached status, or a blank. Preparing may show buffering.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state) {
		String uri;
		
		updateControls(state == AudioService.PlaybackState.Playing);
		
		// Update progress, blinker and status for the new state
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			
			uri = getCurrentUrl();
			setStatusText(resolveCacheStatus(uri, CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
    		stopBlinking();
			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			uri = getCurrentUrl();
    		setStatusText(resolveCacheStatus(uri, CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			
			// Show buffering text if the file should come from the cache,
			//    but it's not yet in the cache
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService == null || (!audioCacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	private void pausePlayback() {
		// Are we currently playing this URI?
		boolean playlistIsActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		// Pauses only when the service holds this playlist and is on the shown track. PAUSED is
		// recorded in the cache before the PAUSE action is sent.
		if (playlistIsActive && audioService.trackIndex == trackIndex) {
			// Save the cache event
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			
			startService(new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	private void startBlinking() {
		// Does nothing until the time text has been found by setCurrentTime; it starts visible so
		// the first tick hides it.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	/**
	 * Zeroes the bar and the current time; the total time and the bar's maximum are kept.
	 */
	private void resetProgress() {
		// Update the progress bar
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Returns the bar's position in milliseconds, or 0 without a bar. startPlayback sends it as
	 * the SEEK_TO start point.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Switches the page to a track. An index with no item is ignored and trackIndex stays as it
	 * was. Otherwise it fills the header texts, shows the cached status, position and duration,
	 * refreshes both menus, syncs with the service and logs a Show Track event.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		this.trackIndex = trackIndex;
		
		final String title = item.title;
		final String description = item.description;
		
		String dateString = "";
		
		if (item.date != null && item.date.length() > 0) {
			Date dateValue = DateParser.parse(item.date);
			Date nowDate = new Date();
			if (dateValue != null) {
				// A parsed date is shown relative to now at minute resolution, with abbreviated
				// units and month. A date that does not parse is shown as the raw string.
				dateString = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = item.date;
			}
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null)
			titleTextView.setText(title);
		
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		
		String positionString = "";
		if (this.trackIndex != -1 && playlist != null) {
			// The position is 1-based: index 0 in a 10-item playlist gives the arguments 1 and 10.
			positionString = getString(
				R.string.x_of_y, 
				this.trackIndex + 1,
				playlist.size()
			);
			if (trackTextView != null) {
				trackTextView.setText(positionString);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null)
			trackTextView.setVisibility(View.GONE);
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if ((dateString != null) && (dateString.length() > 0)) {
			if (dateTextView != null) {
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		}
		
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null)
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
		
		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistHeadingLineView = (View)findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		
		// no artist is shown for episodes
		String artistString = "";
		
		if (artistString.length() > 0) {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			
			if (artistHeadingLineView != null)
				artistHeadingLineView.setVisibility(View.VISIBLE);
			
			if (artistTextView != null) {
				artistTextView.setText(artistString);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			
			if (artistHeadingLineView != null)
				artistHeadingLineView.setVisibility(View.GONE);
			
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}
		
		// Note: the "downloading" status is handled by the FileDownloaderReceiver
		
		updateCacheStatus(item.uri);
		// The download bar stays visible only while the new track is downloading;
		// FileDownloaderReceiver keeps it updated.
		if (isDownloading(item.uri) != true)
			hideDownloadProgress();
		
		// The item's duration is in seconds while the bar works in milliseconds, so 90 seconds
		// sets the maximum to 90000. A duration of 0 leaves the maximum and total time unchanged.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// If there is a progress stored for the current URI, display that as well
		restoreProgress(item.uri);
		
		// Update "goto current" item if it is available
		updateGotoItem();
		
		// Update "download" item if it is available
		updateMenuItems();
		
		// Runs after the cached progress is restored, so a playing service then replaces it with
		// the live position.
		syncWithService();
		
		// Report show "tracked" event
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
	}
	
	private boolean isPlaylistActive() {
		// True when the service holds this playlist, on any track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentPlaying() {
		// True only when the service holds this playlist and is on the shown track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}
	
	private boolean isCurrentTrack() {
		// Compares with the playlist's current index, not the service's trackIndex.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Display the current cache status in the status bar.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService == null)
			return;
		
		setStatusText(audioCacheService.getStatus(uri));
	}
	
	private ImageButton getPlayButton() {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		return playButton;
	}

	private ImageButton getPauseButton() {
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		return pauseButton;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private View getButtons() {
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		return buttonsView;
	}
	
	/**
	 * Swaps the play and pause buttons. The click listener on the whole buttons area follows the
	 * state, so tapping it pauses while playing and plays otherwise.
	 */
	private void updateControls(boolean isPlaying) {
		ImageButton playButton = getPlayButton();
		ImageButton pauseButton = getPauseButton();
		View buttons = getButtons();
		
		// tapping the buttons area pauses while playing and plays otherwise
		if (buttons != null) {
			if (isPlaying) {
				buttons.setOnClickListener(pauseClickListener);		
			} else {
				buttons.setOnClickListener(this.playClickListener);		
			}
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private void applyToolbarColor(int color) {
		// With -1 the tint comes from the toolbar theme's text color. If the theme attribute is
		// missing, the previous tint is kept.
		if (color == -1) {
			// no color given: use the text color of the toolbar theme, if any
			int toolbarTheme = ThemeUtils.getAttributeResourceId(Podcast36257_Episode.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast36257_Episode.this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		// SRC_IN replaces the icon's colors with the tint while keeping its shape.
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(tintColor);

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);
		
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(tintColor);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}
	
	/**
	 * Field initializers run at construction, before onCreate attaches these listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Chooses how to play the shown track. It first hands the playlist to the service with caching
	 * enabled. Local and asset items play at once. Remote items play from the cache when cached,
	 * stream when the mode is STREAM, and otherwise start a download. Live streams are not played
	 * here, and an invalid index does nothing.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;
			
			if (item.isLocal() || item.isAsset()) {
				// Items played directly
				Intent intentPlay = new Intent(
					"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", 
					null,
					getApplicationContext(), 
					AudioService.class
				);
				intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
				intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
				
				// The bar's position becomes the start point and is saved in the cache, so
				// playback resumes where the bar shows.
				int seekTo = getSeekPosition();
				intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekTo);
				
				setStatusText(CacheItem.CacheState.PLAYING);
			    // Start playing the audio
			    startAndBindService(intentPlay);
			} else if (item.isLiveStream()) {
				// local files are not played from here
			} else if (item.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCached(item.uri)) {
						// The file is available locally: perform local playback
						Intent intentPlay = new Intent(
							"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", 
							null,
							getApplicationContext(), 
							AudioService.class
						);
						intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
						
						int seekTo = getSeekPosition();
						intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						
						// The status shows STREAMING only if the service is already streaming this
						// same file; otherwise PLAYING.
						setStatusText(
							audioService != null && 
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
						);
						
						startAndBindService(intentPlay);
					} else {
						// Stream the file without caching it
						if (playerType == PlayerType.STREAM) {
							Intent intentPlay = new Intent(
								"com.garvalix.alquranfull.quranmp3.audio.action.PLAY", 
								null,
								getApplicationContext(), 
								AudioService.class
							);
							intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							
							int seekTo = getSeekPosition();
							intentPlay.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							
							// The status shows PLAYING only if the service is already playing this
							// file from local storage; otherwise STREAMING.
							setStatusText(
								audioService != null && 
								isCurrentFile(audioService.getCurrentItem().uri) && 
								audioService.isLocalPlayback() ?
									CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING
							);
							
							startAndBindService(intentPlay);
						} else {
							// In the other play mode an uncached file is downloaded rather than
							// streamed. Nothing happens if a download is already queued, running
							// or done. A toast appears when storage is missing or the download
							// cannot start.
							if (canBeDownloaded(item.uri)) {
								// Request download
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									if (StorageUtils.isStorageAvailable()) {
										// The bar's position is saved first so playback after the
										// download can start from it.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										
										if (!audioCacheService.downloadFile(uri, true)) {
											// The download could not be started
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					// No audio cache service
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * startService keeps the service running apart from this binding. The bind is made only when
	 * not yet connected; when already connected, the seek bar is refreshed at once instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		
		if (!audioServiceConnected) {
			// Prepare for binding to service
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Make sure the status is showing the correct time and state
			updateSeekBar();
		}
	}
	
}
