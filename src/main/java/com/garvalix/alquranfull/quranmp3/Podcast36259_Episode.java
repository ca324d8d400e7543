/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. onStart fetches the playlist, loads the chosen track, binds
 * AudioService and AudioCacheService, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so the screen only tracks
 * playback while it is started. trackIndex marks the episode on screen, and every receiver and
 * menu handler compares the broadcast or service state against it before touching the UI.
 * loadTrack fills the views, then restores the saved seek position and syncs with the service's
 * live state.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast36259_Episode extends AndromoActivity
{
	// Preference
	private static boolean offlineEnabled = true;

	/**
	 * One checker is shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Service-specific
	private boolean audioBindRequested;
	/**
	 * Null until the connection callback runs, and set back to null on disconnect and in onStop,
	 * so every use below checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * This flag and cacheBindRequested together keep onStart from binding twice: a bind is
	 * requested only when neither is set, and onStop clears both after unbinding.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	// UI-specific
	private int toolbarColor;
	/**
	 * Created in onCreate, which runs before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Activity type-specific
	private Playlist playlist;
	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, so updateGotoItem and updateMenuItems skip them before then.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily on first use by the download receiver or hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Cached view: getSeekBar fills it on demand, setupSeekBar always looks it up again, and
	 * onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean audioServiceConnected;
	/**
	 * Stays -1 until onCreate resolves it from the activity index; loadTrack uses it to build the
	 * analytics category name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none has been loaded; it is saved
	 * under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Starts as STREAM but onStart replaces it with the default play mode from PodcastPreferences
	 * each time the screen starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * A single instance of each listener lets updatePlayPauseButtons swap the buttons container's
	 * click action between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener(); 
	
	/** Defines callbacks for audio service binding, passed to bindService(). */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service runs in our own process, so its IBinder can be cast
			// to a ServiceBinder object holding the service.
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder yields no service, the method returns before marking the connection,
			// so audioServiceConnected stays false.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null)
				return;

			audioServiceConnected = true;

			// The seek bar and play/pause buttons are synced before the playlist is reconciled, so
			// they reflect the service as soon as it is bound.
			setupSeekBar();

			// When this screen already holds a playlist, it is reconciled with the one the service
			// holds; otherwise the service's playlist may be adopted below.
			if (playlist != null)
			{
				// Has our playlist changed?
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// For the same playlist, the service's instance is taken so the current index
					// and playback state come from the service.
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
					}
					else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && 
						currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
						currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						// A different playlist replaces the service's only when that one is not
						// preparing, playing or paused, so active playback of another playlist is
						// left running.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// The service has no playlist or an empty one, so this screen's playlist is
					// installed with the same player type used everywhere else here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so the "go to current track" item reflects the
				// reconciled playlist.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on this very track, blinking stops so the elapsed
				// time stays steadily visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
				
				return;
			}
			
			// With no local playlist, the service's playlist is adopted only if it is non-empty,
			// was started with this activity's player type, and names this class exactly or by
			// fragment.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
			{
				String thisActivity = getClass().getName();
				if (thisActivity.equals(currentPlaylist.className) || 
					thisActivity.contains(currentPlaylist.classNameFragment))
				{
					playlist = currentPlaylist;
					// Shows whichever track the service currently has selected.
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Cleared here so no method calls the service after the system drops the connection.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/** Defines callbacks for cache service binding, passed to bindService() */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// Marked connected even when the service reference is null; the next step checks for
			// that.
			cacheServiceConnected = true;
			
			if (audioCacheService != null)
			{
				// These two calls run in this order here and again in onStart when the service is
				// already bound. The LOADED branch of AudioCacheServiceReceiver refreshes the menu
				// for either file name.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast36259_cache.dat");
				
				// Check status of current track, so we can update UI if necessary
				if (playlist != null)
				{
					// trackIndex can still be -1 here, so a null item skips the status and seek
					// updates, but updateMenuItems runs in either case.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						// Don't position seekbar if this is the currently-loaded item
						boolean current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex);
						if (!current)
							restoreSeekProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles playback broadcasts from AudioService. It is registered in onStart and unregistered
	 * in onStop, so it only acts while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				// Are we trying to update current track or some old track?
				String newStateName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				// A missing extra reads as 0, which never matches this activity's player type, so
				// such a broadcast is treated as coming from another player.
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				
				// When the broadcast concerns another player, no playlist, or a track other than
				// the one on screen, this screen is shown as idle: seek bar at zero, play button
				// visible, time blinking.
				if (playerType != 2 // not this activity
					|| (playlist == null)
					|| (item == null)
					|| (playlist.getCurrentIndex() != trackIndex)
					|| (!item.isSameAs(playlist.getCurrentItem()))
				)
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else
				{
					// OK, we are trying to update the state of the current track
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startBlinking();
						// resolveCacheState prefers the cache's status for the file. For example,
						// a downloaded file shows DOWNLOADED, while a file the cache has never
						// seen (NONE) falls back to PLAYING.
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (newState == AudioService.PlaybackState.Paused)
					{
						// Paused is the one state that stops blinking, so the elapsed time holds
						// still on screen; every other state keeps the label blinking.
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					}
					else if (newState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (newState == AudioService.PlaybackState.Preparing)
					{
						// While preparing, the buffering text is shown only for a downloadable
						// item that is not in the cache, since a cached file plays from local
						// storage.
						startBlinking();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable())
							{
								// Check if we are playing a cached (downloaded) file
								boolean isCached = (audioCacheService != null && audioCacheService.isCached(currentItem.uri));
								if (!isCached)
									setStatusText(getString(R.string.buffering));
							}
						}
					}
					
					if (newState == AudioService.PlaybackState.Playing)
					{
						// The "go to current track" item can change visibility once playback
						// starts.
						updateGotoItem();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// Only positions for the episode on screen move the seek bar; broadcasts for other
				// files are ignored.
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// getSeekBar has just filled the seekBar field, so the field is safe to
						// use directly here.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					if (audioCacheService != null)
					{
						// Save progress to Play/Download/Cached status item
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown here
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track only while it plays this screen's playlist.
				// A missing extra gives -1, and loadTrack ignores any index that has no item.
				int updatedIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				if (updatedIndex != trackIndex && isPlaylistActive())
				{
					loadTrack(updatedIndex);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error status is shown only while bound, so an ERROR broadcast that
					// arrives before the connection leaves the status untouched.
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Plays with the mode read from preferences in onStart and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playEpisode(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36259");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// pausePlayback does nothing unless the service has this very track loaded.
			pausePlayback();
		}
	}
	
	/**
	 * Shows download progress and download failures reported by the file downloader, but only for
	 * the episode currently on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				// getCurrentFileUri returns an empty string when no item is loaded, and the length
				// check keeps an empty FROM_URI from matching it.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					long downloadedBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
					// A known total size drives the progress bar and the "x of y" text; an unknown
					// size (0) shows only the downloaded amount.
					if (totalBytes > 0)
					{
						// Receiving progress for the file we want to download
						String status = TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						
						// ProgressBar takes int values, so byte counts are scaled to kilobytes
						// first, which keeps max and progress within int range for large files.
						int intDownloaded = TimeFormatter.toKilobytes(downloadedBytes);
						int intTotal = TimeFormatter.toKilobytes(totalBytes);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intDownloaded);
							
							// The bar hides itself once the downloaded amount reaches the total.
							if (intDownloaded < intTotal)
								downloadProgress.setVisibility(View.VISIBLE);
							else
								downloadProgress.setVisibility(View.GONE);
						}
					}
					else
					{
						String status = TimeFormatter.formatByteProgress(context, downloadedBytes,
							context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}
					// Download progress can change which download, cancel and delete options
					// apply.
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheItem.CacheState.ERROR);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Reacts to cache service broadcasts for the episode on screen: download completion, deletion,
	 * cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null)
				{
					// These are the same two file names that are selected and merged when the
					// cache service is set up.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast36259_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					
					// Store the DOWNLOADED status, together with the player's position if it has one
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// -1 means no live position. The status is stored together with the
						// player's position only when the service has this track loaded.
						int seekPosition = -1;
						
						// This is true whenever the service has this track loaded at this index,
						// whether it is playing or paused.
						if (isCurrentTrackPlaying())
							seekPosition = audioService.getPosition();
						
						if (seekPosition != -1)
							audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// The "deleted" text shows first, and the runnable below replaces it with the
					// regular status 4500 ms later.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Restore the regular status after showing the "deleted" message
								if (audioService != null)
								{
									// Order of precedence: a playing service shows PLAYING, a
									// paused one PAUSED, and otherwise the cache's stored status
									// is used, if the cache service is still bound.
									if (audioService.isPlaying())
										setStatusState(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusState(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else
								{
									if (audioCacheService != null)
										setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
								}
								// Deleting a cached file changes which menu options apply, so the
								// menu is refreshed with the restored status.
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast36259_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// The status shows CANCELLED and the menu is refreshed so the download options
					// come back.
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown in the error template;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheItem.CacheState.ERROR);
					
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					if (statusName != null)
					{
						// STATUS must name a CacheState constant exactly, or valueOf throws; a
						// null status name is skipped by the check above.
						CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(statusName);
						setStatusState(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Lazy lookup. Callers test the result and then use the seekBar field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	/**
	 * Returns false without a cache service. For example, QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING give false, while NONE, CANCELLED or ERROR give true and allow a new download.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		if (status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING ||
			status == CacheItem.CacheState.DOWNLOADED ||
			status == CacheItem.CacheState.PLAYING)
		{
			return false;
		}
		
		return true;
	}
	/**
	 * Returns the cache's status unless it is NONE or the service is unbound; then defaultState is
	 * used. For example, STREAMING stays STREAMING, while NONE with default STOPPED yields
	 * STOPPED.
	 */
	private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fromUri);
		
		if (status != CacheItem.CacheState.NONE)
			return status;
		
		return defaultState;
	}
	/**
	 * Used by the context menu and onPrepareOptionsMenu to offer cancelling for both queued and
	 * active downloads.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}
	/**
	 * A narrower check than isQueuedOrDownloading: a QUEUED item gives false here, and
	 * updateMenuItems uses this check for the cancel item.
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}
	/**
	 * Returns milliseconds, because the seek bar's range is set in milliseconds; it returns 0 when
	 * the seek bar view is absent.
	 */
	private int getSeekPosition()
	{
		int seek = 0;
		if (getSeekBar() != null)
			seek = seekBar.getProgress();
		
		return seek;
	}
	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String fromUri)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(fromUri);
		
		return state;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate comes first, since the views looked up below are expected to exist once
		// it returns.
		super.onCreate(savedInstanceState);

		// UI-specific
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast36259_activity_title);
		
		// The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
		// from its own layout file.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			// Registering the play, pause and buttons views for a context menu lets a long press
			// open the episode actions handled in onContextItemSelected.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// The index is resolved once per instance, for use in analytics labels.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36259");
		
		if (savedInstanceState != null)
		{
			// Only trackIndex is restored here; onStart loads that track once it has fetched the
			// playlist.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36259_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		// A banner ad is requested into the content ad layout; onDelayedAdLoad requests it again
		// later.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Passing Color.WHITE makes applyTint take the text colour from the toolbar theme.
		applyTint(Color.WHITE);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The loaded playlist is fetched from the playlist manager each start if none is held yet.
		if (playlist == null)
			playlist = Podcast36259_PlaylistManager.getLoadedPlaylist();
		
		if (playlist != null)
		{
			// A restored or already-loaded index takes priority; otherwise the TRACK_INDEX extra
			// from the launching intent selects the track.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// Reread on every start, so a change made in PodcastPreferences applies once the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceConnected && !audioBindRequested)
		{
			// Set before bindService so a second onStart cannot bind again before the connection
			// callback arrives.
			audioBindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service without a start command;
			// startAndBindAudioService starts it explicitly when playback begins.
			Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			// First start the service so it will stay running even if our activity is disconnected.
			Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			
			// Then bind to it.
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			// Already bound, so the cache files are reloaded directly instead of waiting for a new
			// connection callback.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast36259_cache.dat");
		}
		
		// onStop nulls each receiver, so each start builds and registers a fresh one.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			// These five actions are the ones AudioServiceReceiver handles.
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Only local broadcasts please
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			// The filter lists DOWNLOADED, but FileDownloaderReceiver acts only on PROGRESS,
			// CANCELLED and ERROR.
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				// Only local broadcasts please
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null)
		{
			// LOADED and DOWNLOADING, which AudioCacheServiceReceiver also checks for, are not
			// among these actions.
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				// Only local broadcasts please
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Make sure that the right labels and buttons are displayed
		setupSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Save activity state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same "Track" key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// The save request runs before unbinding, while audioCacheService still refers to the
		// bound service; it is null if the cache service never connected.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceConnected)
		{
			// Clearing the request flag along with the connection lets the next onStart bind
			// again.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheServiceConnected)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			// Each receiver is unregistered and nulled so onStart registers it again; no
			// broadcasts reach this screen while it is stopped.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Reset cached views
		statusText = null;
		// setupSeekBar and getSeekBar look the seek bar up again on the next start.
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast36259_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The style name passed to the shared parent checker.
		String styleName = "material";
		return parentChecker.isReachable(this, styleName);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int tint)
	{
		// A white primary colour leaves the controls and header with their layout background; the
		// tint is applied in either case.
		if (colorPrimary != Color.WHITE)
		{
			toolbarColor = colorPrimary;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null)
			{
				buttons.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(tint);
	}
	
	/**
	 * When the theme attribute is missing (0), tintColor keeps its previous value. For example, on
	 * the first call from onCreate it stays at its initial value, and the views are tinted with
	 * that.
	 */
	private void applyTint(int color)
	{
		// Color.WHITE (-1) means: take the tint from the toolbar theme
		if (color == Color.WHITE)
		{
			int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (colorAttr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorAttr));
				tintColor = color;
			}
		}
		else
			tintColor = color;
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}
	
	/**
	 * The service is always started with the play intent. When not yet bound, it is bound too, and
	 * the connection callback runs setupSeekBar; when already bound, setupSeekBar runs directly.
	 */
	private void startAndBindAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{				
			setupSeekBar();
		}
	}
	
	/**
	 * Skips an id already present, so a menu item is never added twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * Context menus
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The header title is set even when either service or the playlist is missing; no items
		// are added in that case.
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		// Downloadable items that are not cached get the download, cancel and stream choices;
		// cached or non-downloadable items fall to the plain play, pause and stop branches below.
		if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri()))
		{
			if (offlineEnabled && canDownload(getCurrentFileUri()))
			{
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			
			String uri = getCurrentFileUri();
			if (audioCacheService != null)
			{
				CacheItem.CacheState status = audioCacheService.getStatus(uri);
				// In these states the file is already playing, streaming or stored, so the stream
				// option is left out.
				if (status == CacheItem.CacheState.STREAMING ||
						status == CacheItem.CacheState.DOWNLOADING ||
						status == CacheItem.CacheState.DOWNLOADED ||
						status == CacheItem.CacheState.PLAYING ||
						status == CacheItem.CacheState.PAUSED)
				{
					// Not eligible for streaming
					uri = null;
				}
			}
			
			if (uri != null)
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

			// isCurrentTrackPlaying is true only when audioService is non-null, so the
			// audioService calls after it are reached only when it is set.
			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}
		else if (audioService == null)
		{
			// With no audio service, isCurrentTrackPlaying is false, so the expression
			// short-circuits and Play is always added.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		}
		else
		{
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			
			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
	
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}
		
		// Uses the cached seekBar field directly; a rewind option appears only once the bar has
		// moved past zero.
		if (seekBar != null)
		{
			if (seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered whenever the file is cached, in any of the branches above.
		if (audioCacheService.isCached(getCurrentFileUri()))
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		Intent intent;
		AudioItem currentItem;
		
		// These ids match the ones added in onCreateContextMenu.
		switch (itemId)
		{
			case 12: // download
				// When the cache service is not bound, the same request goes through a start
				// intent carrying the URI and the autoplay flag.
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
	
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist == null)
					return true;
				
				currentItem = playlist.getItem(trackIndex);
				if (currentItem == null)
					return true;
				
				// After download completes, play the downloaded track
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = Podcast36259.buildPlayPendingIntent(this, playlist, trackIndex, 
					currentItem.title, requestCode);
	
				if (audioCacheService != null)
				{
					// The pending play intent is handed to the cache service, which is given it to
					// start playback after the download.
					audioCacheService.downloadFile(getCurrentFileUri(), false, true, playIntent);
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast36259");
				return true;
			case 13: // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
	
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case 14: // stream
				playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast36259");
				return true;
			case 15: // play
				playEpisode(playMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast36259");
				return true;
			case 18: // rewind
				if (isPlaylistActive())
				{
					// Rewind acts only while the service holds this playlist; it seeks the player
					// and clears the saved progress of the playlist's current item.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						// The on-screen bar resets only when the service's loaded track is the one
						// shown, since a seek does not touch another episode's display.
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 16: // pause
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17: // stop
				// The stop command goes through a start intent rather than a direct call on the
				// bound service.
				if (isPlaylistActive())
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}
	
	/**
	 * True when the service is bound and holds the same playlist as this screen, whichever track
	 * it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	/**
	 * Compares the playlist's current index with the shown track; it does not consult the service.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	/**
	 * True when the bound service holds this playlist and has this track index, whether the player
	 * is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex));
	}
	private boolean isCurrentFile(String file)
	{
		// Null, empty and non-matching names all give false; the length check also keeps the empty
		// string from getCurrentFileUri from matching.
		if (file == null || file.length() <= 0 || !file.equals(getCurrentFileUri()))
			return false;
		
		return true;
	}
	private String getCurrentFileUri()
	{
		// Returns an empty string when there is no playlist or no item at trackIndex, and the
		// receivers' length checks rely on that.
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				uri = item.uri;
		}
		return uri;
	}
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			setStatusState(status);
		}
	}
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * Picks one path in order: local or asset files play directly, live streams and
	 * non-downloadable items return, a cached file plays from the cache, STREAM mode streams, and
	 * any other mode downloads first.
	 */
	private void playEpisode(PlayerType mode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		// The current index is set before the playlist goes to the service, so the service starts
		// on this track.
		playlist.setCurrentIndex(trackIndex);
		
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Cache use is enabled on the service before any play intent is sent.
			audioService.setCacheEnabled(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		if (item.isLocal() || item.isAsset())
		{
			// Local files are played directly
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds is sent as SEEK_TO and also saved, so playback
			// resumes where the bar shows.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekPosition);
			// Local files show PLAYING at once, without waiting for the service's STATE_CHANGED
			// broadcast.
			setStatusState(CacheItem.CacheState.PLAYING);
			startAndBindAudioService(intent);
			return;
		}
		
		// These items return without any message.
		if (item.isLiveStream() || !item.isDownloadable())
			return;
		
		if (audioCacheService == null)
		{
			// Every remaining path needs the cache service, so without it only a toast is shown.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioCacheService.isCached(item.uri))
		{
			// Play the downloaded file
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// STREAMING is shown only when the service is already streaming this same file;
			// otherwise the cached file shows PLAYING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBindAudioService(intent);
			return;
		}
		
		if (mode == PlayerType.STREAM)
		{
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// PLAYING is shown only when the service already plays this same file locally;
			// otherwise STREAMING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBindAudioService(intent);
			return;
		}
		
		// Download first; playback is started once the file is in the cache
		if (canDownload(item.uri))
		{
			// Download-first mode: a file that canDownload rejects (for example one already
			// QUEUED) is left alone with no message.
			String uri = item.uri;
			if (uri != null && uri.length() > 0)
			{
				if (StorageUtils.isStorageAvailable())
				{
					// The current seek position is saved before the download starts, so it is
					// restored once the file can play.
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.downloadFile(uri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				// This toast is shown only when external storage is unavailable; a failed download
				// start has its own message and returns.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	private void pausePlayback()
	{
		// Are we trying to pause the current track?
		if (audioService == null || 
			playlist == null || 
			!(playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex))
		{
			// Nothing is paused unless the service has this exact playlist and track; pausing from
			// another episode's screen does nothing.
			return;
		}
		
		if (audioCacheService != null)
		{
			// The cache status is marked PAUSED before the command is sent, so the status is
			// already set when the confirmation arrives.
			audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
		}
		
		// Send intent to audio service, which will send a confirmation broadcast.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class);
		startService(intent);
	}
	/**
	 * The visibility is toggled and the menu rebuilt only when the value changes, which avoids
	 * needless menu rebuilds on every broadcast.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			// Visible when a track is loaded and the service holds this playlist but the
			// playlist's current index differs from the shown track.
			boolean shouldBeVisible =  (audioService != null && trackIndex != -1 && 
				isPlaylistActive() && !isCurrentTrack());
			
			if (wasVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * An index with no item returns early, leaving trackIndex and every view unchanged; only a
	 * valid index reaches the assignment below.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		
		// OK, we finally have index and item, let's replace main content for current track
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		
		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date parsed = DateParser.parse(item.date);
			
			Date now = new Date();
			if (parsed != null)
			{
				// Dates are shown relative to now at minute resolution with abbreviated units and
				// months; a date that cannot be parsed is shown as the raw string.
				date = DateUtils.getRelativeTimeSpanString(
					parsed.getTime(),
					now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				// Could not parse date, so just show whatever string we got from the feed
				date = item.date;
			}
		}
		
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
		
		// Show "track #/total" label
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The label is 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and
			// 12.
			String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null)
			{
				textView.setText(trackLabel);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		
		// Show relative time span string: (e.g., "4 hours ago")
		textView = (TextView) findViewById(R.id.date_text);
		if (date == null || date.length() <= 0)
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		// A null description shows the no-description string instead of an empty view.
		if (textView != null)
			textView.setText(description != null ? description : getString(R.string.no_description));
		
		TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = (View) findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist != null && artist.length() > 0)
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}
		
		// Figure out what's current status of this item
		updateCacheStatus(item.uri);
		
		// The progress bar stays visible only while this file is actively downloading.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		if (item.duration > 0)
		{
			// item.duration is in seconds while the seek bar works in milliseconds. For example,
			// 90 seconds gives a max of 90000; setupSeekBar later replaces it with the service's
			// own duration.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Restore last seek position for new selected track
		restoreSeekProgress(item.uri);
		
		updateGotoItem();
		updateMenuItems();
		syncWithService();
		
		// Analytics
		getActivityTitleForAnalytics();
		// The event category includes the podcast's activity name, resolved from podcastId, and
		// the label is the track title.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}
	private void restoreSeekProgress(String fileUri)
	{
		// Only a positive saved position moves the bar; zero or no record leaves it as it is.
		if (audioCacheService != null)
		{
			int seekProgress = audioCacheService.getProgress(fileUri);
			if (seekProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekProgress);
				setCurrentTime(TimeFormatter.formatMillis(seekProgress));
			}
		}
	}
	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}
	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusState(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}
	/**
	 * Reads the service's state directly with the same per-state handling as the STATE_CHANGED
	 * broadcast, but without checking player type or track.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		
		updatePlayPauseButtons(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlinking();
			setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlinking();
			setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable())
				{
					// Check if we are playing a cached (downloaded) file
					boolean isCached = (audioCacheService != null && audioCacheService.isCached(currentItem.uri));
					if (!isCached)
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	private void stopBlinking()
	{
		// The blinker is created with the instance, but startBlinking acts only once
		// setCurrentTime has looked up the time label.
		if (blinker != null)
			blinker.stop();
	}
	private void startBlinking()
	{
		// Without the current-time view there is nothing to blink, so the timer is not started.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each tick toggles the current-time label, so it flashes while playback is active or stopped
	 * and stays steady when paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private void resetSeekBar()
	{
		// resetSeekBar sets both the bar and the time label to zero; the total time is left
		// unchanged.
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	private void setupSeekBar()
	{
		// The view is looked up fresh on every call, because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// currentTrack means the service holds this playlist at this track index.
			boolean currentTrack = (playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
	
			// Sync seek bar
			if (audioService.isPrepared() && currentTrack)
			{
				// A prepared player on this track supplies the real duration and position in
				// milliseconds, replacing the item's nominal duration.
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int currentDuration = audioService.getDuration();
				if (currentDuration > 0)
					setTotalTime(TimeFormatter.formatMillis(currentDuration));
				else
					setTotalTime("0:00");
				
				// Starts the once-per-second progress updates only while audio is actually
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Otherwise the bar shows the progress saved in the cache for this episode, or
				// zero.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			
			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags are acted on; the progress set by the updater and the
					// receivers passes fromUser false, so it never causes a seek.
					if (fromUser && audioService != null)
					{
						boolean currentPlaying = (playlist != null && 
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.trackIndex == trackIndex);
						
						// Seeks the player only when it holds this track; otherwise the position
						// is just saved, and playEpisode later sends it as SEEK_TO.
						if (currentPlaying)
							audioService.seekTo(progress);
						
						setCurrentTime(TimeFormatter.formatMillis((int) progress));
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			// Play or pause?
			boolean is_playing = (audioService.isPlaying() && currentTrack);
			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(is_playing);
		}
	}
	
	// Updates the seekbar progress every second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// A paused player gets one last position update, and rescheduling stops until
			// setupSeekBar posts the updater again.
			if (seekBar != null && audioService != null && 
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean currentPlaying = (playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex);
				
				if (currentPlaying)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
	
				// Re-posts itself every 1000 ms while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show Play or Pause button?
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);
		
		// Tapping the buttons container pauses while playing and plays otherwise, matching the
		// visible button.
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		// Exactly one of the play and pause buttons is visible at a time.
		if (playButton != null)
			playButton.setVisibility((isPlaying != true) ? View.VISIBLE : View.GONE);
		
		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying != true) ? View.GONE : View.VISIBLE);
	}
	/**
	 * Sets only visibility changes and rebuilds the options menu only when at least one item
	 * actually changed.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		boolean newStatus = false;
		String uri;
		AudioItem item;
		
		if (audioCacheService != null && playlist != null)
		{
			uri = getCurrentFileUri();
			item = playlist.getItem(trackIndex);
			
			// Download options only apply to downloadable items that are not cached yet
			boolean couldDownload = (item != null && item.isDownloadable() &&
				!audioCacheService.isCached(uri));
			
			if (downloadItem != null)
			{				
				boolean currentStatus = downloadItem.isVisible();
				// Shown only when canDownload also allows it; for example, a QUEUED item hides the
				// download option.
				boolean newValue = (couldDownload == true && canDownload(uri));
				
				if (currentStatus != newValue)
				{
					changed = true;
					downloadItem.setVisible(newValue);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentStatus = cancelDownloadItem.isVisible();
				boolean newValue = (couldDownload == true && isDownloading(uri));
				
				if (currentStatus != newValue)
				{
					changed = true;
					cancelDownloadItem.setVisible(newValue);
				}
			}
			if (deleteItem != null)
			{
				boolean currentStatus = deleteItem.isVisible();
				// Delete applies only to a downloadable item that is already in the cache.
				boolean newValue = (item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
				
				if (currentStatus != newValue)
				{
					changed = true;
					deleteItem.setVisible(newValue);
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, every visible download-related item is
			// hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				changed = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				changed = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				changed = true;
				deleteItem.setVisible(newStatus);
			}
		}
		
		if (changed)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Handle the creation of the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references let updateMenuItems and updateGotoItem change visibility later without
		// reinflating the menu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// The share item is removed only when showShareItem is false.
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		// Stored so a later onStart reads the new TRACK_INDEX extra from getIntent.
		setIntent(intent);
		
		Playlist currentPlaylist = Podcast36259_PlaylistManager.getLoadedPlaylist();
		// A missing loaded playlist keeps the one already held.
		if (currentPlaylist != null)
			playlist = currentPlaylist;
		
		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		// An intent without TRACK_INDEX leaves the current track on screen.
		if (newTrackIndex != -1)
		{
			loadTrack(newTrackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesActivity);
				break;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				else
				{
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
		
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
		
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.share:
				String audioTitle = "";
	
				// The activity title is used when there is no playlist; with a playlist but no
				// item at trackIndex, the share text becomes empty.
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioTitle = audioItem.title;
						
						String artistText = audioItem.artist;
						String albumText = audioItem.album;
						String dateTxt = audioItem.date;
						
						boolean hasArtistText = (artistText != null && artistText.length() > 0);
						boolean hasAlbumText = (albumText != null && albumText.length() > 0);
						boolean hasDateText = (dateTxt != null && dateTxt.length() > 0);
						
						// Builds "title (artist, album, date) uri". For example, with artist A and
						// a parsed date D and no album, the text is "title (A, D) uri"; without
						// any of the three, it is "title uri".
						if (hasArtistText || hasAlbumText || hasDateText)
						{
							audioTitle += " (";
							if (hasArtistText)
							{
								audioTitle += artistText;
								if (hasAlbumText)
									audioTitle += ", " + albumText;
								
								if (hasDateText)
								{
									Date date = DateParser.parse(dateTxt);
									if (date != null)
										audioTitle += ", " + DateUtils.formatDateTime(Podcast36259_Episode.this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbumText)
							{
								audioTitle += albumText;
								
								if (hasDateText)
								{
									Date date = DateParser.parse(dateTxt);
									if (date != null)
										audioTitle += ", " + DateUtils.formatDateTime(Podcast36259_Episode.this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDateText)
							{
								Date date = DateParser.parse(dateTxt);
								if (date != null)
									audioTitle += DateUtils.formatDateTime(Podcast36259_Episode.this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							
							audioTitle += ")";
						}
						
						audioTitle += " ";
						audioTitle += audioItem.uri;
					}
					shareText = audioTitle;
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            // The built text is wrapped in the listening_to string and sent as plain text to
	            // any app that accepts ACTION_SEND.
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	            startActivity(intent);
	            break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					// A playlist with no current index (-1) gets a toast instead of a track
					// change.
					if (currentIndex == -1)
					{
						Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
						return true;
					}
					
					loadTrack(currentIndex);
				}
				else
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				
				return true;
			case R.id.rewind:
				// Same steps as the rewind entry in the context menu.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				// Sends the stop command only while the service holds this playlist.
				if (isPlaylistActive())
				{
					Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", 
						null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return true;
			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			// With no playlist or no bound service there is no current track to jump to, so the
			// item is hidden.
			if (playlist == null || audioService == null)
			{
				gotoCurrentTrackItem.setVisible(false);
			}
			else
			{
				// Only show option if loaded track belongs to current playlist
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and its current index is set
				// and differs from the shown track.
				boolean visible = (isCurrentPlaylist == true && currentIndex != -1 && currentIndex != trackIndex);
				gotoCurrentTrackItem.setVisible(visible);
			}
		}

		// Recomputed each time the menu is prepared, so these rules override whatever
		// updateMenuItems set earlier.
		if (offlineEnabled == false || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isDownloadable() &&
				!audioCacheService.isCached(uri));
			
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// The banner is requested again into the same layout that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
}
