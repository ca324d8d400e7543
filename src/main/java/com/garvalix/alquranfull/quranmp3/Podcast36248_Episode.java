/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching by working
 * with two bound services, an audio player service and an audio cache service. onStart picks the
 * playlist and track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds and unregisters, so the service fields stay null until the next
 * connection arrives. The connections, receivers, menus and click listeners all feed into
 * showTrack, showCacheStatus, updateSeekBar and updateMenuItems, which read the shared fields
 * playlist, trackIndex, audioService and cacheService. Most broadcasts are acted on only when
 * their file or item matches the episode on screen.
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

public class Podcast36248_Episode extends AndromoActivity
{
	/**
	 * Static switch that gates the download entries in both the context menu and
	 * onPrepareOptionsMenu; while it is true those entries depend only on the cache state.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it only to
	 * build the analytics category.
	 */
	int podcastId = -1;

	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown; showTrack sets it
	 * only after the item lookup succeeds, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * May be swapped for the audio service's own Playlist instance when both describe the same
	 * list, so getCurrentIndex then follows the service's progress.
	 */
	private Playlist playlist;

	/**
	 * Bound flags are set by the connection callbacks; the matching Requested flags are set when
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean serviceBound;
	private boolean audioBindRequested;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * updater checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareItem = true;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private int toolbarColor;
	/**
	 * Default tint for the control icons and texts; applyToolbarColor replaces it with the given
	 * colour or the toolbar theme's text colour.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Decides what the play button does with an uncached remote episode; onStart reloads it from
	 * PodcastPreferences each time.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private ImageButton playButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	private ImageButton pauseButton;
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private View controlsView;

	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Toggled after every blinker tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Bound to the thread that creates the activity, so the delayed status restore after a delete
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Reconciles this screen's playlist with the one the audio service already holds when the
	 * binding completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder only holds a reference to the service; if it yields null the connection
			// is ignored and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null)
				return;

			serviceBound = true;
			updateSeekBar();

			// With a playlist already loaded there are three cases: an idle service gets this
			// playlist, a matching one is adopted, and a different one is replaced only when it is
			// idle.
			if (playlist != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing is queued, so this playlist
				// is handed over along with the player type that the receivers filter on.
				if ((otherPlaylist == null) || (otherPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(otherPlaylist))
				{
					// Adopting the service's instance keeps current index and playback state
					// shared between this screen and the service.
					playlist = otherPlaylist;
				}
				else if ((otherPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (otherPlaylist.playbackState != AudioService.PlaybackState.Playing) && (otherPlaylist.playbackState != AudioService.PlaybackState.Paused))
				{
					// Reached only when the other playlist is not preparing, playing or paused, so
					// playback already in progress on a different playlist is left running.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto-current-track item depends on the service playlist, so the options menu
				// is rebuilt now that it is known.
				supportInvalidateOptionsMenu();
				boolean isCurrentTrack = (audioService != null) && (playlist.getCurrentIndex() == trackIndex);
				// If the service is paused on this very track the time text must stop blinking,
				// matching what the Paused broadcast would do.
				boolean isPaused = isCurrentTrack && (audioService.playbackState == AudioService.PlaybackState.Paused);
				if (isPaused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
						stopBlinking();
				}
			}
			else
			{
				// No playlist of our own yet: take the service's one only if it is non-empty, uses
				// the same player type this screen sets, and was created for this class.
				Playlist otherPlaylist = audioService.getPlaylist();
				if ((otherPlaylist != null) && (otherPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String hostClassName = Podcast36248_Episode.this.getClass().getName();
					// Matches on the exact class name or on the stored fragment, so the playlist
					// is adopted only by the kind of screen that queued it, and the service's
					// current track is then shown.
					if (hostClassName.equals(otherPlaylist.className) || hostClassName.contains(otherPlaylist.classNameFragment))
					{
						playlist = otherPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes every helper fall back to its no-service path until a
			// new connection arrives.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Local broadcast receiver for playback events from the audio service; it updates buttons,
	 * seek bar, blinking and status for this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				AudioService.PlaybackState state;

				// A state change counts for this screen only if it comes from the same player
				// type, the service item matches the playlist's current item, and that item is the
				// track on screen; otherwise the screen shows a reset, idle track.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem())))
				{
					// Enum.valueOf throws if the state extra is missing or names no constant, so
					// the sender must always include a valid PlaybackState name.
					state = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
	
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
						String file = getCurrentFile();
						// A cached state such as DOWNLOADED wins over PLAYING; only when the cache
						// reports NONE, or is unbound, is PLAYING shown.
						CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.PLAYING);

						showCacheStatus(status);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						String file = getCurrentFile();
						CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.STOPPED);

						showCacheStatus(status);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// While preparing, the buffering text is shown only for remote items not
						// yet in the cache, since a cached or local file needs no network
						// buffering.
						startBlinking();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) && (currentItem.isRemote()))
							{
								boolean isCached = (cacheService != null) && (cacheService.isCached(currentItem.uri));
								
								if (!isCached)
									showStatusText(getString(R.string.buffering));
							}
						}
					}
	
					// Starting playback can change which track is current, so the goto item
					// visibility is recomputed.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// Another track or player now owns playback, so this screen shows a stopped
					// state with the play button.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

				// Position updates for this episode move the slider and also store the position in
				// the cache, so reopening the episode later restores it.
				if (isCurrentItem(file))
				{
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null)
						cacheService.setProgress(file, position);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local name shadows the field; the comparison below uses the qualified field
				// to tell whether the service moved to another track.
				int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this same playlist.
				if (trackIndex != Podcast36248_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound to the audio service; the broadcast carries no
				// item, so the ERROR label is shown for whatever episode is on screen.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Click handler for the play button and for the controls container while idle; it plays in the
	 * preferred mode and logs an analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36248");
		}
	}

	/**
	 * Click handler for the pause button and for the controls container while playing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the file downloader and shows them only
	 * when the download is this episode's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);

					// With a known total the text reads like "x of y"; both byte counts go through
					// toKilobytes so the same units fit the ProgressBar's int max and progress.
					if (totalSize > 0L)
					{
						String message = TimeFormatter.formatByteProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(message);

						int progressUnits = TimeFormatter.toKilobytes(progress);
						int totalUnits = TimeFormatter.toKilobytes(totalSize);

						if (downloadProgress == null)
							downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar disappears once progress reaches the total, for example 5120
							// of 5120 units hides it while 100 of 5120 keeps it shown.
							downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Without a total size only the bytes received so far can be shown, and
						// the bar is left as it is.
						String message = TimeFormatter.formatByteProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusText(message);
					}

					// Download progress changes which of download, cancel and delete apply, so the
					// menu items are refreshed.
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					// A message from the downloader is shown in the error format; without one the
					// generic ERROR label of the cache state is used.
					String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

					if ((message != null) && (message.length() > 0))
						showStatusText(context.getString(R.string.error_message, new Object[] { message }));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts about downloads, deletions and status changes, refreshing
	 * status text and menu items for this episode's file.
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

				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast36248_cache.dat"))))
					updateMenuItems();
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
					updateMenuItems();
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// The finished download is recorded as DOWNLOADED; when the service holds this
					// track the current playback position is saved with it.
					if ((cacheService != null) && (playlist != null))
					{
						int position = -1;

						// Position stays -1 unless the service holds this playlist on this track,
						// which picks setStatus instead of setProgressAndStatus below.
						if (isCurrentTrackPlaying())
							position = audioService.getPosition();
						if (position != -1)
							cacheService.setProgressAndStatus(url, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					// Treated exactly like a finished download, since the file is already
					// available locally.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if ((cacheService != null) && (playlist != null))
					{
						int position = -1;

						if (isCurrentTrackPlaying())
							position = audioService.getPosition();
						if (position != -1)
							cacheService.setProgressAndStatus(url, position, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					// The deleted message is shown first and replaced by the regular status after
					// a delay.
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Restore the regular status text after the "deleted" message has been shown for a while
						Runnable statusUpdater = new Runnable()
						{
							@Override
							public final void run()
							{
								// Restores the status in priority order: playing, then paused,
								// then whatever the cache reports for the file; menu items are
								// refreshed either way.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (cacheService != null)
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								else if (cacheService != null)
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						};
						// Delay in milliseconds, about 4.5 seconds, that the deleted message stays
						// visible.
						handler.postDelayed(statusUpdater, 4500L);
					}

					Toast.makeText(Podcast36248_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

					if ((message != null) && (message.length() > 0))
						showStatusText(context.getString(R.string.error_message, new Object[] { message }));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file under the FILE extra rather than FROM_URI like the
				// other cache broadcasts.
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");

				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentFile())))
				{
					String statusValue = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");

					if (statusValue != null)
					{
						// valueOf throws if the status names no CacheState constant, so only valid
						// names may be broadcast.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);

						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Connection to the cache service; once bound it loads the cache files and refreshes status,
	 * slider and menu for the episode on screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// Selects the shared cache file and merges this podcast's own file into it;
				// onStart repeats the same pair when the service is already bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast36248_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// Saved progress is restored only when the service is not on this track,
						// because then updateSeekBar shows the live position instead.
						boolean isCurrentItem = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
						if (!isCurrentItem)
							restoreSeekProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Drives the blinking current time while playback is not paused; each tick applies the current
	 * flag and then flips it, so true shows the text and the next tick hides it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = (blinkVisible == false);
			}
		}
	});

	/**
	 * Refreshes slider and current time from the service; it reposts itself every 1000 ms only
	 * while playing, so when paused it runs once and stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null)
			{
				if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
				{
					// The service may be busy with another track or playlist; then the slider is
					// left alone but the repost check below still runs.
					boolean isCurrentItem = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
					if (isCurrentItem)
					{
						int position = audioService.getPosition();

						// A zero or negative position is shown as 0:00 at the slider's start.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looks up the slider lazily, since onStop clears the cached reference.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = ((SeekBar)findViewById(R.id.seekbar));

		return seekBar;
	}

	/**
	 * Prefers the cache service's state and falls back when it reports NONE or is unbound; for
	 * example DOWNLOADED stays DOWNLOADED, while NONE with fallback PLAYING gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;

		if (cacheService != null)
			status = cacheService.getStatus(url);
		return status != CacheItem.CacheState.NONE ? status : fallback;
	}

	/**
	 * A tint of -1 means use the toolbar theme's text colour; if the theme attribute is missing
	 * the previous tint is kept. The tint is then applied to each control icon and text that
	 * exists in the layout.
	 */
	private void applyToolbarColor(int tint)
	{
		if (tint == -1)
		{
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else
		{
			toolbarTint = tint;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarTint);

		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(toolbarTint);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(toolbarTint);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(toolbarTint);

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(toolbarTint);
	}

	/**
	 * Starting the service keeps it running after this screen unbinds; binding happens only once,
	 * and when already bound the connection callback will not fire again, so the slider is
	 * refreshed directly.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Adds an entry only if its id is not yet in the menu, so no item appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);
	}

	/**
	 * STOPPED and READY show no text; every other state shows its label, looking up the status
	 * view lazily.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = ((TextView)findViewById(R.id.status_text));
		if (statusText != null)
		{
			if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Plays the track on screen: local and asset files play at once; remote non-live items play
	 * from the cache, stream when asked to, or otherwise start a download if allowed. Nothing
	 * happens without a valid track index.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			if (audioService != null)
			{
				// The service gets this playlist first so the TRACK_INDEX sent in the play intent
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null) {
				return;
			}

			if (item.isLocal() || item.isAsset())
			{
				Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
				// Playback starts at the slider's position, and the same value is saved as the
				// file's progress.
				int seekTo = getSeekProgress();
				
				playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
				if (cacheService != null)
					cacheService.setProgress(item.uri, seekTo);
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startAudioService(playIntent);
			}
			else if ((!item.isLiveStream()) && (item.isRemote()))
			{
				if (cacheService != null)
				{
					if (cacheService.isCached(item.uri))
					{
						Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

						int seekTo = getSeekProgress();
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);

						CacheItem.CacheState cacheStatus = CacheItem.CacheState.PLAYING;
						// When the service already plays this item and is streaming, the status
						// shows STREAMING rather than PLAYING.
						boolean isCurrentItem = (audioService != null) && (isCurrentItem(audioService.getCurrentItem().uri));
						if (isCurrentItem)
						{
							if (audioService.isStreaming())
								cacheStatus = CacheItem.CacheState.STREAMING;
						}
						showCacheStatus(cacheStatus);
						startAudioService(playIntent);
					}
					else if (playerType == PlayerType.STREAM)
					{
						Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

						int seekTo = getSeekProgress();
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);

						// Streaming is the default label here, changed to PLAYING only if the
						// service already plays this item from a local file.
						CacheItem.CacheState cacheStatus = CacheItem.CacheState.STREAMING;
						boolean isCurrentItem = (audioService != null) && (isCurrentItem(audioService.getCurrentItem().uri));

						if (isCurrentItem)
						{
							if (audioService.isLocalPlayback())
								cacheStatus = CacheItem.CacheState.PLAYING;
						}
						showCacheStatus(cacheStatus);
						startAudioService(playIntent);
					}
					else if (canDownload(item.uri))
					{
						String url = item.uri;

						if ((url == null) || (url.length() <= 0))
						{
							return;
						}
						if (StorageUtils.isStorageAvailable())
						{
							// The slider position is stored before the download starts, so the
							// saved progress for this file is kept.
							cacheService.setProgress(item.uri, getSeekProgress());

							// A false result means the cache service did not start the download,
							// which the user is told with a toast.
							if (!cacheService.downloadFile(url, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// A remote item can be neither played from cache nor downloaded without the
					// cache service, so the user is told it cannot be reached.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the controls container's click at the
	 * matching action, so tapping the container pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false without a cache service or for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
	 * every other state, including NONE, allows a download.
	 */
	private boolean canDownload(String url)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(url);

		return
			(status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Shows the episode at the given index and makes it current for this screen; an index with no
	 * playlist item returns early and leaves the screen unchanged.
	 */
	private void showTrack(int position)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(position);
		if (item == null)
			return;

		trackIndex = position;
		String name = item.title;
		String description = item.description;
		String pubDate = item.date;
		Date date = null;
		Date now = null;
		String relativeDate = "";

		if (pubDate != null)
		{
			if (pubDate.length() > 0)
			{
				// A parsable date is shown relative to now, such as "2 days ago"; an unparsable
				// one is shown as the raw string.
				date = DateParser.parse(pubDate);
				now = new Date();
				if (date != null)
					relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					relativeDate = pubDate;
			}
		}

		TextView nameView = (TextView)findViewById(R.id.title_text);
		if (nameView != null)
			nameView.setText(name);

		TextView trackView = (TextView)findViewById(R.id.track_text);

		if ((trackIndex != -1) && (playlist != null))
		{
			// Position is shown 1-based, so index 0 in a playlist of 12 reads "1 of 12".
			String trackText = getString(R.string.x_of_y, new Object[] { Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()) });
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackView != null)
		{
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);

		if ((relativeDate != null) && (relativeDate.length() > 0))
		{
			if (dateView != null)
			{
				dateView.setText(relativeDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateView != null)
		{
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			// Only null falls back to the no-description text; an empty description is shown as
			// empty.
			if (description == null)
				description = getString(R.string.no_description);
			descriptionView.setText(description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		if (!"".isEmpty())
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistView != null)
			{
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);

		// The download bar stays visible only while this episode's file is downloading.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// Duration is in seconds while the slider works in milliseconds, so 90 seconds sets a max
		// of 90000 to match service positions.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Puts the slider at the saved position for this file when one exists.
		restoreSeekProgress(item.uri);

		updateGotoItem();
		updateMenuItems();
		// Brings buttons, blinking and status in line with the service's current state.
		syncWithService();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", name);
	}

	/**
	 * Empty or null names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentItem(String file)
	{
		return (file != null) && (file.length() > 0) && (file.equals(getCurrentFile()));
	}

	/**
	 * Compares against the playlist's own current index, without asking whether the service holds
	 * this playlist.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds the same playlist on this track, whether playing, paused or
	 * stopped; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
	}

	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Without the cache service this reports false, so no cancel entry is offered.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(url);

		return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String url)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(url);

		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * NONE stands for both an unknown file and an unbound cache service.
	 */
	private CacheItem.CacheState getCacheState(String file)
	{
		if (cacheService != null)
			return cacheService.getStatus(file);
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the service is on this track; the cache is marked PAUSED before the PAUSE
	 * intent is sent to the service.
	 */
	private void pausePlayback()
	{
		boolean isCurrentTrack = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

		if (isCurrentTrack)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when the slider view cannot be found.
	 */
	private int getSeekProgress()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns an empty string when no item is shown, which the URL checks elsewhere treat as no
	 * match.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * The goto item is shown only while the service plays this playlist and the playlist's current
	 * track is not the one on screen; the menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean showGoto = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());

			if (visible != showGoto)
			{
				gotoCurrentTrackItem.setVisible(showGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Mirrors the download, cancel and delete rules of onPrepareOptionsMenu but invalidates the
	 * menu only when a visibility actually changes, so frequent progress broadcasts do not rebuild
	 * it each time.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		if ((cacheService != null) && (playlist != null))
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote here means a network item that is not yet cached, which is when download or
			// cancel make sense.
			boolean isRemote = (item != null) && (item.isRemote()) && (!cacheService.isCached(file));
			boolean iDownload;

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				iDownload = (isRemote) && (canDownload(file));
				if (visible != iDownload)
				{
					downloadItem.setVisible(iDownload);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				iDownload = (isRemote) && (isDownloading(file));
				if (visible != iDownload)
				{
					cancelDownloadItem.setVisible(iDownload);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete applies only to a remote item that has a cached copy.
				iDownload = (item != null) && (item.isRemote()) && (cacheService.isCached(getCurrentFile()));
				if (visible != iDownload)
				{
					deleteItem.setVisible(iDownload);
					invalidate = true;
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, all three cache actions are hidden.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void updateCacheStatus(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(file);

			showCacheStatus(status);
		}
	}

	private void showStatusText(String text)
	{
		if (statusText == null)
			statusText = ((TextView)findViewById(R.id.status_text));
		if (statusText != null)
			statusText.setText(text);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A saved progress of zero leaves the slider as it is.
	 */
	private void restoreSeekProgress(String file)
	{
		int seekTo = 0;

		if (cacheService != null)
		{
			seekTo = cacheService.getProgress(file);
			if ((seekTo > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(seekTo);
				setCurrentTime(TimeFormatter.formatMillis(seekTo));
			}
		}
	}

	/**
	 * Returns the slider and current time to the start, looking up the slider if it was cleared.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setTotalTime(String formattedTime)
	{
		if (totalTimeText == null)
			totalTimeText = ((TextView)findViewById(R.id.time_total));
		if (totalTimeText != null)
			totalTimeText.setText(formattedTime);
	}

	private void setCurrentTime(String formattedTime)
	{
		if (currentTimeText == null)
			currentTimeText = ((TextView)findViewById(R.id.time_current));
		if (currentTimeText != null)
			currentTimeText.setText(formattedTime);
	}

	/**
	 * Always fetches the slider again, since onStop drops the reference. When the service has
	 * prepared this track it shows the live duration and position and starts the updater;
	 * otherwise it shows the progress saved in the cache.
	 */
	private void updateSeekBar()
	{
		seekBar = ((SeekBar)findViewById(R.id.seekbar));

		if ((seekBar != null) && (audioService != null))
		{
			boolean isCurrentItem = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
			if ((audioService.isPrepared()) && (isCurrentItem))
			{
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();

				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);

				if ((cacheService != null) && (item != null))
				{
					int position = cacheService.getProgress(item.uri);

					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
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

			// Reacts only to user drags: the service seeks only when it holds this track, while
			// the current time and saved progress update either way, so a later play starts from
			// the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if ((fromUser) && (audioService != null))
					{
						boolean isCurrentItem = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

						if (isCurrentItem)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// The pause button shows only when the service is playing this track.
			boolean isPlaying = (audioService.isPlaying()) && (isCurrentItem);
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Applies the service's current playback state to the screen in the same way as a
	 * STATE_CHANGED broadcast, but without checking which item the service holds.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();

			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				String file = getCurrentFile();
				CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.PLAYING);

				showCacheStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				String file = getCurrentFile();
				CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.STOPPED);

				showCacheStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						boolean isCached = (cacheService != null) && (cacheService.isCached(currentItem.uri));
						
						if (!isCached)
							showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, and makes it visible so the
	 * first tick starts from a shown state.
	 */
	private void startBlinking()
	{
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast36248_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent screens for up navigation come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * A background colour of -1 leaves the controls and header backgrounds unchanged; a text
	 * colour of -1 makes applyToolbarColor use the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Item ids match the ids given to addMenuItem in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// Pause, only when the service is on this track.
			case 16:
			{
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;
			}
			// Stop, whenever the service holds this playlist.
			case 17:
			{
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}
			// Play using the preferred mode.
			case 15:
			{
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast36248");
				break;
			}
			// Play forcing stream mode, whatever the preference.
			case 14:
			{
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast36248");
				break;
			}
			// Download and play: the pending intent is handed over with the download so playback
			// can begin for this track afterwards.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code keeps this pending intent distinct from earlier
						// ones built from otherwise equal intents.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast36248.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

						if (cacheService != null)
							cacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
						else
						{
							Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast36248");
					}
				}
				break;
			}
			// Download only, with autoplay false.
			case 12:
			{
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else
				{
					Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			// Cancel needs the bound service; there is no intent fallback.
			case 13:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				break;
			}

			// Rewind: the service seeks to zero, and the saved progress of the playlist's current
			// item is cleared.
			case 18:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			// Delete the cached copy, through the service or a DELETE intent when unbound.
			case 19:
			{
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the play and pause buttons and their context menus, and
	 * prepares the track from saved state or the launch intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36248_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared by the inflated layout's root instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = ((ImageButton)findViewById(R.id.play));
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the controls container opens the audio context menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36248");
		if (savedInstanceState != null)
		{
			// The restored index is also shown by onStart once the playlist has been loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
		}
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36248_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The volume keys control playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the menu from the current cache and playback state on each open; nothing beyond the
	 * title is added until the cache service is bound and a playlist is loaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and uncached items get download, cancel and stream choices; local or cached
			// ones get plain play, pause and stop.
			boolean isRemote = (item != null) && (item.isRemote()) && (!cacheService.isCached(getCurrentFile()));

			if (isRemote)
			{
				if ((downloadEnabled) && (canDownload(getCurrentFile())))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String file = getCurrentFile();
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = true;
				if (cacheService != null)
				{
					CacheItem.CacheState status = cacheService.getStatus(file);
					if ((status == CacheItem.CacheState.STREAMING) || (status == CacheItem.CacheState.DOWNLOADING) || (status == CacheItem.CacheState.DOWNLOADED) || (status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.PAUSED))
						canStream = false;
				}

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			}

			// Rewind is offered only once the slider has moved past zero.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps references to the items that updateGotoItem and
	 * updateMenuItems toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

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
			menu.removeItem(R.id.share);
		}

		// Returns the result of the base class's three-argument onCreateOptionsMenu.
		boolean handled = super.onCreateOptionsMenu(inflater, menu, true);

		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Switches to the playlist now held by the playlist manager, if any, and shows the requested
	 * track; an index of -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist otherPlaylist = Podcast36248_PlaylistManager.getCurrentPlaylist();
			if (otherPlaylist != null)
			{
				playlist = otherPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.download:
			{
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else
				{
					Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				break;
			}
			case R.id.delete:
			{
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			}
			// Jumps to the playlist's current track, or tells the user there is none.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
						showTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			// Same rewind steps as the context menu entry.
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			// Shares text of the form "title (artist, album, date) url"; details that are missing
			// are left out, and a date that cannot be parsed is omitted.
			case R.id.share:
			{
				String shareText = "";
				String name = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String nameStr = currentItem.title;
						String pubDate = currentItem.date;
						String author = currentItem.artist;
						String album = currentItem.album;
						Date date = null;

						boolean showAuthor = (author != null) && (author.length() > 0);
						boolean showAlbum = (album != null) && (album.length() > 0);
						boolean showPubDate = (pubDate != null) && (pubDate.length() > 0);

						// Builds "title (artist, album, date)" from whichever details are present
						if ((showAuthor) || (showAlbum) || (showPubDate))
						{
							nameStr = nameStr + " (";
							if (showAuthor)
							{
								nameStr = nameStr + author;
								if (showAlbum)
									nameStr = nameStr + ", " + album;
								if (showPubDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
										nameStr = nameStr + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (showAlbum)
							{
								nameStr = nameStr + album;
								if (showPubDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
										nameStr = nameStr + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (showPubDate)
							{
								date = DateParser.parse(pubDate);
								if (date != null)
									nameStr = nameStr + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							nameStr = nameStr + ")";
						}
						nameStr = nameStr + " ";
						shareText = nameStr + currentItem.uri;
					}
					name = shareText;
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				// The built text is wrapped in the listening_to string and sent as plain text
				// through the system share chooser.
				intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { name }));
				startActivity(intent);
				break;
			}
			// Stop is sent only when the service holds this playlist.
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Goto shows only when the service holds this playlist and its current index is set and
	 * differs from the track on screen; the cache actions follow the same rules as
	 * updateMenuItems, gated by downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible((isSamePlaylist) && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}

		}

		if ((downloadEnabled) && (cacheService != null) && (playlist != null))
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null) && (item.isRemote()) && (!cacheService.isCached(file));

			if (downloadItem != null)
				downloadItem.setVisible((isRemote) && (canDownload(file)));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible((isRemote) && (isQueuedOrDownloading(file)));
			if (deleteItem != null)
				deleteItem.setVisible((item != null) && (item.isRemote()) && (cacheService.isCached(getCurrentFile())));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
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

	/**
	 * Saved so the same track is shown again after the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Order matters: the playlist and track are chosen before binding, so onServiceConnected has a
	 * playlist to reconcile; receivers and the slider come last.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast36248_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}
		// Re-read on every start so a changed preference takes effect after returning from the
		// preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if ((!serviceBound) && (!audioBindRequested))
		{
			audioBindRequested = true;

			Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);

			audioIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here; it is started when playback begins, through
			// startAudioService.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if ((!cacheBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound so that it keeps running after this
			// screen unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheBound) && (cacheService != null))
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast36248_cache.dat");
		}
		// Each receiver is registered only while its field is null, and onStop nulls it, so
		// registrations stay paired with unregistrations.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			cacheServiceReceiver = new AudioCacheServiceReceiver();

			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Shows the live or saved position straight away, even before the services connect.
		updateSeekBar();
	}

	/**
	 * Saves the cache while the service reference is still set, then unbinds both services and
	 * unregisters all receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing the requested flags lets the next onStart bind again.
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// View references are dropped so that the next lookups fetch them again.
		statusText = null;
		seekBar = null;
	}
}
