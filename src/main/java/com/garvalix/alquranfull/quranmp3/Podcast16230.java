/*
 * Shows a list of audio tracks defined by resource arrays in a RecyclerView, and drives playback,
 * downloads, set-as requests and track info through two bound services. onStart binds an
 * AudioService and an AudioCacheService and registers four local broadcast receivers; onStop saves
 * state, cancels the cache sync task, unbinds and unregisters, so each start is paired with a
 * stop. The playlist is either built in onCreate straight from the arrays or, when it is
 * expandable, loaded or expanded by Podcast16230_PlaylistManager. That manager hands the playlist
 * back through its static holder and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The fields
 * playlist, audioService and cacheService can be null until the matching connection or broadcast
 * arrives, so most methods check them first. CacheSyncTask runs in the background after each bind
 * or cache load and brings the cache states in line with the files on storage and with the player.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter; refreshList passes this activity three times when it creates the adapter.
 */
public class Podcast16230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so the value is shared by every instance of this activity; onCreateItemContextMenu
	 * adds the download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and set back to null in onStop, so there is one registration per start.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * The most recent sync task; a new one replaces it after each service connection or cache
	 * load, and onStop cancels whichever one is current.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * audioBound turns true in the connection callback, while audioBindRequested turns true as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * still pending; onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean cacheBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBindRequested = false;
	/**
	 * When true, the first track is played once the audio service connects or refreshList runs;
	 * onCreate sets it false, and both consumers clear it after use.
	 */
	private boolean playFirstOnConnect;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private View trackInfoView;
	private String statusText;

	/**
	 * State of the track info dialog, saved in onSaveInstanceState under matching keys and read
	 * back in onCreate so the dialog can be rebuilt after a restart.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running track info task; the progress dialog's cancel listener and onDestroy cancel it,
	 * and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Volatile, so a write made on one thread is seen by reads on another; isNotLastBadPage
	 * compares a live stream URI against it before the page is fetched.
	 */
	volatile String lastBadPage;

	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * replays the spinner once the item is found, and the flag survives restarts through the saved
	 * state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	/**
	 * Shared by all instances and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;

	/**
	 * -1 marks it as not yet set; onCreate fills it from AppUtils.getThemeColor, and the share
	 * code passes it to AppUtils.getAppName to build the fallback text.
	 */
	int fallbackTitleRes = -1;
	/**
	 * Together with pendingPosition, holds a set-as request (1 ringtone, 2 notification, 3 alarm)
	 * while a permission prompt or the system settings screen is open; -1 in either means nothing
	 * is pending, and each outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Replaced in onStart with the default play mode read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused for the shuffle and repeat messages, so a quick series of taps replaces the
	 * shown text instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int defaultBackgroundColor = -536870913;
	private int defaultTextColor = -536870913;

	private boolean ringtonePending = false;
	private boolean notificationPending = false;
	private boolean alarmPending = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
	 */
	private boolean configChanging;

	// Blinker variables
	private boolean indicatorVisible = false;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from showTrackInfo and the track info error paths run where views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none. It is used once, by the
	 * audio connection or by refreshList, and then reset to -1 so a later reconnect does not start
	 * it again.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Context menu group ids choose the action; each menu entry's item id carries the playlist
	 * position, which onContextItemSelected reads back with getItemId.
	 */
	private static final int MENU_GROUP_SETRINGTONE = 1;
	private static final int MENU_GROUP_SETNOTIFICATION = 2;
	private static final int MENU_GROUP_SETALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Connection to AudioService; on connect it reconciles the service's playlist with this one,
	 * starts a cache sync and plays a track that was requested before the bind completed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; the null test below covers a reference
			// that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this one; playerType 2
				// matches the PLAYER_TYPE extra 2 that this activity puts in its play intents.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else
				{
					// Update the activity if the playlists match
					if (playlist.isSamePlaylist(serviceList))
					{
						// Adopting the service's instance means later changes to the current index
						// or playback state made by either side are visible to the other.
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (mAdapter != null)
						{
							mAdapter.setPlaylist(serviceList);
						}
					}
				}

				// The sync can now see audioService, so it also marks the current item as playing,
				// streaming or paused.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// If a specific track was requested before binding to the service, play it now.
				if (autoPlayIndex >= 0)
				{
					// autoPlayIndex takes priority over playFirstOnConnect, and both are cleared.
					// Example: launched with AutoPlayTrack 3, this plays index 3, sets
					// autoPlayIndex to -1 and skips the first-track case.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			// Rebuilds the options menu, since onPrepareOptionsMenu shows the current-track item
			// only once audioService is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			audioBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it loads the cache files, lets the adapter read
	 * cache states from the service and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Calls selectFile and then loadAndMerge with the two cache file names; onStart runs
			// the same pair when the service is already bound, and the LOADED broadcast for either
			// name starts another sync.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast16230_cache.dat");

			if (audioService != null && playlist != null)
			{
				// Caching is enabled on the audio service only when that service is playing a
				// playlist that matches this one.
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setCacheEnabled(true);
				}
			}

			// Provide the adapter with a bound cache service
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// The service itself serves as the adapter's cache snapshot; onServiceDisconnected
				// and onStop clear it again.
				adapter.setCacheSnapshot(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clearing the adapter's snapshot stops the list from querying a service that is no
			// longer bound.
			cacheSnapshot = null;

			PlaylistAdapter adapterClear = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapterClear != null)
			{
				adapterClear.setCacheSnapshot(null);
			}
		}
	};

	/**
	 * Each tick applies indicatorVisible to the current time view and then flips it; since the
	 * flag starts false, the first tick hides the view and the second shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
	 * the service is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 still reaches the seek bar, but the time text shows 0:00
				// instead of a formatted value.
				if (position != -1)
				{
					seekBar.setProgress(position);

					// The time view is looked up lazily and cached, since the field may still be
					// null when this first runs.
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
				else
				{
					seekBar.setProgress(position);

					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Returns a pending intent that makes the audio service play the given track.
	 *
	 * @param context    context
	 * @param playlist   list of items to play
	 * @param position   index of the item to play
	 * @param title      title passed to the service
	 * @param intentCode request code of the pending intent
	 * @return pending intent
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int position, String title, int intentCode)
	{
		// Flags 0 keeps the default PendingIntent matching, under which an equal intent with the
		// same request code returns the existing pending intent. Callers pass RequestCodes.next()
		// to get a new one each time.
		Intent intent = buildPlayIntent(context, playlist, position, title);
		int flags = 0;
		return PendingIntent.getService(context, intentCode, intent, flags);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
	 * playlist id when a playlist is given, the manager prefix and a title only when it is
	 * non-empty. Example: position 2 with title "" yields TRACK_INDEX 2 and no TITLE extra.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title)
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", position);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast16230_PlaylistManager.getPrefix());

		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		// Lets the service have the playlist loaded by this application
		Intent loadIntent = Podcast16230_PlaylistManager.createLoadIntent(context, "Podcast16230_playlist.json");
		// A fresh request code from RequestCodes.next() keeps this pending intent distinct from
		// earlier ones, since with flags 0 an equal intent under the same code would return the
		// existing pending intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds the text shared for an audio track.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			String album;
			String artist;
			String year;
			boolean hasAlbum;
			boolean hasArtist;
			boolean hasYear;
			if (title != null && title.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.date;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							// The date string is parsed by DateParser and formatted as a date with
							// an abbreviated month in the device locale.
							Date parsedYear = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									parsedYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasArtist)
					{
						// Without an album the artist opens the parentheses, so no leading comma
						// appears.
						title += artist;
						if (hasYear)
						{
							Date parsedYear = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									parsedYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasYear)
					{
						// With only a date, the date follows the opening parenthesis directly.
						Date parsedYear = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
								parsedYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}
				text = title + item.uri;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then checks storage write permission. If it is missing, the method asks
	 * directly, or first explains with a confirm dialog, using the type as request code so that
	 * onRequestPermissionsResult can finish the job. If it is granted, setAudioAs runs right away.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Runs later from the dialog, so it reads the stored
										// pendingRequestCode rather than the parameter.
										ActivityCompat.requestPermissions(Podcast16230.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining the explanation drops the pending request; the
										// cancel listener below does the same when the dialog is
										// dismissed.
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch (type)
			{
				// Type 3 maps to setAudioAs type 4, the alarm value that getRingtoneTypeName
				// expects; types 1 and 2 pass through unchanged.
				case 1:
					setAudioAs(position, 1);
					break;
				case 2:
					setAudioAs(position, 2);
					break;
				case 3:
					setAudioAs(position, 4);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the receiver handles the latter by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.action.LOAD", null, this, Podcast16230_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16230_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the dialog with information about an audio track.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clearing these first makes the progress dialog's cancel listener do nothing and stops
		// onSaveInstanceState from saving an item to fetch again.
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog (id 3) before the info dialog (id 2) is shown
					// with the fields set below.
					removeDialog(3);

					String description;
					String details;
					// Example: a result with song title S and a non-zero status gives a
					// description of the item title, a blank line and S, and details of online
					// status followed by listener counts and bitrate, one per line.
					if (result != null && result != DownloadResult.empty())
					{
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							description = item.title + newline + newline + result.getSongTitle();
						}
						else
						{
							description = item.title;
						}

						details = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						details +=
								newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
										newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
										newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
										newline + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						description = item.title;
						details = "";
					}

					trackInfoTitle = description;
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections on this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = details;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNotLastBadPage(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE with
	 * a synchronous commit, and shows notifyText in the shared toast when it is non-empty; the
	 * menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notifyText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (notifyText != null && notifyText.length() > 0)
		{
			if (notifyText != null && notifyText.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(notifyText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reads the field once into a local because CacheSyncTask calls this on a background thread
	 * while onStop may set the field to null; returns false for a missing service or for a null or
	 * empty name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadPage; a null URI gives false.
	 */
	private boolean isNotLastBadPage(String uri)
	{
		return uri != null && !uri.equals(lastBadPage);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener handles a dialog that is cancelled without a button press.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Stores the text in statusText, which onSaveInstanceState saves and onCreate replays; the
	 * title view is looked up lazily because onStop and playTrack reset the cached field.
	 */
	private void showTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Stores the request and offers the system write-settings screen for this package, started
	 * with request code 50; onActivityResult checks for that code and, on success, resumes
	 * setRingtoneWithPermission with the stored type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			// A service without a playlist skips the matching below and simply receives the loaded
			// one.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepareComparison();
				// When the service holds the very playlist this activity shows, only the playback
				// state is copied below; otherwise the service's current track has to be found in
				// the loaded list.
				if (!serviceList.isIdenticalTo(playlist))
				{
					if (!serviceList.isSamePlaylist(loadedPlaylist))
					{
						// A service playing some other playlist is left untouched, and the loaded
						// list is not handed over.
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's own index is trusted only when its entry matches the item
					// actually playing; otherwise that item is looked up in the loaded list with
					// indexOf, then by URI. Example: the service reports index 4 but plays item X,
					// which sits at 6 in the loaded list, so index 6 is selected.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so that code reading playlist.playbackState,
				// such as the context menu, matches the player.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays the track at position and needs both an adapter item and a connected service. The
	 * service gets this playlist and a PLAY intent with the index; when the cache service holds a
	 * stored progress of 0 or more, a SEEK_TO value is added so playback resumes where it stopped.
	 */
	private void playTrack(int position)
	{
		// Select the track in the playlist and start playback
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (mAdapter != null)
		{
			item = mAdapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", position);
			if (cacheService != null)
			{
				int seekPosition = cacheService.getProgress(item.uri);
				if (seekPosition >= 0)
				{
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);

			// Dropping the cached title view makes showTrackTitle look it up again.
			titleView = null;

			// Bind to service if it was not already bound
			if (!audioBound)
			{
				// The PLAY intent doubles as the bind intent; the flag stops onStart from binding
				// again while this connection is pending.
				audioBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks storage, playlist and item, that the item is not a live stream and, for a ringtone,
	 * that the device has telephony; then hands the item, the playlist folder and the type to
	 * SetRingtoneService. Each failed check shows its own toast. type is 1, 2 or 4 here.
	 */
	private void setAudioAs(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Type 1 is the ringtone; without telephony only this type is refused,
						// while notification and alarm sounds go ahead.
						if (!hasTelephony() && type == 1)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps 4 to the alarm name, 2 to notification and 1 to ringtone; any other value, including
	 * the menu type 3, throws, which is why callers turn 3 into 4 first.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringResId;
		switch (type)
		{
			case 4:
				stringResId = R.string.alarm_sound;
				break;
			case 2:
				stringResId = R.string.notification_sound;
				break;
			case 1:
				stringResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(stringResId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventCategory()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Publishes a playlist template with no tracks added as the manager's current playlist,
		// then asks the manager to fill it from the four track resource arrays and save the result
		// to the JSON file. The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR
		// broadcast with status ERROR_EXPANDING.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16230_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast16230/podcast_playlist_8";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast16230_Episode";

		Podcast16230_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16230_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16230_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16230_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16230_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16230_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the playlist and, once it is
	 * bound, the cache service; then it restores the scroll position and starts a requested track
	 * if the player allows it.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// cacheService may still be null here; the cache connection supplies it to the adapter
			// later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast16230));
		}
		else
		{
			PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (mAdapter != null)
			{
				mAdapter.setPlaylist(playlist);
				if (cacheService != null)
					mAdapter.setCacheSnapshot(cacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A track starts only when the player is stopped, or paused on another playlist,
				// so audio that is playing or a paused track of this list is not interrupted.
				// Example: with the service playing another list, nothing starts and autoPlayIndex
				// is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					playTrack(autoPlayIndex);

				autoPlayIndex = -1;
			}
			else
			{
				// Returning here leaves playFirstOnConnect false, as it already is.
				if (!playFirstOnConnect)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			playFirstOnConnect = false;
		}
	}

	/**
	 * Returns SEQUENTIAL; expandPlaylist, onCreate and the playlist receiver copy this into the
	 * playlists they build or load.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode _shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (_shuffleMode == null)
		{
			if (playlist != null)
			{
				_shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				_shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return _shuffleMode;
	}

	/**
	 * Scrolls to the row that savePlaylistState stored under listIndex, or to row 0 when nothing
	 * was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Writes the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * playback state name and current index into this activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service and playlist exist and are the same.
	 *
	 * @return boolean
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true if the app may write system settings such as ringtones.
	 *
	 * @return boolean
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		// The runtime write-settings check exists from API 23; on earlier versions the permission
		// is granted at install time, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Returns true if the device has telephony ability
	 */
	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			// A missing telephony manager counts as telephony present, so ringtones are not
			// refused on that basis.
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Returns true if external media storage is available
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startRefreshProgress()
	{
		// Shows a progress view in place of the refresh menu item or, when the menu is not built
		// yet, records the request for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Cleared in both cases so a stale request is not replayed in the next options menu.
		refreshProgressPending = false;
	}

	private void savePlaylist()
	{
		// The playlist travels through the manager's static holder rather than the intent, which
		// carries only the file name; the holder is set before the service is started.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.action.SAVE", null, this, Podcast16230_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16230_playlist.json");
		Podcast16230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		// Handles the player buttons. Play, pause and stop are sent to the service as intents;
		// previous and next go to the service only when it plays this playlist, and otherwise just
		// move this list's cursor and redraw it.
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast16230");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
					if (mAdapter != null)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Play next track if current playlist is playing
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
					if (mAdapter != null)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode;
				String message;
				// Toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL; with
				// no playlist the current mode comes from getShuffleMode.
				if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;

					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

					message = getString(R.string.audio_shuffle_is_off);
				}

				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}

				if (isPlayingThisPlaylist())
				{
					// The service's playlist object is set too, since after a reload it can be a
					// separate instance from this one.
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}

				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycle repeat mode
				Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Opens the episode screen for the tapped row. The playlist goes through the manager's
		// static holder, since the intent carries only the index, and CLEAR_TOP clears any
		// activities above an episode screen already on the stack. The launch runs through
		// AdLoader's interstitial handling.
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast16230_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16230_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu for a row. Without a bound cache service only info and share
		// appear. With one, an uncached, downloadable remote item gets download, cancel, stream
		// and player entries, and any other item gets play, pause, stop, rewind and delete
		// according to the player state.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				// selected means the service plays this playlist and the row is its current track;
				// pause and stop appear only for the selected row.
				boolean selected = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
				if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						// Show download options
						if (downloadNeeded(item.uri))
						{
							// Example: status STREAMING allows plain download but neither
							// download-and-play nor stream; status NONE shows all three.
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					}

					if (streamNeeded(item.uri))
					{
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// Rewind appears for the selected row once the player position is past 0, and
					// for other rows once the cache holds a stored progress above 0.
					if (selected && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					if (selected && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (cacheService.getProgress(item.uri) > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// This branch reads the state stored on the playlist rather than asking the
					// service.
					AudioService.PlaybackState playerState = playlist.playbackState;
					if (!selected || playerState != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (selected)
					{
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.isCached(item.uri))
					{
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Info is added for every valid row, with or without a cache service; share also
			// requires shareEnabled.
			menu.add(MENU_GROUP_INFO, position, 0, R.string.track_info);
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns true if the item is not queued, downloading, downloaded or playing in the cache.
	 */
	private boolean downloadNeeded(String uri)
	{
		CacheItem.CacheState state;
		// state is assigned inside the first comparison and reused by the others; this relies on
		// the left-to-right, short-circuit evaluation of &&.
		return cacheService != null &&
				(state = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns true if the item is not streaming, downloading, downloaded or playing in the cache.
	 */
	private boolean streamNeeded(String uri)
	{
		CacheItem.CacheState state;
		return cacheService != null &&
				(state = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Runs the chosen context action on the row whose position is the menu item's id. Handled
		// groups return true; an id of -1 or an unknown group goes to the superclass.
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_SETRINGTONE:
					// The set-as entries act only while their pending flag is true, and they take
					// the settings path when the app may not write system settings.
					if (ringtonePending)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;

				case MENU_GROUP_SETNOTIFICATION:
					if (notificationPending)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;

				case MENU_GROUP_SETALARM:
					if (alarmPending)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							// Get the selected item
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String text = buildShareText(item);
								// Falls back to the app name when buildShareText returns empty
								// text.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// A new request code for each request keeps each pending play intent
							// distinct, so a later download does not reuse the intent of an
							// earlier track.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = getPlayPendingIntent(this, playlist, itemId, item.title, requestCode);
							if (playIntent != null)
							{
								// With the cache service bound, the download starts directly;
								// otherwise an intent starts the service with the URI, autoplay
								// turned on and the play intent.
								if (cacheService != null)
								{
									cacheService.downloadFile(item.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								getEventCategory();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast16230");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable())
						{
							if (!item.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(item.uri, false);
								}
								else
								{
									Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case MENU_GROUP_CANCEL:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem _item = playlist.getItem(itemId);
						if (_item != null)
						{
							cacheService.cancelDownload(_item.uri);
						}
					}
					break;
				}

				case MENU_GROUP_STREAM:
				case MENU_GROUP_PLAY:
					playTrack(itemId);

					getEventCategory();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast16230");

					break;

				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause playing if this track is currently playing
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						// Stop playing if this track is currently playing
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_GROUP_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean refreshList = false;
						// For the current track of the playing list the player also seeks to 0;
						// for other rows only the stored progress is reset. Either way the list is
						// redrawn so its progress marks update.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							refreshList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							refreshList = true;
						}

						if (refreshList)
						{
							RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
							if (mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem _item = playlist.getItem(itemId);
						if (_item != null)
						{
							// Deletes through the bound service, or starts the service with a
							// DELETE intent when it is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(_item.uri);
							}
							else
							{
								Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", _item.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16230_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 belongs to the write-settings screen opened by
		// requestWriteSettingsPermission; on return the permission is checked again, and the
		// stored set-as request resumes, or is dropped when the permission is still missing.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores the saved state, reads the auto-play index and obtains the
		// playlist: straight from the resource arrays when it is not expandable, or from the
		// playlist manager otherwise.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast16230_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field because saving and restoring the scroll position both use it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1)
		{
			fallbackTitleRes = AppUtils.getThemeColor(this);
		}

		boolean refreshOnResume = false;
		if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState wrote, under the same keys; a saved track info
			// item marks a fetch that was in progress.
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				refreshOnResume = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showTrackTitle(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made.
		if (!Podcast16230_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16230_track_types, R.array.Podcast16230_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The maximum age is 86400000 ms, which is 24 hours, in the normal case, and 0
				// when the track info dialog was showing or a track info fetch was in progress.
				loadPlaylist(!trackInfoShowing && !refreshOnResume ? 86400000L : 0L);
			}
			else
			{
				// A playlist that is not expandable is built in memory from the four arrays and
				// shown at once, without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast16230/podcast_playlist_8";
				expander = expander
						.addTracks(this,
								R.array.Podcast16230_track_files,
								R.array.Podcast16230_track_titles,
								R.array.Podcast16230_track_descriptions,
								R.array.Podcast16230_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast16230_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after a restart the restored
			// flags stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16230_track_types, R.array.Podcast16230_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast16230_PlaylistManager.isExpanding(this))
			{
				// An expansion that is already running gets its spinner back.
				startRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// -1 means no colour was supplied, so the previous toolbar colour stays.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and playlist state on every pause, so they persist even if the
		// process is killed afterwards.
		savePlaylistState();

		configChanging = false;
	}

	@Override
	public void onStop()
	{
		// Releases what onStart acquired. The order matters: the playlist is saved first, the sync
		// task is cancelled before the services it reads go away, and the adapter loses its
		// snapshot before the cache service is unbound.
		super.onStop();

		// Skipped while the manager is already saving or expanding; an expansion started here asks
		// the manager to save afterwards.
		if (playlistExpandable && !Podcast16230_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSnapshot(null);
		}

		// Requested while cacheService still holds the bound service, since the field is cleared
		// right after unbinding.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from the audio cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reloads an expandable playlist when the activity comes back from being stopped: a
		// manager status of EXPANDED starts a new expansion, and SAVED starts a load that accepts
		// a file up to 24 hours old.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();

			// Retrieve the current status
			PlaylistStatus status = Podcast16230_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Writes the keys that onCreate reads back. The dialog's scroll offset is read from its
		// view only while the dialog is showing; otherwise the last stored value is kept.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the audio and cache services once per start, reloads the cache files when the
		// cache service is still bound, and registers the four local receivers.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent serviceBindIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			serviceBindIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(serviceBindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent serviceStartIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after unbinding;
			// BIND_WAIVE_PRIORITY keeps this binding from raising the service process's priority.
			startService(serviceStartIntent);
			bindService(serviceStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast16230_cache.dat");
		}

		if (cacheReceiver == null)
		{
			// Registered through LocalBroadcastManager, so only broadcasts sent through it inside
			// this app arrive here.
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				localBroadcast.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to set-as types 1,
		// 2 and 4; a denial or an empty result does nothing. The pending request is cleared in
		// every case.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPosition, 1);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPosition, 2);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPosition, 4);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean eaten = false;
		// Handles the options menu. The repeat items change the mode without a toast; the shuffle
		// items set the mode but leave eaten false, so the superclass also sees them.
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:

				// The episode screen opens only when the service plays this playlist and the
				// playlist has a current index; otherwise a toast explains there is no current
				// track.
				boolean isCurrentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : -1;
				if (!isCurrentPlaylist || currentTrack == -1)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					eaten = true;
				}
				else
				{
					Intent intent = new Intent(this, Podcast16230_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast16230_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					eaten = true;
				}
				break;

			case R.id.stop:
				// Stop current track
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eaten = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the refresh replaces the list, so
				// refreshList can restore it afterwards.
				savePlaylistState();
				expandPlaylist();
				eaten = true;

				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast16230");

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eaten = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eaten = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eaten = true;
				}
				break;

			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				eaten = true;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}

				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}

				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				break;

			case R.id.share:
				String text = "";
				// Prefers the service's now-playing text, skipped when it equals the no_track
				// string, followed by the current item's URI; otherwise builds the text from this
				// playlist's current item; with neither, it falls back to the app name.
				if (audioService != null && audioService.isActive())
				{
					String albumName = audioService.getNowPlayingText();
					if (albumName != null && albumName.length() > 0 && !albumName.equals(getString(R.string.no_track)))
					{
						text += getString(R.string.listening_to, albumName);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildShareText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				eaten = true;
				break;

			default:
				break;
		}

		return eaten || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the current track item only while this playlist has a current track
		MenuItem item = menu.findItem(R.id.goto_current_track);
		// The current-track item is visible only when the service plays this playlist and the
		// playlist has a current index.
		if (item != null)
		{
			boolean currentTrackEnabled = false;
			if (playlist != null && audioService != null)
			{
				currentTrackEnabled = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackEnabled = currentTrackEnabled && playlist.getCurrentIndex() != -1;
			}
			item.setVisible(currentTrackEnabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater _menuInflater = getMenuInflater();
		_menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Keeps or removes the share and refresh items; when refresh is kept and a spinner was
		// requested earlier, the spinner starts now that the item exists.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(_menuInflater, menu, true);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info
		// loads. The info view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset.
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing by OK or by cancel clears trackInfoShowing, so the dialog is
							// not rebuilt after a restart.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					}).create();
				break;
			case 3:
				ProgressDialog _progressDialog;
				_progressDialog = new ProgressDialog(this);
				dialog = _progressDialog;
				_progressDialog.setMessage(getString(R.string.getting_track_info));
				_progressDialog.setIndeterminate(true);
				_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the running loader, and removeDialog discards the
						// dialog so it is created anew next time.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the stored fields, or starts the loader behind the progress
		// dialog. In the info dialog, each section's heading, divider and text are shown together
		// and only when its value is non-empty.
		switch (id)
		{
			case 2:
				if (trackInfoShowing)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// A null or empty title shows the track_has_no_title string instead.
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (artistText != null)
							{
								String artist = trackInfoArtist;
								artistText.setText(artist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (albumText != null)
							{
								String album = trackInfoAlbum;
								albumText.setText(album);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (yearText != null)
							{
								String year = trackInfoYear;
								yearText.setText(year);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (shoutcastText != null)
							{
								String shoutcast = trackInfoShoutcast;
								shoutcastText.setText(shoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null)
							{
								line.setVisibility(View.VISIBLE);
							}

							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after the view has been laid out.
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
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (line != null)
							{
								line.setVisibility(View.GONE);
							}

							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				// Picks a loader by the kind of item: a live stream whose URI does not match
				// lastBadPage goes to Downloader, an asset is read through its file descriptor,
				// and anything else goes to StreamInfoTask. Each path returns early, and a null
				// item posts the error runnable.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams get their details from the station's status page
						if (isNotLastBadPage(item.uri))
						{
							trackInfoItem = item;
							Downloader downloader = new Downloader(new Podcast16230TrackDownloadListener(this, item));
							trackInfoLoader = downloader;
							downloader.execute(new String[] { item.uri });
							return;
						}

						// A URI matching lastBadPage is not fetched again; the dialog shows the
						// item's own title with an empty result.
						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					trackInfoItem = item;
					final TrackInfoListener listener = new Podcast16230TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try
						{
							String filename = item.uri;
							String audioFolder = playlist.folder;
							// Example: folder "audio" and URI "001.mp3" open "audio/001.mp3"; a
							// null or empty folder opens "001.mp3".
							String assetName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							return;
						}
						catch (IOException _e)
						{
							// On failure, the progress dialog is closed and the item's own title
							// and description are shown.
							_e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Podcast16230ShowTrackInfoTask(this, item));
							}
							return;
						}
					}

					StreamInfoTask streamTask = new StreamInfoTask(listener);
					trackInfoLoader = streamTask;
					streamTask.execute(new String[] { item.uri });
					return;
				}

				if (handler != null)
				{
					handler.post(new Podcast16230ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info loader and drops the item and service references before
		// the activity goes away.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts to the playlist manager. On a load or an expansion it adopts the manager's
			// playlist, resets repeat to OFF, applies the shuffle mode, reconciles with the
			// service, redraws and refreshes the menu; a failed load falls back to expansion.
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist; a service without a playlist counts as a match.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast16230_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					// A loaded playlist is saved back here, while an expanded one is not, since
					// the expand request already asked the manager to save.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Show or hide menu items
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast16230_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Show or hide menu items
					supportInvalidateOptionsMenu();
				}

				// Stops the spinner even when no playlist was delivered.
				stopRefreshProgress();
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.Podcast16230.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf expects the name of a PlaylistStatus constant and throws
					// IllegalArgumentException for any other string.
					PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
					switch (listStatus)
					{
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Mirrors the audio service's broadcasts on this screen; anything that arrives while
			// the service plays another playlist is ignored.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The bar and time text take the SEEK_POSITION extra, or 0 when it is absent.
					int mediaPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(mediaPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatMillis(mediaPosition));
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error message takes the place of the track title and is saved with the
					// instance state.
					showTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Keeps the list in step with the cache service: status changes redraw it, deleting
			// one of this list's URIs shows a toast, a load of either cache file starts a new
			// sync, and non-empty errors are shown as toasts.
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// Check if the deleted item is in the list
					if (playlist != null)
					{
						if (playlist.indexOfUri(uri) != -1)
						{
							Toast.makeText(Podcast16230.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// Only the two cache files this screen uses trigger a sync; loads of other files
				// are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast16230_cache.dat")))
				{
					cacheSyncTask = new Podcast16230.CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast16230.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * A task that brings the cache states of the playlist items in line with the
	 * files on storage and with the audio service's current track.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Runs off the main thread and reads the activity's fields directly; onStop cancels
			// it, and each loop checks isCancelled before every item.
			boolean modified = false;
			Playlist currentPlaylist = Podcast16230.this.playlist;
			final AudioCacheService cacheService = Podcast16230.this.cacheService;

			if (currentPlaylist != null && cacheService != null)
			{
				boolean storageMounted = StorageUtils.isStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isStorageAvailable();

				if (audioService != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this list is not the service's, an empty item is used for comparison,
					// so no row counts as current.
					AudioItem audioItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int sz = playlist.size();
					for (int position = 0; position < sz && !isCancelled(); position++)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(audioItem);

							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A pinned item loses its pin when storage is unavailable or its
								// file is gone; a downloaded, unpinned item is pinned when its
								// file exists and reset to NONE otherwise.
								if (cacheItem.pinned)
								{
									// Saved items whose file is gone are no longer saved
									if (!(storageMounted && cacheFileExists(cacheItem.fileName)))
									{
										cacheService.setPinned(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageMounted && cacheFileExists(cacheItem.fileName))
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED, downloadable, non-live item is requested again; a
								// PLAYING or STREAMING mark on a row that is not the current track
								// becomes STOPPED. Example: row 2 still reads PLAYING while the
								// service plays row 5, so row 2 becomes STOPPED.
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.downloadFile(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrent))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current row takes its status from the player: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused.
							if (playlistIsCurrent && isCurrent)
							{
								// Reflect the player's state on the current item
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// A player that is neither playing nor paused leaves the row's
									// status and the modified flag as they are.
									if (!audioService.isPaused())
									{
										continue;
									}
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pin checks run: pinned rows whose file is missing
					// are unpinned, and downloaded rows are pinned or reset to NONE depending on
					// whether their file exists.
					int sz = playlist.size();
					for (int position = 0; position < sz && !isCancelled(); position++)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (storageMounted && cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageMounted && cacheFileExists(cacheItem.fileName))
									{
										cacheService.setPinned(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			return Boolean.valueOf(modified);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean modified)
		{
			// Runs on the main thread; the list is redrawn only when something changed and the
			// task was not cancelled.
			if (!isCancelled() && modified && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
