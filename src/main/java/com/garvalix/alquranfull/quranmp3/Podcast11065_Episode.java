/*
 * Shows one episode from the podcast's playlist, with play and pause controls, a seek bar,
 * download and delete menus, and a status line. In onStart it binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters, and drops some cached views. showTrack sets currentTrack and fills the views.
 * The receivers, the service callbacks, the menus and the click handlers share the fields
 * playlist, currentTrack, audioService and cacheService. They act only when a broadcast's file or
 * item matches the current track.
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

public class Podcast11065_Episode
extends AndromoActivity
{
	/**
	 * Receives broadcasts from the audio service and maps them onto the controls.
	 * LocalBroadcastManager delivers them on the main thread, so the handlers can touch views
	 * directly. Most branches first check the broadcast against playlist and currentTrack, so
	 * playback of some other item does not overwrite this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// The UI follows the reported state only when four things hold: the player type extra
			// is 2, a playlist is held, the playlist's current index is the track on screen, and
			// the broadcast item is the same as that current item. Otherwise the else branch below
			// resets the controls.
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				// A missing extra reads as 0, which fails the check for 2 and falls into the reset
				// branch.
				int requestedPlayerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				
				// Inside this branch stateText is parsed with Enum.valueOf. A null or unrecognised
				// state string throws instead of being skipped.
				if (requestedPlayerType == 2 &&
					playlist != null &&
					audioItem != null &&
					playlist.getCurrentIndex() == currentTrack &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// Update the UI to match the state of the service
					
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateText);
					
					// The pause button shows only for Playing. Paused, Stopped and Preparing all
					// bring back the play button.
					updateControlButtons(audioState == AudioService.PlaybackState.Playing);
					
					if (audioState == AudioService.PlaybackState.Playing)
					{
						// refreshSeekBar reads the duration and position again. While the service
						// is playing it also posts progressUpdater, so the once-a-second position
						// updates resume.
						refreshSeekBar();
						// Within this receiver Paused is the only state that stops the blink
						// timer. Playing, Stopped and Preparing all start it.
						startBlinking();
						
						// A status the cache already knows for the file, such as DOWNLOADED or
						// STREAMING, takes priority. PLAYING is shown only when the cache reports
						// NONE.
						updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
						// The service's current index now matches this playlist, so the "go to
						// current track" item may need to be shown or hidden.
						updateGotoTrackMenu();
					}
					else if (audioState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						
						updateStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (audioState == AudioService.PlaybackState.Stopped)
					{
						// Stopped puts the seek bar at 0 and the time label at "0:00" before the
						// status text is chosen.
						resetProgress();
						startBlinking();
						
						updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (audioState == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						
						// While the service prepares, "buffering" is written only for a
						// downloadable item that is not yet in the cache. In every other case the
						// status line keeps its previous text.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentTrack);
							
							if (item != null)
							{
								if (item.isDownloadable() && (cacheService == null || ! cacheService.isCached(item.uri)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else
				{
					// This is for a different item, reset the state of the UI
					
					resetProgress();
					// With a different item active, this screen shows the play button again,
					// because its own track is not the one playing.
					updateControlButtons(false);
					startBlinking();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is applied only when FILE names the current track's uri.
				// isCurrentFile rejects null and empty strings, so a broadcast without FILE is
				// ignored.
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				
				if (isCurrentFile(file))
				{
					// Update the UI to the new position
					
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					
					// getSeekBar looks the view up again if onStop cleared the field, so position
					// updates keep working after the activity restarts.
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					
					// remember the position for this file
					
					if (cacheService != null)
					{
						// The position is stored per file so that restoreProgress and
						// refreshSeekBar can place the seek bar there on a later visit.
						cacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing TRACK_INDEX reads as -1. The screen follows the service to the new
				// index only when the service holds this playlist. showTrack then changes nothing
				// unless the playlist has an item at that index.
				int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				
				if (trackIndex != currentTrack && isPlaylistPlaying())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				// The error label is written only while the audio service is bound. After onStop
				// has cleared audioService, the broadcast is ignored.
				if (audioService != null)
				{
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives download progress, cancel and error broadcasts from the file downloader. Each
	 * branch acts only when FROM_URI equals the current track's file, so downloads of other
	 * episodes leave this screen alone.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0L);
					
					// A positive total means the size is known: the status shows "x of y" and the
					// progress bar is driven. Otherwise only the byte count so far is shown and
					// the bar is not touched.
					if (totalBytes > 0L)
					{
						setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both long byte counts are converted to
						// kilobytes before they set max and progress.
						int progressK = TimeFormatter.toKilobytes(progressBytes);
						int totalK = TimeFormatter.toKilobytes(totalBytes);
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalK);
							downloadProgress.setProgress(progressK);
							// For example, 1024 of 2048 kilobytes keeps the bar visible; once
							// progressK reaches 2048 it is hidden. A partial last kilobyte can
							// hide the bar before the final bytes arrive if toKilobytes maps both
							// values to the same number.
							downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText(TimeFormatter.formatByteProgress(context, progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Download, cancel and delete visibility depend on the cache status, which may
					// have just changed. updateDownloadMenu invalidates the menu only if an item
					// actually changed.
					updateDownloadMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					
					// A non-empty message from the downloader is shown inside the error_message
					// format. Otherwise the generic ERROR label of the cache state is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}
	
	/**
	 * Receives cache-service broadcasts: the cache file was loaded, a download started or
	 * finished, a file was deleted or cancelled, an error occurred, or a status changed. Apart
	 * from LOADED, every branch acts only when the file extra matches the current track.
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
					// LOADED matters only for the two cache files this activity selects and merges
					// when the cache service connects. Loading those can change which download
					// items should appear.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11065_cache.dat"))
					{
						updateDownloadMenu();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					updateDownloadMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and a file found already cached are handled the same way.
				// The progress bar is hidden, the menus are refreshed and the status becomes
				// DOWNLOADED.
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateDownloadMenu();
					
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					
					if (cacheService != null && playlist != null)
					{
						// -1 means no live position. It stays -1 unless the service is on this
						// playlist at the shown track; isCurrentTrackPlaying also guarantees
						// audioService is non-null before getPosition.
						int position = -1;
						
						if (isCurrentTrackPlaying())
						{
							position = audioService.getPosition();
						}
						
						if (position != -1)
						{
							// Saving the playing position together with the new status keeps the
							// resume point for the file. The else branch only changes the status
							// and leaves any earlier saved progress as it was.
							cacheService.setProgressAndStatus(file, position, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					// The "deleted" text is temporary. The runnable below replaces it after 4500
					// ms.
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null)
					{
						// restore the regular status text after the "deleted" message has been shown for a while
						
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The restored text follows this priority: PLAYING if the service
								// plays, PAUSED if it is paused, otherwise whatever the cache
								// reports for the current file.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheItem.CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											updateStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
										updateStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
								
								updateDownloadMenu();
							}
						}, 4500L);
					}
					
					// The toast is shown right away, independent of the delayed status restore.
					Toast.makeText(Podcast11065_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					
					updateDownloadMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the file under FILE, not FROM_URI like the other cache
				// broadcasts. A status name that is not a CacheState constant makes valueOf throw.
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					
					if (status != null)
					{
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						updateStatusText(state);
						updateDownloadMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Starts playback in playbackMode, the default mode read from PodcastPreferences in each
	 * onStart. It is attached to the play button and, while the play button shows, to the buttons
	 * container.
	 */
	final class PlayClickListener
	implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playbackMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast11065");
		}
	}
	
	/**
	 * Pauses playback. pausePlayback does nothing unless the service is on this playlist at the
	 * shown track.
	 */
	final class PauseClickListener
	implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	
	
	/**
	 * Shared by every instance of this activity, since it is static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Static and set to true here. It gates the download items in onPrepareOptionsMenu and the
	 * download entries of the context menu.
	 */
	private static boolean downloadEnabled = true;
	
	private Playlist playlist;
	/**
	 * -1 until onCreate looks it up. showTrack passes it to AppUtils.getActivityName for the
	 * analytics event name.
	 */
	int podcastId = -1;
	
	/**
	 * Index into playlist of the track on screen, or -1 when none is shown. showTrack sets it, and
	 * it survives recreation through the "Track" key of the instance state.
	 */
	private int currentTrack = -1;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
	 * label.
	 */
	private boolean blinkVisible;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean bindingPending;
	/**
	 * bindingPending is set when bindService is called and audioServiceBound when the connection
	 * arrives. Together they stop onStart from binding twice. onStop clears both, so the next
	 * start binds again.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;
	private boolean cacheBindingPending;
	/**
	 * The same two-flag scheme as for the audio service, used for the cache service connection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	
	private boolean showShareItem = true;
	
	/**
	 * Replaced in onStart by the user's default play mode. Context-menu stream (id 14) bypasses it
	 * and always passes STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	// toolbar colors
	private int iconColor = -536870913;
	/**
	 * Stays 0 until onToolbarSwatchReady receives a color other than -1. It is then painted behind
	 * the music controls and the episode header.
	 */
	private int toolbarColor;
	
	// cached views
	private ImageButton playButton;
	/**
	 * Views are looked up on first use and kept. onStop clears statusText and seekBar, and later
	 * calls find them again through getSeekBar, refreshSeekBar, updateStatusText or setStatusText.
	 */
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	
	// menu items
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every update method
	 * checks them before use.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created with the no-argument constructor, so it posts to the thread that built the activity.
	 * Here that delays the status restore after a delete.
	 */
	private final Handler handler = new Handler();
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
		
	// Service Connection
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Makes the bound audio service and this screen agree on a playlist, then syncs the
		// controls. It runs after bindService from onStart or startPlaybackService.
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder is cast to ServiceBinder and the service read through its serviceRef. If
			// that returns null, the method stops without marking the service as bound.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			
			if (audioService == null)
			{
				return;
			}
			
			audioServiceBound = true;
			
			refreshSeekBar();
			
			// There are four cases. The service has no playlist: it takes ours. It has an
			// equivalent one: we adopt its object. It has a different one that is Preparing,
			// Playing or Paused: it is left alone. It has a different one that is stopped: ours
			// replaces it.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service has no playlist, use the current one
					
					audioService.setPlaylist(playlist);
					// 2 is the same player type value that the start intents send and that the
					// STATE_CHANGED receiver and the restore branch below check for.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// the playlists seem to be the same, let's continue using the new playlist object
					
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
					servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
					servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
				{
					// this is definitely a different and active playlist, don't interrupt it
				}
				else
				{
					// this is a different playlist, but we're stopped, so we can use it
					
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The "go to current track" visibility depends on the service playlist just
				// settled, so the options menu is prepared again.
				supportInvalidateOptionsMenu();
				
				if (audioService != null)
				{
					// If the service is paused on the same item this screen shows, the blink timer
					// is stopped so the time label holds still.
					if (playlist.getCurrentIndex() == currentTrack)
					{
						if (audioService.playbackState == AudioService.PlaybackState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();
							
							if (item != null && item.isSameAs(audioService.getCurrentItem()))
							{
								stopBlinking();
							}
						}
					}
				}
			}
			else
			{
				// No playlist yet, so restore the service's current playlist (if any)
				
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// Without a local playlist, the service's playlist is adopted only if it is
				// non-empty, uses player type 2, and names this activity class exactly or through
				// its class-name fragment. The service's current index is then shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2)
				{
					String thisClassName = Podcast11065_Episode.this.getClass().getName();
					
					if (thisClassName.equals(servicePlaylist.className) ||
						thisClassName.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		// This is called only when the service connection is lost. The binding itself stays
		// registered, and onStop still decides on unbinding through its own flags.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Connects to the audio cache service, loads the cache files this podcast uses, and brings the
	 * status, progress and download menus up to date for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The bound flag is set before the null check, so a null service still counts as bound
			// and onStop will unbind it.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			
			cacheServiceBound = true;
			
			if (cacheService != null)
			{
				// The same selectFile and loadAndMerge pair is run in onStart when the service is
				// already bound. The LOADED receiver branch reacts to these two file names.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast11065_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);
					
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						// When the service is on this playlist and track, the seek bar follows the
						// live player. Otherwise the saved progress for the file is restored.
						boolean isActive =
							audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrack;
						
						if (! isActive)
						{
							restoreProgress(item.uri);
						}
					}
					
					updateDownloadMenu();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	
	
	/**
	 * Each tick flips the current-time label between visible and invisible. startBlinking and
	 * stopBlinking control the timer, and nothing happens until the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/**
	 * Moves the seek bar to the service position, then posts itself again after 1000 ms while the
	 * service is playing. The chain ends once the service stops playing, or once onStop or
	 * unbinding clears seekBar or audioService.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// The position is shown only when this screen's track is the one the service
					// holds. Paused playback still updates once but does not repost.
					boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
					
					if (isActive)
					{
						int time = audioService.getPosition();
						
						// A position of 0 or less is shown as 0 and "0:00" rather than formatted.
						if (time > 0)
						{
							seekBar.setProgress(time);
							setCurrentTime(TimeFormatter.formatMillis(time));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				if (audioService.isPlaying())
				{
					// Posting through the seek bar view runs the next tick on the main thread.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	// Lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the toolbar title, inflates the controls stub, wires the buttons and their
		// context menus, and reads back the saved track index. The playlist is fetched and shown
		// in onStart.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11065_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControlsStub != null)
		{
			// With no inflated id, the inflated root keeps the id given in its layout.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			
			// A ViewStub can be inflated only once; after inflate it has been replaced in the
			// hierarchy by the new layout.
			View musicControlsView = musicControlsStub.inflate();
			
			if (musicControlsView == null)
			{
				// hide the view stub if nothing was loaded
				
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			// A click plays, and registering the context menu makes a long press open
			// onCreateContextMenu with the play and stream options.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Looked up once per instance, by the activity class name passed to AppUtils.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11065");
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is used by onStart, which shows it once the playlist has been
			// fetched.
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1)
			{
				showTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				// TRACK_INDEX is the extra the launching intent uses to pick the episode; -1 if
				// absent.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast11065_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyToolbarColor to use the text color of the toolbar theme.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onStart()
	{
		// Fetches the playlist and shows a track, re-reads the play mode, binds both services, and
		// registers the three receivers. onStop undoes all of this, so the pairs stay balanced
		// across restarts.
		super.onStart();
		
		if (playlist == null)
		{
			// The playlist comes from Podcast11065_PlaylistManager only when none is held yet, so
			// a playlist adopted from the service survives restarts.
			playlist = Podcast11065_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A known currentTrack, from saved state or an earlier showTrack, wins over the
			// intent's TRACK_INDEX.
			if (currentTrack != -1)
			{
				showTrack(currentTrack);
			}
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Try to re-attach to any existing service
		
		if (! audioServiceBound && ! bindingPending)
		{
			// Set before bindService because the connection arrives later. A second onStart before
			// the connection arrives will not bind again.
			bindingPending = true;
			
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START",
				null,
				getApplicationContext(),
				AudioService.class);
			
			// Player type 2 is sent with the bind intent, the same value the receivers compare
			// against.
			startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Try to re-attach to any existing download service
		
		if (! cacheServiceBound && ! cacheBindingPending)
		{
			cacheBindingPending = true;
			
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			
			// Starting the cache service as well as binding it keeps it alive after onStop
			// unbinds. BIND_IMPORTANT raises the importance of the bound service.
			startService(startIntent);
			
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// the service is already connected, but we might now have a different playlist
			
			if (cacheServiceBound && cacheService != null)
			{
				// Already bound, so the files are selected and merged again in case the playlist
				// changed while stopped.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast11065_cache.dat");
			}
		}
		
		// Configure our broadcast receivers
		
		if (audioReceiver == null)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so each start registers it exactly once.
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloaderReceiver == null)
		{
			// Downloader broadcasts: DOWNLOADED, PROGRESS, CANCELLED and ERROR.
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null)
		{
			// Cache broadcasts. LOADED and DOWNLOADING have branches in AudioCacheServiceReceiver
			// but are not added to this filter.
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE"); 
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// refreshSeekBar returns early while audioService is null, so the seek listener is
		// installed only once the audio connection arrives and calls it again.
		refreshSeekBar();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Handles a new intent delivered to this running instance. It picks up the manager's current
	 * playlist and shows the requested track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Stores the new intent so later getIntent calls, such as the one in onStart, read its
			// TRACK_INDEX.
			setIntent(intent);
			
			Playlist servicePlaylist = Podcast11065_PlaylistManager.getCurrentPlaylist();
			
			if (servicePlaylist != null)
			{
				playlist = servicePlaylist;
			}
			
			int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (showTrackIndex != -1)
			{
				showTrack(showTrackIndex);
			}
		}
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
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written under "Track" and read back in onCreate. -1 is saved when no track was shown.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Runs before the unbind below, while cacheService still refers to the service (it may be
		// null if never connected).
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Detach from services
		
		if (audioServiceBound)
		{
			// The bound and pending flags are cleared together so the next onStart binds anew.
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingPending = false;
			audioService = null;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindingPending = false;
			cacheService = null;
		}
		
		// Unregister our broadcast receivers
		
		if (audioReceiver != null)
		{
			// Unregistering and nulling the receivers lets onStart register fresh ones. No
			// broadcast reaches this activity while it is stopped.
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Release widget references
		
		statusText = null;
		// statusText and seekBar are nulled here and found again on next use. The other cached
		// views and menu items are kept.
		seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// Menus
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the episode menu and keeps its download, cancel, delete and go-to items. Their
		// visibility is then kept up by onPrepareOptionsMenu and the update helpers.
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem)
		{
			// With showShareItem set, share is pinned to the toolbar with a share icon; otherwise
			// the item is removed.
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
		
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		
		return result;
	}
	
	/**
	 * Recomputes visibility of the go-to item and the three download items from scratch each time
	 * the menu is prepared, including after every supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the visibility of menu items
		
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				// For example, the service at index 3 with track 5 on screen shows the item; with
				// track 3 on screen, or no current index, it stays hidden.
				gotoCurrentTrackItem.setVisible(isPlaylist && currentIndex != -1 && currentIndex != currentTrack);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			// Download and cancel are candidates only for a downloadable item that is not cached.
			// Delete is shown for a downloadable item that is.
			boolean showDownloadButtons = item != null && item.isDownloadable() && ! cacheService.isCached(currentFile);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(showDownloadButtons && isDownloadable(currentFile));
			}
			
			if (cancelDownloadItem != null)
			{
				// Cancel shows for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(showDownloadButtons && isQueuedOrDownloading(currentFile));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null) { downloadItem.setVisible(false); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
			if (deleteItem != null) { deleteItem.setVisible(false); }
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			// The local currentTrack here shadows the field. showTrack then sets the field to the
			// service playlist's current index.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			case R.id.rewind:
				// Rewind works only while the service holds this playlist. It seeks to 0 and
				// clears the saved progress of the playlist's current item, which may differ from
				// the shown track.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						// The seek bar and time label are zeroed only when the shown track is the
						// service's track; otherwise they belong to a different item.
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				return true;
			case R.id.stop:
				// Stopping is requested through a STOP intent to the service rather than a direct
				// call.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			case R.id.download:
				// Downloads without autoplay, with a direct call when the cache service is bound,
				// otherwise through a DOWNLOAD intent carrying FROM_URI and AUTOPLAY false.
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				
				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					
					startService(intent);
				}
				
				return true;
			// Builds the share text as title, then optional "(artist, album, date)", then the uri.
			// For example, title "Ep 1" with artist "A" and album "B" gives "Ep 1 (A, B) uri". A
			// date that DateParser cannot parse is left out.
			case R.id.share:
				
				String shareText = "";
				String activityTitle = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(currentTrack);
					
					if (trackItem != null)
					{
						String title = trackItem.title;
						String artist = trackItem.artist;
						String album = trackItem.album;
						String date = trackItem.date;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							
							if (hasArtist)
							{
								title += artist;
								
								if (hasAlbum)
								{
									title += ", " + album;
								}
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								
								if (parsedDate != null)
								{
									title += DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
							title += ")";
						}
						
						// append the URL of the file
						
						title += " ";
						title += trackItem.uri;
						
						shareText = title;
					}
					
					activityTitle = shareText;
				}
				
				// Starts an ACTION_SEND with plain text straight away, without wrapping it in a
				// chooser.
				intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				
				// The listening_to text carries the built track text when a playlist is held,
				// otherwise the activity title.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				
				startActivity(intent);
				
				return true;
			case R.id.preferences:
				
				startActivity(new Intent(this, PodcastPreferences.class));
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Fills the long-press menu on the play, pause or buttons views. Items use ids 11 to 19, which
	 * onContextItemSelected maps back to actions, and addMenuItemIfMissing keeps each id from
	 * appearing twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);
			
			// For a downloadable track not yet cached, the menu offers download, cancel, stream,
			// pause and stop. Tracks that are cached or not downloadable only get play, pause and
			// stop.
			if (item != null && item.isDownloadable() && ! cacheService.isCached(getCurrentFile()))
			{
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String file = getCurrentFile();
				boolean canStream = true;
				
				if (cacheService != null)
				{
					CacheItem.CacheState status = cacheService.getStatus(file);
					
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					if (status == CacheItem.CacheState.STREAMING ||
						status == CacheItem.CacheState.DOWNLOADING ||
						status == CacheItem.CacheState.DOWNLOADED ||
						status == CacheItem.CacheState.PLAYING ||
						status == CacheItem.CacheState.PAUSED)
					{
						canStream = false;
					}
				}
				
				if (canStream)
				{
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// Pause needs the service on this track and actually playing; stop also allows
				// paused.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind is offered once the seek bar has moved past 0, whether the position came from
			// the player or from saved progress.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			
			// cacheService is non-null here because of the enclosing check.
			if (cacheService.isCached(getCurrentFile()))
			{
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Adds an item with order 0 only if no item with that id exists, since the base class may
	 * already have filled the menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int stringId)
	{
		if (menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, 0, stringId);
		}
	}

	/**
	 * Handles the context-menu ids: 11 download and play, 12 download, 13 cancel, 14 stream, 15
	 * play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			case 14:
				// Stream always plays in STREAM mode, whatever the default play mode is.
				startPlayback(PlayerType.STREAM);
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11065");
				
				return true;
			case 15:
				// Plain play uses the play mode from the preferences.
				startPlayback(playbackMode);
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast11065");
				
				return true;
			case 16:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				
				return true;
			case 17:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			case 18:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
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
			case 12:
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				
				return true;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrack);
					
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one built from an equal Intent, which would otherwise be reused.
						int requestCode = RequestCodes.next();
						
						PendingIntent pendingIntent = Podcast11065.buildPlayPendingIntent(this, playlist,
							currentTrack, audioItem.title, requestCode);
						
						if (cacheService != null)
						{
							// This overload's third argument is true and carries the
							// PendingIntent, which the cache service can use to start playback
							// once the download finishes.
							cacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							// When the service is not bound, AUTOPLAY and the PendingIntent travel
							// as extras of the DOWNLOAD intent instead.
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
							
							startService(intent);
						}
						
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast11065");
					}
				}
				
				return true;
			case 13:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				
				return true;
			case 19:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					
					startService(intent);
				}
				
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	// Activity custom settings
		
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11065_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	// Custom UI
		
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color: the backgrounds keep their current color, but the text color
		// is still applied.
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout episodeHeading = (LinearLayout) findViewById(R.id.episode_header);
			
			if (episodeHeading != null)
			{
				episodeHeading.setBackgroundColor(toolbarColor);
			}
		}
		
		// textColor may itself be -1, in which case applyToolbarColor falls back to the toolbar
		// theme.
		applyToolbarColor(textColor);
	}
	
	// Utility Methods
	
	/**
	 * Compares the file of the current track with the given one.
	 */
	private boolean isCurrentFile(String file)
	{
		// An empty or null file never matches, so when no track is shown getCurrentFile's "" is
		// not matched by broadcasts with an empty file.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Returns the file associated with the current track, if any. Otherwise returns an empty string.
	 */
	private String getCurrentFile()
	{
		// The returned "" is also passed to the cache service as a file key when no track is
		// shown.
		String result = "";
		
		if (playlist != null)
		{
			AudioItem current = playlist.getItem(currentTrack);
			
			if (current != null)
			{
				result = current.uri;
			}
		}
		
		return result;
	}
	
	private boolean isPlaylistPlaying()
	{
		// True whenever the bound service holds an equivalent playlist, whatever its playback
		// state and whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrack()
	{
		// Compares only the playlist's own current index with the shown track; the service is not
		// consulted.
		return
			playlist != null &&
			playlist.getCurrentIndex() == currentTrack;
	}
	
	private boolean isCurrentTrackPlaying()
	{
		// Like isPlaylistPlaying, but the service's track index must also equal the shown track.
		// Paused or stopped playback still counts.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrack;
	}
	
	/**
	 * Shows the item at the given index.
	 */
	private void showTrack(int index)
	{
		// Does nothing when there is no playlist or no item at index. Otherwise it fills every
		// view, updates the status, progress and menus, syncs with the service, and logs a "Show
		// Track" event.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			
			if (item != null)
			{
				// Set before any helper runs, because getCurrentFile, restoreProgress and the menu
				// updates all read currentTrack.
				currentTrack = index;
				
				String title = item.title;
				String description = item.description;
				String date = "";
				
				// if publication date is available, parse it
				
				String pubDate = item.date;
				
				if (pubDate != null && pubDate.length() > 0)
				{
					Date parsedDate = DateParser.parse(pubDate);
					Date now = new Date();
					
					if (parsedDate != null)
					{
						// A parsed date is shown relative to now with minute resolution and
						// abbreviated units. An unparsable date string is shown as it is.
						date = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
					}
					else
					{
						date = pubDate;
					}
				}
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				
				if (titleText != null)
				{
					titleText.setText(title);
				}
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				
				if (currentTrack != -1 && playlist != null)
				{
					// The position is shown 1-based: index 0 in a 10-item playlist gives the
					// arguments 1 and 10.
					String trackDesc = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					
					if (trackText != null)
					{
						trackText.setText(trackDesc);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateText = (TextView) findViewById(R.id.date_text);
				
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				
				if (descriptionText != null)
				{
					// Only null falls back to no_description; an empty description is shown as
					// empty.
					if (description == null)
					{
						description = getString(R.string.no_description);
					}
					
					descriptionText.setText(description);
				}
				
				String artist = "";
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				// check cache status and update status text
				
				updateCacheStatus(item.uri);
				
				// The download bar is hidden unless this file is DOWNLOADING, so a bar left by
				// another track does not carry over.
				CacheItem.CacheState status = getCacheStatus(item.uri);
				
				if (status != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// update play time from list data
				
				if (item.duration > 0)
				{
					// Durations are in seconds, while the seek bar works in milliseconds like the
					// service: 90 seconds gives a max of 90000.
					String durationString = TimeFormatter.formatSeconds(item.duration);
					
					setTotalTime(durationString);
					
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// restoreProgress moves the bar only for a saved position above 0. syncWithService
				// below may then replace it with the live position.
				restoreProgress(item.uri);
				
				updateGotoTrackMenu();
				updateDownloadMenu();
				
				// update UI according to the service status
				
				syncWithService();
				
				// tracking
				
				getActivityTitleForAnalytics();
				
				Analytics.logEvent("Podcast (" +
					AppUtils.getActivityName(this, podcastId) + ")",
					"Show Track",
					title);
			}
		}
	}
	
	/**
	 * Tints the play and pause icons and five text views with iconColor. A color of -1 means the
	 * toolbar theme's text color; if that theme attribute is missing, iconColor keeps its previous
	 * value.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (themeAttr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		
		if (play != null)
		{
			// SRC_IN draws the filter color only where the icon is opaque, so the icon shape stays
			// and its color changes.
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		
		if (pause != null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView time_current = (TextView) findViewById(R.id.time_current);
		
		if (time_current != null)
		{
			time_current.setTextColor(iconColor);
		}
		
		TextView status_text = (TextView) findViewById(R.id.status_text);
		
		if (status_text != null)
		{
			status_text.setTextColor(iconColor);
		}
		
		TextView time_total = (TextView) findViewById(R.id.time_total);
		
		if (time_total != null)
		{
			time_total.setTextColor(iconColor);
		}
		
		TextView track_text = (TextView) findViewById(R.id.track_text);
		
		if (track_text != null)
		{
			track_text.setTextColor(iconColor);
		}
		
		TextView date_text = (TextView) findViewById(R.id.date_text);
		
		if (date_text != null)
		{
			date_text.setTextColor(iconColor);
		}
	}
	
	/**
	 * Returns whether the given file is currently downloading.
	 */
	private boolean isDownloading(String file)
	{
		// Without a bound cache service nothing counts as downloading.
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = cacheService.getStatus(file);
			
			return state == CacheItem.CacheState.DOWNLOADING;
		}
	}
	
	/**
	 * Returns whether the given file is queued for download or currently downloading.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = cacheService.getStatus(file);
			
			return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
	}
	
	/**
	 * Returns whether the given file may be downloaded at this time. If the file is queued,
	 * downloading, already downloaded or playing, false is returned.
	 */
	private boolean isDownloadable(String file)
	{
		// NONE, STREAMING, PAUSED, CANCELLED and ERROR all count as downloadable. Without a cache
		// service the answer is false.
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheItem.CacheState state = cacheService.getStatus(file);
			
			return (state != CacheItem.CacheState.QUEUED &&
					state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED &&
					state != CacheItem.CacheState.PLAYING);
		}
	}
	
	/**
	 * Shows the go-to item when the service holds this playlist and its current index is not the
	 * shown track. The menu is invalidated only when visibility changes, so repeated broadcasts do
	 * not rebuild it.
	 */
	private void updateGotoTrackMenu()
	{
		if (gotoCurrentTrackItem == null)
		{
			return;
		}
		
		boolean oldState = gotoCurrentTrackItem.isVisible();
		boolean newState = audioService != null &&
			currentTrack != -1 &&
			isPlaylistPlaying() &&
			! isCurrentTrack();
		
		if (oldState != newState)
		{
			gotoCurrentTrackItem.setVisible(newState);
			
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Recomputes the three download items and invalidates the menu only if one changed.
	 * Invalidating runs onPrepareOptionsMenu, which then sets all three again by its own rules.
	 */
	private void updateDownloadMenu()
	{
		boolean changed = false;
		
		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean showDownloadButtons = item != null && item.isDownloadable() && ! cacheService.isCached(file);
			
			if (downloadItem != null)
			{
				boolean oldState = downloadItem.isVisible();
				boolean newState = showDownloadButtons && isDownloadable(file);
				
				if (oldState != newState)
				{
					downloadItem.setVisible(newState);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean oldState = cancelDownloadItem.isVisible();
				// Here cancel tracks isDownloading, which is true for DOWNLOADING only.
				boolean newState = showDownloadButtons && isDownloading(file);
				
				if (oldState != newState)
				{
					cancelDownloadItem.setVisible(newState);
					changed = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean oldState = deleteItem.isVisible();
				boolean newState = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile());
				
				if (oldState != newState)
				{
					deleteItem.setVisible(newState);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Only when the service is on this playlist and track is the cache status set to PAUSED and a
	 * PAUSE intent sent; otherwise nothing happens.
	 */
	private void pausePlayback()
	{
		boolean isActive = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrack;
		
		if (isActive)
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			
			Intent pauseIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE",
				null,
				getApplicationContext(),
				AudioService.class);
			
			startService(pauseIntent);
		}
	}
	
	/**
	 * Chooses how to play the shown track. Assets and local files play directly. Live or
	 * non-downloadable items stop here, and a missing cache service brings an error toast. Cached
	 * files play, STREAM mode streams, and any other mode starts a download with autoplay.
	 */
	private void startPlayback(PlayerType preferredMode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(currentTrack))
			{
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
				// our list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				
				AudioItem audioItem = playlist.getItem(currentTrack);
				
				if (audioItem != null)
				{
					if (audioItem.isAsset() || audioItem.isLocal())
					{
						Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
						
						startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
						startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
						
						// The start point is the seek bar position in milliseconds. It is also
						// saved as the file's progress so the cache and the player agree.
						int seekPosition = getSeekPosition();
						
						startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
						
						if (cacheService != null)
						{
							cacheService.setProgress(audioItem.uri, seekPosition);
						}
						
						updateStatusText(CacheItem.CacheState.PLAYING);
						
						startPlaybackService(startIntent);
					}
					else if (audioItem.isLiveStream() || ! audioItem.isDownloadable())
					{
						return;
					}
					else if (cacheService == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (cacheService.isCached(audioItem.uri))
						{
							Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
							
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							
							// If the service is already streaming this file, the label says
							// STREAMING even though the file is now cached.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								updateStatusText(CacheItem.CacheState.STREAMING);
							}
							else
							{
								updateStatusText(CacheItem.CacheState.PLAYING);
							}
							
							startPlaybackService(startIntent);
						}
						else if (preferredMode == PlayerType.STREAM)
						{
							Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
							
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", currentTrack);
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							
							startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							
							// If the service already plays this file locally, the label says
							// PLAYING rather than STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
							{
								updateStatusText(CacheItem.CacheState.PLAYING);
							}
							else
							{
								updateStatusText(CacheItem.CacheState.STREAMING);
							}
							
							startPlaybackService(startIntent);
						}
						else if (isDownloadable(audioItem.uri))
						{
							String uri = audioItem.uri;
							
							if (uri != null && uri.length() > 0)
							{
								// Without available storage no download is attempted and a toast
								// explains why.
								if (StorageUtils.isStorageAvailable())
								{
									int seekPosition = getSeekPosition();
									cacheService.setProgress(audioItem.uri, seekPosition);
									
									boolean result = cacheService.downloadFile(uri, true);
									
									if (! result)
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
					}
				}
			}
		}
	}
	
	private int getSeekPosition()
	{
		// Returns the seek bar position in milliseconds, or 0 when no seek bar is found.
		return (getSeekBar() != null) ? getSeekBar().getProgress() : 0;
	}
	
	private void startBlinking()
	{
		if (blinkTimer == null)
		{
			return;
		}
		
		// Blinking needs the current-time label, which setCurrentTime looks up. The label is made
		// visible at once so it does not start hidden.
		if (currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking()
	{
		if (blinkTimer == null)
		{
			return;
		}
		
		blinkTimer.stop();
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Shows either play or pause and points the buttons container's click at the matching
	 * listener. Tapping anywhere on the container then does what the visible button does.
	 */
	private void updateControlButtons(boolean showPause)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	private void resetProgress()
	{
		// Uses the cached seek bar or looks it up. The time label is reset even if no seek bar is
		// found.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again. With the service prepared on this track it shows the
	 * live duration and position; otherwise it shows the saved progress. It then installs the seek
	 * listener and sets the play and pause buttons. Nothing runs while the audio service is
	 * unbound.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar == null || audioService == null)
		{
			return;
		}
		
		boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
		
		if (audioService.isPrepared() && isActive)
		{
			// The service duration replaces the max that showTrack set from the item's duration.
			seekBar.setMax(audioService.getDuration());
			int time = audioService.getPosition();
			
			if (time > 0)
			{
				seekBar.setProgress(time);
				setCurrentTime(TimeFormatter.formatMillis(time));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			time = audioService.getDuration();
			
			if (time > 0)
			{
				setTotalTime(TimeFormatter.formatMillis(time));
			}
			else
			{
				setTotalTime("0:00");
			}
			
			// Starts the once-a-second progressUpdater chain while the service plays.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			AudioItem audioItem = null;
			
			if (playlist != null)
			{
				audioItem = playlist.getItem(currentTrack);
			}
			
			// look up the last saved progress for this file
			
			if (cacheService != null && audioItem != null)
			{
				int position = cacheService.getProgress(audioItem.uri);
				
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
				// Without a cache service or an item, the bar goes to 0 but the time label keeps
				// its text.
				seekBar.setProgress(0);
			}
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only user drags act. The setProgress calls made by this class do not seek the
				// player or overwrite the saved progress.
				if (fromUser && audioService != null)
				{
					boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);
					
					if (isActive)
					{
						audioService.seekTo(progress);
					}
					
					setCurrentTime(TimeFormatter.formatMillis(progress));
					
					if (cacheService != null)
					{
						// The chosen position is saved even when this track is not playing, so the
						// next startPlayback picks it up as the seek position.
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
				
			}
		});
		
		// The pause button shows only when the service plays this track.
		updateControlButtons(audioService.isPlaying() && isActive);
	}
	
	private void restoreProgress(String file)
	{
		// Positions of 0 or less are ignored, so a track without saved progress leaves the bar
		// where it was.
		if (cacheService != null)
		{
			int time = cacheService.getProgress(file);
			
			if (time > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(time);
				setCurrentTime(TimeFormatter.formatMillis(time));
			}
		}
	}
	
	private void updateCacheStatus(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(file);
			
			updateStatusText(status);
		}
	}
	
	private CacheItem.CacheState getCacheStatus(String file)
	{
		// Without a bound cache service the status is reported as NONE.
		if (cacheService != null)
		{
			return cacheService.getStatus(file);
		}
		else
		{
			return CacheItem.CacheState.NONE;
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void updateStatusText(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			// STOPPED and READY clear the status line. Other states show their label, which is
			// fetched from the state with this activity as context.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	private void setStatusText(String statusString)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(statusString);
		}
	}
	
	/**
	 * Sets the current time on the seek bar.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Sets the total time on the seek bar.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Updates the UI to match the state of the service.
	 */
	private void syncWithService()
	{
		if (audioService == null)
		{
			return;
		}
		
		// The pause button follows the service's playing flag even when it plays another track.
		updateControlButtons(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getPlaybackState();
		
		if (state == AudioService.PlaybackState.Playing)
		{
			refreshSeekBar();
			startBlinking();
			
			updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			
			updateStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlinking();
			
			updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();
			
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);
				
				if (item != null)
				{
					if (item.isDownloadable() && (cacheService == null || ! cacheService.isCached(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState)
	{
		// For example, a cached file whose status is DOWNLOADED shows DOWNLOADED during playback.
		// PLAYING or STOPPED is used only when the cache has no status for the file, or when the
		// service is not bound.
		CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
		
		if (status != CacheItem.CacheState.NONE)
		{
			return status;
		}
		
		return defaultState;
	}
	
	/**
	 * Starts the service with the PLAY intent. If not yet bound it also binds, and
	 * onServiceConnected syncs later; if already bound, refreshSeekBar runs now because no new
	 * connection callback will come.
	 */
	private void startPlaybackService(Intent startIntent)
	{
		startService(startIntent);
		
		if (! audioServiceBound)
		{
			bindingPending = true;
			
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}
}
