/*
 * Presents a podcast episode list and controls its playback through two bound services: an audio
 * player service and a download cache service. The list comes either straight from resource arrays
 * or from a playlist manager service that loads, expands and saves it, and the manager answers
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds both services when not
 * yet bound and registers four receivers, and onStop saves an expandable playlist, cancels the
 * cache sync, unbinds and unregisters. Each service connection reconciles the screen's playlist
 * with the service's and starts a CacheSyncTask. Row taps, menus and buttons become service
 * intents, cache calls, ringtone permission steps, share intents or the track info dialogs.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * Registered as the adapter's item click and context menu listener in refreshList, so a row tap
 * arrives at onItemClick and a long press builds its menu in onCreateItemContextMenu, each with
 * the row position.
 */
public class Podcast11058 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * When false, onCreateItemContextMenu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static, so one checker serves all instances; isParentReachable passes it this activity and
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//
	// Dialog and request ids
	//
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is
	 * separate from the codes 1 to 3 that requestStoragePermission passes to the permission
	 * request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	//
	// Miscellaneous local and private member variables
	//
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Podcast11058.PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound follows the audio service connection; serviceBindPending is set as soon as
	 * bindService is called, so onStart and playTrack do not bind again before the callback
	 * arrives. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Runs when the audio service binds. A service already playing a different, non-empty list
	 * keeps it, unless the auto-play step below starts a track from this one; the cache sync runs
	 * either way.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes from the binder's serviceRef; the null check that follows guards
			// all the playlist work in this callback.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Podcast11058.this.serviceBound = true;

			if (Podcast11058.this.playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; one that already holds the same list is
				// adopted instead and the adapter pointed at it, so rows show the live current
				// index and playback state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(Podcast11058.this.playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (Podcast11058.this.playlist.isSamePlaylist(servicePlaylist)) {
					Podcast11058.this.playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					PlaylistAdapter episodeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (episodeAdapter != null) {
						episodeAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Reconciles cache entries now that the service's playing item can be read;
				// CacheSyncTask reads audioService directly.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				// An explicit AutoPlayTrack index wins over autoPlayPending, which plays track 0.
				// Both are reset once used, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is available.
			Podcast11058.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy nulls
			// it.
			Podcast11058.this.serviceBound = false;
		}
	};
	/**
	 * Set by playerConnection and nulled only in onDestroy; callers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * True while cacheConnection is connected; with cacheBindPending it plays the role of
	 * serviceBound and serviceBindPending for the cache service, and onStop clears both after
	 * unbinding.
	 */
	private boolean audioBound;
	private boolean cacheBindPending;
	private CacheSnapshot pendingCacheItem;
	private LocalBroadcastManager broadcastManager;
	private Podcast11058.AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	/**
	 * True when the track resource arrays need the playlist manager to expand them. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means no track to auto-play; otherwise the AutoPlayTrack index from the launching intent,
	 * consumed by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private String statusText;
	/**
	 * State of the track info lookup and dialog. trackInfoTask and pendingInfoItem are set while a
	 * lookup runs; the trackInfo strings fill the dialog in onPrepareDialog, which hides any
	 * section whose string is empty, and they are saved and restored so the dialog survives
	 * recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingInfoItem;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Volatile, so a value written on one thread is seen by readers on another. isNewBadHtml
	 * compares a live-stream uri against it, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private PlayerType streamMode = PlayerType.STREAM;
	private Podcast11058.SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Gate the context menu groups 1 to 3 in onContextItemSelected; while a flag is false its
	 * group does nothing.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * The ringtone request waiting on a permission: a type from 1 to 3 and the track position,
	 * both -1 when none. They are kept through the explanation dialog, the permission prompt or
	 * the settings screen, and cleared once that round trip ends, granted or not.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; progressPending records that
	 * its spinner should start once that item exists. Both are saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean pulseVisible = false;
	/**
	 * Each tick shows or hides the current-time view and then flips pulseVisible, so successive
	 * ticks alternate it between VISIBLE and INVISIBLE and the time blinks.
	 */
	private BlinkTimer pulseTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (pulseVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				pulseVisible = !pulseVisible;
			}
		}
	});
	/**
	 * Non-null only while the inflated menu keeps the refresh item; showRefreshProgress and
	 * hideRefreshProgress swap its action view between a spinner and none.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	private int rotation = -1;
	int accentColor = -1;
	private int toolbarSwatch;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the activity; showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * One reused Toast, so rapid shuffle or repeat presses replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastSeekDuration = -536870913;
	private Runnable progressUpdater;
	private AudioCacheService cacheService;
	private Podcast11058.CacheSyncTask cacheSyncTask;
	private ServiceConnection cacheConnection;
	private Podcast11058.AudioCacheServiceReceiver cacheReceiver;


	public Podcast11058() {
		// Connection to the cache service. AudioCacheService itself is handed to the adapter as
		// its CacheSnapshot, so rows read cache state straight from the bound service.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
				audioBound = true;
				// The shared file is selected before this screen's file is loaded and merged;
				// onStart repeats the same pair in the same order when the service is already
				// bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast11058_cache.dat");
				// Caching on the audio service is switched on only when it holds this same list.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
				PlaylistAdapter episodeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (episodeAdapter != null) {
					episodeAdapter.setCacheSnapshot(cacheService);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				// The adapter loses its snapshot so rows stop reading from the lost service; the
				// cacheService field itself is only cleared in onStop.
				audioBound = false;
				pendingCacheItem = null;
				PlaylistAdapter episodeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (episodeAdapter != null) {
					episodeAdapter.setCacheSnapshot((CacheSnapshot) null);
				}
			}
		};
		// Polls the audio service for the position, shows it on the seek bar and the time view,
		// and re-posts itself on the seek bar every 1000 ms while playing. A position of -1 shows
		// "0:00".
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					// With no seek bar there is nothing to update, and returning here ends the
					// chain because nothing re-posts it.
					if (seekBar == null) {
						return;
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						// The time view is looked up lazily and kept for later ticks.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(progress));
						}
					} else {
						seekBar.setProgress(progress);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					// Re-posted only while playing, so the updates stop once playback pauses or
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	//
	// Private helpers
	//

	static PendingIntent createPlayPendingIntent(Context context, Playlist p, int trackIndex, String title, int idx) {
		// idx is the PendingIntent request code. Extras do not make two PendingIntents differ, so
		// callers pass a fresh RequestCodes.next() value to keep one per track instead of
		// replacing an earlier one. Flags are 0.
		PendingIntent service = PendingIntent
										.getService(context, idx, createPlayIntent(context, p, trackIndex, title), 0);
		return service;
	}

	/**
	 * Builds the PLAY command for the audio service. The embedded load intent lets the service
	 * reload this screen's playlist file. Its request code comes from RequestCodes so it does not
	 * collide with another PendingIntent for an equal intent.
	 */
	private static Intent createPlayIntent(Context context, Playlist p, int trackIndex, String title) {
		// Player type 2 matches the value this class gives audioService.playerType. The playlist
		// id is added only for a non-null playlist and TITLE only when non-empty.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (p != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", p.id);
		}

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11058_PlaylistManager
			.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		// The same playlist file name that loadPlaylist, savePlaylist and expandPlaylist use, so
		// the service reloads what this screen saved.
		Intent loadIntent = Podcast11058_PlaylistManager.newLoadIntent(context, "Podcast11058_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri" and passes it as the argument of the listening_to
	 * string. Missing parts and their commas are dropped, and the parentheses appear only when one
	 * of the three is present. Example: title "Episode 3", artist "Host", no album or date, uri
	 * "a.mp3" gives "Episode 3 (Host) a.mp3". With no title the text is just the uri, and with
	 * neither it is the empty string.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String description = audioItem.title;
			if (description != null && description.length() > 0) {
				boolean hasArtist = true;
				String artist = audioItem.artist;
				boolean hasAlbum = true;
				String album = audioItem.album;
				boolean hasYear = true;
				String year = audioItem.date;
				if (artist == null || artist.length() <= 0) {
					hasArtist = false;
				}

				if (album == null || album.length() <= 0) {
					hasAlbum = false;
				}

				if (year == null || year.length() <= 0) {
					hasYear = false;
				}

				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					if (hasArtist) {
						description = description + artist;
						if (hasAlbum) {
							description = description + ", " + album;
						}

						if (hasYear) {
							// The date string is parsed with DateParser and formatted by DateUtils
							// with the date shown and names abbreviated.
							Date date = DateParser.parse(year);
							description = description + ", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							description = description + ", " + DateUtils
																									.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						description = description + DateUtils
																								.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					description = description + ")";
				}

				if (description.length() > 0) {
					description = description + " ";
				}

				description = description + audioItem.uri;
				title = description;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the type and position first, because the dialog, the permission callback and
	 * onActivityResult read them later. Type 1, 2 or 3 doubles as the permission request code,
	 * which onRequestPermissionsResult maps back to a ringtone type. When the permission is
	 * already held the ringtone is set at once and the pending values cleared.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		// Any value other than PERMISSION_GRANTED means the permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// A rationale is due after the user has refused before; the request then only
				// follows OK in the explanation dialog.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// Returns without clearing, since onRequestPermissionsResult
									// still needs pendingTrackIndex; that callback clears both
									// afterwards.
									ActivityCompat.requestPermissions(Podcast11058
										.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
									return;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Maps request type to ringtone type: 1 to 1, 2 to 2 and 3 to 4, the values
			// getRingtoneTypeName accepts. Other types do nothing but still clear the pending
			// values.
			switch (type) {
			case 1:
				setRingtone(trackIndex, 1);
				break;

			case 2:
				setRingtone(trackIndex, 2);
				break;

			case 3:
				setRingtone(trackIndex, 4);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is the maximum age in milliseconds handed to the playlist manager for the saved file.
	 * Callers pass 0 or 86400000 (24 × 60 × 60 × 1000, one day).
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Starts a LOAD of the saved playlist file through the manager service. The answer comes
		// back as PLAYLIST_LOADED, which PlaylistManagerReceiver adopts, or PLAYLIST_NOT_LOADED,
		// which makes it expand the playlist from resources instead.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.LOAD",
			null, this, Podcast11058_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11058_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Clears the finished lookup, as showTrackInfo does. */
	static void resetTrackInfo(Podcast11058 podcast) {
		podcast.trackInfoTask = null;
		podcast.pendingInfoItem = null;
	}

	/** The filled-in dialog opens scrolled to the top. */
	static void updateTrackInfoView(Podcast11058 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Clears the task fields at once and posts the dialog work to handler, so that work runs on
	 * the handler's thread whichever thread reports the result. A null result or
	 * DownloadResult.empty(), compared by identity, leaves only the item title, so the server
	 * section stays hidden.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastInfo;
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A song title follows after a blank line: item "Radio" with song
							// "Tune" gives "Radio", two line separators, then "Tune".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int statusId;
						// A non-zero status counts as online; the listener counts and the bitrate
						// follow on separate lines.
						if (result.status != 0) {
							statusId = R.string.metadata_status_online;
						} else {
							statusId = R.string.metadata_status_offline;
						}

						shoutcastInfo = getString(statusId) + lineSeparator
							+ getString(R.string.metadata_current_listeners,
								Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for results shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the view only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and this playlist, then stores its enum name under
	 * "REPEAT_MODE" with a synchronous commit. The toast appears only for a non-empty message; the
	 * options menu passes null and changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
			.show();
	}

	/**
	 * False with no cache service or an empty name; otherwise asks the service for the file path
	 * and checks that the file exists. CacheSyncTask calls it from its background pass.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
			&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri is never new, and while
	 * lastBadHtml is null each non-null uri is.
	 */
	private boolean isNewBadHtml(String bad) {
		boolean isNew = false;
		if (bad != null && !bad.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * Records the pending request, explains it, and on OK opens the system write-settings screen
	 * for this package. onActivityResult continues the request; Cancel, any other button and
	 * cancelling the dialog clear it.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						return;

					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hands the loaded playlist to the service, keeping the service's current track if it plays an equivalent list.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// With no service playlist the new one is handed over directly. Otherwise, unless the
		// service's list is identical to the current one, it must be the same playlist as
		// newPlaylist or the service keeps its own list; when it is, the service's track is
		// located in newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				if (!current.isIdenticalTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if its item still matches the playing
					// item; otherwise the playing item is searched in the new list by item, then
					// by uri, giving -1 when not found.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that fails isValidIndex, such as -1, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows show the same state
				// as before the reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
	 * up lazily because onStop and playTrack reset the cached view to null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The playlist's current index is set first; the rest happens only when the adapter has an
	 * item at trackIndex and the service is bound. The service then gets this playlist with
	 * caching on and a play command carrying the index and, when the cache has one, the saved
	 * position to resume from.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
																																.getClass());
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO; a negative one leaves the
				// extra out.
				int position = cacheService.getProgress(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
				}
			}

			startService(intent);
			trackTitleView = null;
			// Binds with BIND_AUTO_CREATE when not yet bound. The pending flag keeps
			// onStart from binding a second time.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtone type 1 a phone radio. The first failure shows a long toast; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, new Object[] {
									getRingtoneTypeName(ringtoneType)
								}), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, new Object[] {
						getRingtoneTypeName(ringtoneType)
					}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts 1, 2 and 4 only; any other type throws, for example 3 gives IllegalArgumentException
	 * "Invalid type: 3". Callers map request type 3 to 4 before calling.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;

		switch (ringtoneType) {
		case 1:
			nameResId = R.string.ringtone;
			break;
		case 2:
			nameResId = R.string.notification_sound;
			break;
		case 4:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameResId);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager a new, empty playlist with this screen's id and settings, then asks it to
	 * fill that playlist from four resource arrays and save it to the playlist file.
	 * PLAYLIST_EXPANDED later adopts the result and hides the spinner started here, and an
	 * ERROR_EXPANDING error hides it too.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast11058_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id as the playlist built in onCreate.
		expander.id = "Podcast11058/podcast_playlist_26";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11058_Episode";
		Podcast11058_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast11058_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast11058_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast11058_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast11058_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11058_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as its listeners and the cache service,
	 * possibly null, as snapshot; later calls only swap in the playlist and snapshot. Auto-play
	 * then runs if the service is stopped, or paused on another list. Without a service nothing is
	 * consumed, leaving auto-play to onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter episodeAdapter;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11058));
		} else {
			episodeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					episodeAdapter.setCacheSnapshot(cacheService);
				}
			}
		}

		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// The condition groups as stopped, or paused and not on this list. Example: paused
				// on another list starts autoPlayTrack; paused on this list does not, yet
				// autoPlayTrack is cleared either way.
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingList) {
						playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingList) {
						playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, so playlists built or expanded here start unshuffled.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shufflemode;
	}

	/**
	 * Reads "listIndex" from this activity's preferences, 0 when absent, and scrolls there;
	 * saveScrollPosition writes it.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, storing NO_POSITION as 0, plus the playlist's playback
	 * state name and current index. Called from onPause and before a refresh, so the list comes
	 * back at the same row.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether or not it is playing. Prev, next,
	 * shuffle and AudioServiceReceiver use it to decide whether to act through the service.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}

	//
	// Environment helpers
	//

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings permission to grant, so the answer is true.
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as telephony
	 * present.
	 */
	private boolean hasTelephony() {
		boolean telephonyPresent;
		TelephonyManager telephonymanager;
		telephonyPresent = true;
		telephonymanager = (TelephonyManager) getSystemService("phone");
		if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			telephonyPresent = false;
		}
		return telephonyPresent;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With no refresh item yet, the request is kept in progressPending and onCreateOptionsMenu
	 * starts the spinner when it builds the item.
	 */
	private void showRefreshProgress() {
		boolean stillPending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			stillPending = false;
		} else {
			stillPending = true;
		}
		progressPending = stillPending;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before SAVE
	 * starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.action.SAVE",
			null, this, Podcast11058_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11058_playlist.json");
		Podcast11058_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored. The episode screen gets the
	 * position as TRACK_INDEX and the playlist through the manager's static slot, and opens only
	 * after AdLoader's interstitial step; CLEAR_TOP reuses an existing episode screen.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast11058_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11058_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
	}

	/**
	 * Each entry's group id names the action and its item id is the row position, which
	 * onContextItemSelected decodes. Remote items that are neither local nor cached get download
	 * and stream entries from their cache state; the rest get play controls from the playlist's
	 * playback state. Example: a remote item in STREAMING state gets download but neither
	 * download-and-play nor stream.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextmenu.setHeaderTitle(audioItem.title);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// isCurrent stays true only when the service holds this list and this row is its
				// current index.
				boolean isCurrent = true;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isCached(audioItem.uri)) {
					if (downloadsEnabled) {
						CacheItem.CacheState status;
						boolean canDownload = cacheService != null
							&& (status = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING;

						if (canDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								contextmenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamStatus;
					boolean canStream = cacheService != null
						&& (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
						&& streamStatus != CacheItem.CacheState.DOWNLOADING
						&& streamStatus != CacheItem.CacheState.DOWNLOADED
						&& streamStatus != CacheItem.CacheState.PLAYING;

					if (canStream) {
						contextmenu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}

					// Pause is offered while playing; stop, and rewind when past position 0, while
					// playing or paused. Other rows get rewind when the cache has saved progress
					// above 0.
					if (isCurrent && audioService.isPlaying()) {
						contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}

					// Reads playlist.playbackState, which attachPlaylistToService copies from the
					// service, instead of querying the service.
					AudioService.PlaybackState playbackstate = playlist.playbackState;
					if (!isCurrent || playbackstate != AudioService.PlaybackState.Playing) {
						contextmenu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (playbackstate == AudioService.PlaybackState.Playing || playbackstate == AudioService.PlaybackState.Preparing) {
							contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackstate != AudioService.PlaybackState.Stopped) {
							contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && cacheService.isCached(audioItem.uri)) {
						contextmenu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info and share are added for any valid position, even without the cache
			// service.
			contextmenu.add(6, position, 0, R.string.track_info);
			if (shareEnabled) {
				contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11058_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The result code is not consulted; the setting is read back directly. The pending ringtone
	 * request continues only if both pending values are set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Still not allowed, so the pending request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends its current index, 0 without a playlist.
	 * Pause and stop act on whatever the service plays. Prev and next go through the service when
	 * it holds this list; otherwise they move this playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11058");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shufflemode;
				String message;
				// Without a playlist getShuffleMode gives SEQUENTIAL, so the first press turns
				// shuffle on.
				if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					shufflemode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shufflemode;
				}
				if (isPlayingThisPlaylist()) {
					// The service's playlist may be a different object from this one, so it is
					// updated too.
					audioService.getPlaylist().shuffleMode = shufflemode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so a press selects ONE_TRACK.
				Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatmode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Decodes entries from onCreateItemContextMenu: the item id is the row position and the group
	 * id the action. Only download-and-play and the two play groups log a play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// -1 is no track index from onCreateItemContextMenu, so it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(menuitem);
		}

		int groupId = menuitem.getGroupId();
		// Shows the progress dialog; its onPrepareDialog starts the lookup for pendingInfoItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		boolean logPlay = false;
		switch (groupId) {
			case 1: {
				if (ringtonePermissionPending) {
					// Write-settings access is obtained before the storage permission; both steps
					// carry the same type and position.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (notificationPermissionPending) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (alarmPermissionPending) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String currentTrackDescription = getTrackDescription(audioItem);
							if (currentTrackDescription.length() == 0) {
								// Falls back to the listening_to text built around the app name.
								currentTrackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", currentTrackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int idx = RequestCodes.next();
						PendingIntent pendingintent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, idx);
						if (pendingintent != null) {
							if (cacheService != null) {
								// A bound cache service is called directly; otherwise the same
								// download goes as a DOWNLOAD intent that starts the cache
								// service, with AUTOPLAY set and the play pending intent attached.
								cacheService.downloadFile(audioItem.uri, false, true, pendingintent);
							} else {
								Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingintent);
								startService(intent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only remote, non-live items are downloaded; others fall through with no
					// message.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(audioItem.uri, false);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				logPlay = true;
				break;
			}
			case 16: {
				// Pause and stop act only when the row is the current track of the list the
				// service holds.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				boolean modified = false;
				if (audioService != null && playlist != null) {
					// Current row: the service seeks to 0 and the saved progress is reset. Any
					// other row: only the saved progress is reset, which needs the cache service.
					// Rows are redrawn if either changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						modified = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						modified = true;
					}

					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuitem);
			}
		}

		if (logPlay) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast11058");
		}
		return true;
	}

	/**
	 * Sets up the list, restores saved state and reads AutoPlayTrack before choosing the playlist
	 * source. With the manager idle, an expandable playlist is loaded from its saved file, with
	 * maximum age 0 while track info is shown or fetched and one day otherwise, and a plain one is
	 * built from resource arrays at once. With the manager busy, its broadcast will deliver the
	 * list.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		boolean showingTrackInfoFromBundle;

		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11058_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getThemeColor(this);
		}

		showingTrackInfoFromBundle = false;
		if (bundle != null) {
			// A pending lookup restored from the bundle counts as showing track info, which sets
			// the maximum age to 0 when the playlist is loaded below.
			showingTrackInfoFromBundle = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoFromBundle;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showingTrackInfoFromBundle = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (!Podcast11058_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11058_track_types, R.array.Podcast11058_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				if (showingTrackInfoFromBundle || showingTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11058/podcast_playlist_26";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast11058_track_files, R.array.Podcast11058_track_titles, R.array.Podcast11058_track_descriptions, R.array.Podcast11058_track_types);
				tracks.type = Playlist.PlaylistType.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11058_Episode";
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A recreated screen keeps its restored flags; a fresh one recomputes them while the
			// manager is still working, and an expansion in progress shows the spinner.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11058_track_types, R.array.Podcast11058_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11058_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE; the rotation is recorded when a display is
		// available.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * TRACK_INFO_DIALOG inflates the view kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads; OK or cancel ends showingTrackInfo. GETTING_TRACK_INFO_DIALOG is
	 * an indeterminate progress dialog; cancelling it stops a running lookup and removes the
	 * dialog, so the next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case (TRACK_INFO_DIALOG): {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case (GETTING_TRACK_INFO_DIALOG): {
				ProgressDialog progressdialog = new ProgressDialog(this);
				dialog = progressdialog;
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Pins share to the toolbar with its icon or removes it, keeps refresh only when
	 * needRefreshAction is set, and starts a spinner that was requested before the item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	/**
	 * The banner load is repeated when the superclass reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat entries go through setRepeatMode without a toast. Shuffle entries change both
	 * playlists yet report unhandled, so the superclass also sees them. Refresh saves the scroll
	 * position before expanding, so refreshList returns to the same row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		// handled is 1 for a handled item, and 0 passes it to the superclass. Repeat entries count
		// as unhandled without a playlist.
		int handled = 1;
		switch (menuitem.getItemId()) {
			case (R.id.repeat_mode_off): {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = 0;
				}
				break;
			}

			case (R.id.repeat_mode_single): {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = 0;
				}
				break;
			}

			case (R.id.repeat_mode_all): {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = 0;
				}
				break;
			}

			case (R.id.shuffle_mode_off): {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				handled = 0;
				break;
			}

			case (R.id.shuffle_mode_on): {
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				handled = 0;
				break;
			}

			case (R.id.share): {
				String text = "";
				// While the service is active the text is listening_to applied to its now-playing
				// text, skipped when that equals no_track, then a space and the current item's
				// uri. Otherwise it is the current item's description, and an empty result falls
				// back to the app name.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getTrackDescription(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				break;
			}

			// The same test onPrepareOptionsMenu uses for this item's visibility; a toast answers
			// when it fails.
			case R.id.goto_current_track: {
				boolean shown = false;
				if (playlist != null && audioService != null) {
					boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playingList && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast11058_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast11058_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						shown = true;
					}
				}

				if (!shown) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11058");
				break;

			default:
				handled = 0;
				break;
		}
		return handled != 0 || super.onOptionsItemSelected(menuitem);
	}

	/**
	 * Saves the scroll position and playback details on each pause and clears retainingConfig,
	 * which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * TRACK_INFO_DIALOG: fills the title, falling back to track_has_no_title, and shows the
	 * heading, divider and text of the artist, album, year, server and description sections only
	 * when their string is non-empty, else sets them GONE. GETTING_TRACK_INFO_DIALOG: starts the
	 * lookup for pendingInfoItem, which ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the saved offset is applied later on the UI thread rather
							// than before the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem itemFromQueue = pendingInfoItem;
			if (itemFromQueue != null) {
				// A live stream is queried with Downloader only when its uri differs from
				// lastBadHtml; otherwise the dialog opens at once with an empty result.
				if (itemFromQueue.type.isLiveStream()) {
					if (isNewBadHtml(itemFromQueue.uri)) {
						pendingInfoItem = itemFromQueue;
						TrackResolveListener resolveListener = new TrackResolveListener(this, itemFromQueue);
						Downloader downloader = new Downloader(resolveListener);
						trackInfoTask = downloader;
						downloader.execute(new String[] {itemFromQueue.uri});
					} else {
						showTrackInfo(itemFromQueue, DownloadResult.empty());
					}
				} else {
					pendingInfoItem = itemFromQueue;
					TrackInfoListener infoListener = new Podcast11058TrackInfoListener(this, itemFromQueue);
					// Bundled assets are read through an AssetFileDescriptor; any other item is
					// read from its uri by StreamInfoTask.
					if (itemFromQueue.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String fileName = itemFromQueue.uri;
							String folder = playlist.folder;
							// Prefixes the playlist folder: folder "audio" and uri "a.mp3" open
							// "audio/a.mp3"; a null or empty folder uses the uri alone.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							AssetFileDescriptor[] params = new AssetFileDescriptor[]{fd};
							assetTask.execute(params);
						} catch (IOException exception) {
							// A missing or unreadable asset clears the lookup and posts
							// ShowTrackTask for the item.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackTask(this, itemFromQueue));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(new String[]{itemFromQueue.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = false;
		MenuItem menuitem = menu.findItem(R.id.goto_current_track);
		if (menuitem != null) {
			if (playlist != null && audioService != null) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playingList && currentTrack != -1) {
					visible = true;
				}
			}
			menuitem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request codes 1 to 3 come from requestStoragePermission, and 3 maps to ringtone type 4.
		// A grant is a non-empty result whose first entry is PERMISSION_GRANTED. An empty
		// array from an interrupted request does nothing. The pending values are cleared on every
		// path, including codes handled by the superclass.
		switch (requestCode) {
		case 1:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists the manager's stored status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day maximum age, and other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playliststatus = Podcast11058_PlaylistManager.readStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playliststatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate. The info dialog's scroll offset is read from the live view
	 * only while the dialog is shown; otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, since the pending flag blocks a second bind before the
	 * callback, and both starts and binds the cache service, the start keeping it running after
	 * onStop unbinds. If the cache service is still bound, the cache files are selected and merged
	 * again instead. Each receiver is registered only while its field is null, and onStop
	 * unregisters and nulls it, keeping starts and stops paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioBound && !cacheBindPending) {
			cacheBindPending = true;

			Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (audioBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast11058_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new Podcast11058.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Podcast11058.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Podcast11058.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Podcast11058.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the audio service, clears the adapter's snapshot and requests a cache
	 * save while cacheService is still set, then unbinds the cache service and removes the
	 * receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast11058_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// The adapter drops its snapshot before cacheService is nulled, so no row reads the
		// unbound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}

		// Runs before unbinding; cacheService is null here if the cache service never connected.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (audioBound) {
			unbindService(cacheConnection);
			audioBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A vibrant value of -1 is ignored and the previous swatch kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
		if (vibrant != -1) {
			toolbarSwatch = vibrant;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the
	 * default shuffle, hand it to the service and redraw; LOADED also saves it back. NOT_LOADED
	 * falls back to expanding from resources, and ERROR with status ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = true;
			if ("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: no sync without a service, or
				// when the service holds a list different from the old one; an empty service
				// playlist still syncs.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11058_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					attachPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					if (syncService) {
						// audioService is non-null here, since syncService is false whenever it is
						// null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11058_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					attachPlaylistToService(playlist);
					refreshList();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.garvalix.alquranfull.quranmp3.Podcast11058.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name makes valueOf throw IllegalArgumentException.
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
					switch (playliststatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results; neither changes this screen's
	 * state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this list. STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR shows
	 * its message in the track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the uri belongs to this
	 * list. LOADED for one of the two cache files starts a new sync and redraws. ERROR toasts a
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String downloadedUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (downloadedUri != null && downloadedUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(downloadedUri);
				}
			} else {
				if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					String downloadedUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
					if (downloadedUri != null && downloadedUri.length() > 0 && playlist != null) {
						playlist.indexOfUri(downloadedUri);
					}
				} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
					String downloadedUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
					if (downloadedUri != null && downloadedUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(downloadedUri) != -1) {
						Toast.makeText(Podcast11058.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
					// The names match those passed to selectFile and loadAndMerge.
					if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11058_cache.dat"))) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute(new Void[0]);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
					} else {
						if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
							String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
							if (errorMessage != null && errorMessage.length() > 0) {
								Toast.makeText(Podcast11058.this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles every cache entry of this playlist with the files on disk and with what the audio
	 * service is doing. It returns true when any entry changed, so onPostExecute redraws the list
	 * once rather than once per change. It runs off the main thread, reads the playlist and
	 * audioService fields directly, takes cacheService once, and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		/**
		 * With the audio service bound, each entry is reconciled with disk, queued downloads are
		 * resubmitted, PLAYING or STREAMING marks on tracks not playing from this list become
		 * STOPPED, and the playing track gets its live state. Without the service only the disk
		 * step runs. Example: a DOWNLOADED, unpinned entry whose file exists is pinned; if the
		 * file is missing its state becomes NONE.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean active = false;
			// Read once, since onStop clears the field while this pass may still be running.
			final AudioCacheService cacheService = Podcast11058.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean fileStorageReady = StorageUtils.isStorageAvailable();
				boolean networkReady = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem pinnedItem;
					// itemActive only counts together with playing, so the empty item used for
					// another list cannot change the outcome.
					if (playing) {
						pinnedItem = audioService.getCurrentItem();
					} else {
						pinnedItem = AudioItem.empty();
					}
					int trackCount = playlist.size();
					int trackIndex = 0;
					while (trackIndex < trackCount && !isCancelled()) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean itemActive = item.isSameAs(pinnedItem);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned.
								if (cacheItem.pinned) {
									if (!(fileStorageReady && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(uri, false);
										active = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileStorageReady && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									active = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued remote, non-live items are handed to the downloader
								// again.
								if (networkReady && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!playing || !itemActive)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									active = true;
								}
							}

							// The playing track's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playing && itemActive) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									// Neither playing nor paused: no state is written, and the
									// index is advanced here because continue skips the increment
									// at the loop's end.
									trackIndex++;
									continue;
								}

								cacheService.setStatus(uri, state);
								active = true;
							}
						}
						trackIndex++;
					}
				} else {
					int trackCount = playlist.size();
					int trackIndex = 0;
					while (trackIndex < trackCount && !isCancelled()) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;

							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(fileStorageReady && cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(uri, false);
										active = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileStorageReady && cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									active = true;
								}
							}
						}
						trackIndex++;
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return active;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isActive = (Boolean) result;
			// Redraws once, and only when a pass that was not cancelled changed something.
			if (!isCancelled() && isActive && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
