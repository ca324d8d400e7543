/*
 * Presents a podcast's track list in a RecyclerView and drives playback and downloads through two
 * bound services, an audio playback service and an audio cache service. onStart binds both and
 * registers local broadcast receivers; the service callbacks, those receivers and the background
 * CacheSyncTask keep the activity's playlist, the service's playlist and each track's cache record
 * in step, and onStop undoes every binding and registration. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved as JSON by a separate playlist manager
 * service, which reports back by broadcast and hands lists over through its static current
 * playlist. Context-menu actions play, download, rewind, delete or share a track, or set it as a
 * ringtone, notification or alarm sound after write-settings and storage permission checks.
 */
package com.garvalix.alquranfull.quranmp3;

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
import android.media.RingtoneManager;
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
 * Transport buttons arrive through onClick, row taps through onItemClick and long presses through
 * onCreateItemContextMenu, whose menu items come back to onContextItemSelected.
 */
public class Podcast11054 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu adds neither
	 * "Download" nor "Download and play".
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Shared by all instances; isParentReachable passes this activity and the string "material" to
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text put in the track title view; it is written to and read back from the instance
	 * state so an error message survives recreation.
	 */
	private String statusText;

	/**
	 * Set only by the connection callback and cleared in onDestroy; binding is asynchronous, so
	 * every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The connected and bind-requested pair lets onStart bind only once while a bind is still
	 * pending; onStop clears both after unbinding.
	 */
	private boolean audioCacheConnected;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recent sync task; startCacheSync replaces the reference each time, and onStop cancels
	 * only the task held here.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The info dialog (id 2) fills itself from the trackInfo fields; showTrackInfoDialog sets them
	 * and the instance state carries them across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog (id 3) shows; non-null on
	 * save marks a fetch in progress for onCreate.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewTrackHtml treats a URI equal to this value as not new, so onPrepareDialog skips the
	 * live-stream download for it; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist must come from the manager service rather than the resource arrays;
	 * it enables the refresh item, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * startRefreshProgress needs this menu item; before the menu exists, progressPending records
	 * the request and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own instance when both hold the same playlist, so changes
	 * to the current index or modes made here reach the service as well.
	 */
	private Playlist playlist;
	private CacheSource currentCacheEntry;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int toolbarSwatch;

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme.
	 */
	int themeColor = -1;
	/**
	 * Carries the sound type (1 ringtone, 2 notification, 3 alarm) and the row across permission
	 * dialogs, the system settings screen and the result callbacks; -1 means nothing pending, and
	 * every exit path resets both to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int customColor = -536870913;
	private int customTextColor = -536870913;

	private boolean audioServiceConnected = false;
	private boolean serviceBindRequested = false;
	private boolean allowRingtoneSet = false;
	private boolean allowNotificationSet = false;
	private boolean allowAlarmSet = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean timeVisible = false;
	private final Handler uiHandler = new Handler();

	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Row to start once the service and playlist are both ready, taken from the "AutoPlayTrack"
	 * extra; -1 means none. The connection callback and setupAdapter each consume it and reset it
	 * so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, a service with no playlist is given this one, while a service already holding
	 * the same playlist is adopted so both share one instance; a service playing some other
	 * playlist is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceConnected = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this list, with player type 2 and caching on.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else {
					// Adopting the service's instance keeps its current index and playback state;
					// the adapter is pointed at it so rows show that state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Runs only when a playlist exists and the cast produced a service, so cache
				// states are reconciled against the live player.
				startCacheSync();
				// A requested row wins over autoPlayFirst; both are cleared afterwards so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Makes onPrepareOptionsMenu recompute whether "go to current track" is visible now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioServiceConnected = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheConnected = true;
			// The shared cache file is selected first and this podcast's own cache file merged
			// into it; onStart repeats the same pair when already connected, and the LOADED
			// broadcast for either name triggers a new sync.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11054_cache.dat");
			// Caching is turned on in the service only while it plays this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			// The adapter reads download status from the snapshot, so it gets the live service as
			// soon as it is bound.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheConnected = false;
			// Dropping the adapter's snapshot stops rows from reading cache state from a service
			// that is gone.
			currentCacheEntry = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSource) null);
			}
		}
	};

	// Toggles the current-time view so that it blinks
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and time text every second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar is set to it anyway and the time
				// text shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Reschedules itself only while playing, so the loop ends by itself on pause or
				// stop and has to be posted again to restart.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Used by "Download and play" so the cache service can start playback when the download ends;
	 * callers pass a fresh request code so this PendingIntent is not matched with an earlier one
	 * whose intent differs only in extras.
	 */
	static PendingIntent getServicePendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, itemIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * The PLAY intent carries the row, player type 2, the playlist id when there is a playlist,
	 * the manager's action prefix and a title only when it is non-empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
		Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", itemIndex);
		playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11054_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}
		// Pass a PendingIntent so the service can have the playlist loaded again if needed
		Intent loadIntent = Podcast11054_PlaylistManager.createLoadIntent(context, "Podcast11054_playlist.json");
		PendingIntent loadPI = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPI);
		return playIntent;
	}

	/**
	 * Builds the share text: the title, then album, artist and date in parentheses joined by
	 * commas, then the URI. For example title "Intro" with artist "Qari" and no album or date
	 * gives "Intro (Qari) " followed by the URI. With no title only the URI is used, and with
	 * neither the result is the listening_to text around an empty string.
	 */
	private String describeTrack(AudioItem track) {
		String title = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				title = track.title;
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							// The date text is parsed by DateParser and formatted as an
							// abbreviated date for the device locale.
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasYear) {
							Date date = DateParser.parse(year);
							title = title + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = title + ")";
				}
				// The title is non-empty on this path, so a single space always separates it from
				// the URI.
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + track.uri;
			} else if (track.uri != null && track.uri.length() > 0) {
				title = track.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The pending pair is stored first because the permission answer arrives later in
	 * onRequestPermissionsResult, which needs the row. If the permission is already granted the
	 * sound is set at once and the pair cleared; otherwise a rationale dialog or the system
	 * request runs.
	 */
	private void setSoundWithStoragePermission(int group, int itemIndex) {
		pendingPermissionGroup = group;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The group number doubles as the request code, so
							// onRequestPermissionsResult's cases 1 to 3 map straight back to the
							// sound type.
							ActivityCompat.requestPermissions(Podcast11054.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionGroup);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionGroup = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						clickListener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Same request-code rule as in the rationale branch: the group is passed as the
				// request code.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
			}
		} else {
			switch (group) {
			case 1:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionGroup = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * fall back to expandPlaylist. onCreate and onRestart pass one day (86,400,000 ms = 24 × 60 ×
	 * 60 × 1000) as the maximum age, and onCreate passes 0 while track info is open.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent load = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.action.LOAD", null,
				this, Podcast11054_PlaylistManager.class);
		load.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11054_playlist.json");
		load.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * Called when a details fetch ends. uiHandler was created with the activity on its thread, so
	 * the posted work runs there whatever thread makes this call.
	 */
	void showTrackInfoDialog(AudioItem track, final DownloadResult details) {
		trackInfoTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			final AudioItem item = track;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// it fresh, with a new cancel listener, next time.
					removeDialog(3);
					Context context = Podcast11054.this;
					String newline = System.getProperty("line.separator");
					// With real details the stream's song title is appended after a blank line and
					// the status, listener, peak, maximum and bitrate lines fill the shoutcast
					// section; otherwise that section is empty and onPrepareDialog hides it.
					if (details != null && details != DownloadResult.empty()) {
						trackInfoTitle = details.getSongTitle().length() > 0
								? item.title + newline + newline + details.getSongTitle()
								: item.title;
						trackInfoShoutcast = context.getString(details.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ context.getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + newline
								+ context.getString(R.string.metadata_peak_listeners, details.peakListeners) + newline
								+ context.getString(R.string.metadata_max_listeners, details.maxListeners) + newline
								+ context.getString(R.string.metadata_bitrate, details.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so their sections are hidden rather than
					// showing an earlier track's values.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The new dialog starts at the top; onPrepareDialog scrolls to this value.
					trackInfoScrollY = 0;
					// onPrepareDialog fills the dialog only while this is true, so it must be set
					// before showDialog.
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * the preferences file named for SoundBoardActivity. A single toast is reused so rapid taps
	 * replace the text instead of queueing several messages.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
	 * OK and Cancel share one listener that tells them apart by the button argument; back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it. It runs on CacheSyncTask's thread, and reading the field once into a
	 * local keeps a null written by onStop between check and use from reaching the call.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Null gives false; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * OK opens the system write-settings screen for this package; onActivityResult then checks the
	 * grant and continues with the storage permission using the pending pair. Cancel or back
	 * clears the pair.
	 */
	private void showWriteSettingsDialog(int type, int itemIndex) {
		pendingPermissionGroup = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionGroup = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service or the new list is missing nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service holds an instance other than the old list, it is updated only
				// if it is the same playlist as the new one; a different podcast playing in the
				// service makes this return without touching it.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item there is the one it is playing.
					// Otherwise the playing item is looked up in the new list by item and then by
					// URI, and a failed lookup leaves -1, which is not applied.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Playback state is copied even when the old list was identical, so the new list's
				// rows show the service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list whenever it did not return early, including when
			// it had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		statusText = text;
		// Looked up lazily; onStop and playTrackAt null this field so the next call finds the view
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up lazily, the same way as the title view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index, reads the row from the adapter and, when both the row and the
	 * service exist, hands the playlist to the service and sends PLAY for that row. Without the
	 * adapter or the service only the index changes.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(itemIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", itemIndex);
			if (audioCacheService != null) {
				// Saved progress for the URI resumes the track where it stopped; a negative value
				// means none is stored and no seek is sent.
				int seekPosition = audioCacheService.getProgress(track.uri);
				if (seekPosition >= 0) {
					playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
				}
			}
			startService(playIntent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// Binding after startService lets the activity reach the service this start may have
			// created.
			if (!audioServiceConnected) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for ringtones only, the device has telephony; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
	 * the type, and answers through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemIndex)) {
					track = playlist.getItem(itemIndex);
				}
				if (track != null) {
					if (!track.type.isLiveStream()) {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneService = new Intent(this, SetRingtoneService.class);
							ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
							ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneService);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		int resLabel = -1;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resLabel = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resLabel = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resLabel = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resLabel);
	}

	/**
	 * Called from both connection callbacks and from the cache LOADED broadcast. execute uses
	 * AsyncTask's default serial executor, so overlapping syncs run one after another rather than
	 * at once.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this same playlist. State changes refresh
	 * all rows, position changes move the seek bar and time text (only once a seek bar exists),
	 * and errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int reportedPlayerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter scrollerAdapter = recyclerView.getAdapter();
				if (scrollerAdapter != null) {
					scrollerAdapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts whatever the playlist. A deletion is announced only when its URI
	 * is in this playlist, and LOADED triggers a new sync and refresh only for the two cache files
	 * this activity loads.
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
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String sourcePath = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (sourcePath != null && sourcePath.length() > 0 && playlist != null) {
					playlist.indexOfUri(sourcePath);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String sourcePath = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (sourcePath != null && sourcePath.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(sourcePath);
					if (trackIndex != -1) {
						Toast.makeText(Podcast11054.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11054_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0) {
					Toast.makeText(Podcast11054.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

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
	 * LOADED and EXPANDED install the manager's list as the new playlist; NOT_LOADED falls back to
	 * expandPlaylist so a missing or stale saved list is rebuilt; EXPANDED and an ERROR_EXPANDING
	 * error both stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, while the check still compares against the
				// old list. updateService stays true only when the service exists and holds no
				// playlist or the old one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				// Each new list gets repeat OFF and the shuffle mode from getCurrentShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Podcast11054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync must run before the adapter is reset so the rows show the service's
					// index and state from the start.
					syncWithServicePlaylist(playlist);
					setupAdapter();
					// Saving also publishes the list as the manager's current playlist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for LOADED, decided before the old playlist is replaced; an
				// expanded list is not saved here.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Podcast11054_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else {
				if ("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.ERROR".equals(action)) {
					String playlistStatusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
					if (playlistStatusName != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus constant, so the manager must send an exact constant
						// name.
						PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
						switch (status) {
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
	}

	/**
	 * Reconciles each track's cache record with the files on disk and with the player off the UI
	 * thread. With a service it also starts queued downloads and marks the current track playing,
	 * streaming or paused; without one it only fixes downloaded and pinned flags. It returns
	 * whether any record changed, and onPostExecute refreshes the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Read once so a null written by onStop during the loop cannot reach the calls below.
			final AudioCacheService audioCacheService = Podcast11054.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = StorageUtils.isStorageAvailable();
				boolean downloadsEnabled = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the empty item stands in, so no row matches as the
					// current item.
					AudioItem trackInfo = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					changed = false;
					// Checking isCancelled on each pass lets onStop's cancel end the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String sourcePath = audioItem.uri;
							boolean sameItem = audioItem.isSameAs(trackInfo);
							if (audioCacheService.containsItem(sourcePath)) {
								CacheItem item = audioCacheService.getItem(sourcePath);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned; an unpinned DOWNLOADED entry is pinned
								// when its file exists and reset to NONE when it does not. For
								// example, a downloaded file deleted outside the app ends as NONE,
								// so the record no longer reports it as downloaded.
								if (item.pinned) {
									if (!(cacheEnabled && isCachedFilePresent(item.fileName))) {
										audioCacheService.setPinned(sourcePath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFilePresent(item.fileName)) {
										audioCacheService.setPinned(sourcePath, true);
									} else {
										audioCacheService.setStatus(sourcePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued entries start downloading here, but only for remote
								// tracks that are not live streams.
								if (downloadsEnabled && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !sameItem)) {
									audioCacheService.setStatus(sourcePath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; when stopped its state is left as it is.
							if (isCurrentPlaylist && sameItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState cacheState;
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setStatus(sourcePath, cacheState);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(sourcePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pinned and downloaded reconciliation runs; each
					// continue skips an entry that needs no change, so changed is set only when a
					// record was altered.
					int trackCount = playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String sourcePath = audioItem.uri;
							if (audioCacheService.containsItem(sourcePath)) {
								CacheItem item = audioCacheService.getItem(sourcePath);
								if (item.pinned) {
									if (cacheEnabled && isCachedFilePresent(item.fileName)) {
										continue;
									}
									audioCacheService.setPinned(sourcePath, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFilePresent(item.fileName)) {
										audioCacheService.setPinned(sourcePath, true);
									} else {
										audioCacheService.setStatus(sourcePath, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// No refresh after a cancel or when nothing changed.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only the write-settings request is handled. If the grant is now present, the sound request
	 * continues through the storage permission with the pending pair; otherwise the pair is
	 * cleared.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingItemIndex != -1) {
					setSoundWithStoragePermission(pendingPermissionGroup, pendingItemIndex);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service before starting it, which moves the service onto
	 * this podcast. Previous and next drive the service when it holds this playlist, and otherwise
	 * only move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index sent is the playlist's current index, which may be -1, and 0 only
					// when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast11054");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL. The
				// service's list is changed too when it holds this playlist.
				Playlist.ShuffleMode shuffleMode = (playlist != null ? playlist.shuffleMode : getCurrentShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleStatus = shuffleMode == Playlist.ShuffleMode.SHUFFLE
						? getString(R.string.audio_shuffle_is_on)
						: getString(R.string.audio_shuffle_is_off);
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (isCurrentPlaylistPlaying()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(shuffleStatus);
				toast.show();
			} else if (viewId == R.id.indicator_repeat) {
				int nextRepeatButtonTitle = -1;

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or null
				// mode as OFF, and toasts the new mode.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					nextRepeatButtonTitle = R.string.repeating_current_song;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(nextRepeatButtonTitle));
					break;
				case ONE_TRACK:
					nextRepeatButtonTitle = R.string.repeating_all_songs;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(nextRepeatButtonTitle));
					break;
				case ALL_TRACKS:
					nextRepeatButtonTitle = R.string.repeat_is_off;
					setRepeatMode(Playlist.RepeatMode.OFF, getString(nextRepeatButtonTitle));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Negative rows are ignored. The episode screen gets the row as TRACK_INDEX and reads the list
	 * from the manager's static current playlist, which is set here before launch; the start
	 * itself goes through AdLoader.runAfterInterstitial.
	 */
	@Override
	public void onItemClick(final int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11054_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast11054_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11054_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Context items carry the row in the item id and the action in the group id, as built by
	 * onCreateItemContextMenu; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info shows the progress dialog, whose onPrepareDialog starts the fetch for
		// pendingTrack.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// Each sound type first needs write-settings access; without it the settings dialog is
		// shown and the flow resumes later in onActivityResult.
		case 1:  // Set as ringtone
			if (allowRingtoneSet) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(1, position);
				} else {
					showWriteSettingsDialog(1, position);
				}
			}
			break;
		case 2:  // Set as notification sound
			if (allowNotificationSet) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(2, position);
				} else {
					showWriteSettingsDialog(2, position);
				}
			}
			break;
		case 3:  // Set as alarm sound
			if (allowAlarmSet) {
				if (canWriteSettings()) {
					setSoundWithStoragePermission(3, position);
				} else {
					showWriteSettingsDialog(3, position);
				}
			}
			break;
		case 4:  // Share
			// Shares describeTrack's text as plain text through the system chooser; toasts replace
			// it when there is no playlist or row.
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String desc = describeTrack(audioItem);
						if (desc.length() == 0) {
							desc = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", desc);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Remote non-live tracks only. The play PendingIntent goes with the download so playback
		// starts when it completes; when the cache service is not bound, the same request is sent
		// as a DOWNLOAD intent with the autoplay extras, which also starts that service.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pi = getServicePendingIntent(this, playlist, position, audioItem.title, requestCode);
					if (pi != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, pi);
						} else {
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						Analytics.logEvent("Podcast", "Play", "Podcast11054");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same as above but with autoplay off and no PendingIntent.
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri, false);
					} else {
						Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Stream and Play both go through playTrackAt with the row's saved progress.
		case 14: // Stream
			playTrackAt(position);
			Analytics.logEvent("Podcast", "Play", "Podcast11054");
			break;
		case 15: // Play
			playTrackAt(position);
			Analytics.logEvent("Podcast", "Play", "Podcast11054");
			break;
		case 16: // Pause
			// Pause and stop act only when the row is the service's current track in this same
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // Rewind
			// For the current row the service seeks to 0 and the saved progress is cleared; any
			// other row only has its saved progress cleared. The rows are redrawn only when
			// something was rewound.
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletion goes through the bound service, or as a DELETE intent that starts
					// it; the DELETED broadcast then shows the toast.
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the long-press menu for a valid row. A remote, non-local, uncached track gets
	 * download, cancel, stream, pause, stop and rewind items chosen from its cache state and the
	 * live player; any other track gets play, pause, stop, rewind and delete items based on the
	 * playlist's playback state. Cache items appear only while the cache service is bound; track
	 * info and share always appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.uri)) {
					if (downloadOptionsEnabled) {
						boolean canDownload;
						if (audioCacheService == null) {
							canDownload = false;
						} else {
							CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
							// Download is offered unless the track is already queued, downloading,
							// downloaded or playing.
							canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
									&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							// While the track streams only plain Download is added; with status
							// NONE both download items appear.
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream;
					if (audioCacheService == null) {
						canStream = false;
					} else {
						CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						// Rewind needs a player position past 0 for the current row, or a saved
						// progress above 0 for any other row.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only for the current row while its state is Playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(6, position, 0, R.string.track_info);
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Restores saved fields and reads the autoplay extra, then chooses how to get the playlist:
	 * wait for a load already running in the manager (showing the spinner if it is expanding), ask
	 * the manager to load the saved JSON for an expandable list, or build a fixed list from the
	 * resource arrays and show it at once.
	 */
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11054_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean restoringTrackInfo = false;
		if (inState != null) {
			// Track info is being restored when the dialog was open or a details fetch was in
			// progress at save time.
			this.showingTrackInfo = restoringTrackInfo = inState.getBoolean("ShowingTrackInfo");
			lastBadHtml = inState.getString("LastBad7Html");
			pendingTrack = (AudioItem) inState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			statusText = inState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// A load already running in the manager will broadcast its result, so no second load is
		// started.
		if (!Podcast11054_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11054_track_types, R.array.Podcast11054_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load a fresh playlist unless track info is being shown
				long timeThreshold = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo) {
					timeThreshold = 0L;
				}
				startPlaylistLoad(timeThreshold);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same playlist id string is used by expandPlaylist.
				expander.id = "Podcast11054/podcast_playlist_22";

				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast11054_track_files,
						R.array.Podcast11054_track_titles, R.array.Podcast11054_track_descriptions,
						R.array.Podcast11054_track_types);

				loaded.type = Playlist.PlaylistType.MANUAL;
				loaded.shuffleMode = getCurrentShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11054_Episode";
				playlist = loaded.build();
				setupAdapter();
			}
		} else {
			// Without saved state the flags are recomputed; with it they came from the bundle
			// above.
			if (inState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11054_track_types, R.array.Podcast11054_track_files);
			}
			if (Podcast11054_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clears showingTrackInfo so the dialog is not restored.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
	 * removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
		case 3:
			{
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar with its icon, or removed when hidden. The
	 * refresh item exists only for expandable playlists, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any details fetch; the service binding itself is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and re-expands the list. The repeat items need a playlist.
	 * Shuffle items return false so the superclass also sees them. Share uses the service's
	 * now-playing text and URI when it is active, otherwise the playlist's current track, falling
	 * back to the app name. "Go to current track" opens the episode screen only for this
	 * playlist's current row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollState();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast11054");
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on
					? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (isCurrentPlaylistPlaying()) {
				audioService.getPlaylist().shuffleMode = shuffleMode;
			}
			handled = false;
			break;
		case R.id.share:
			{
				String desc = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += track.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						desc = describeTrack(playlist.getCurrentItem());
					}
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", desc);
				startActivity(shareIntent);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				if (playlistPlaying && playlistTrackIndex != -1) {
					intent = new Intent(this, Podcast11054_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlistTrackIndex);
					Podcast11054_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (intent == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pause stores the scroll position so setupAdapter can restore it.
		saveScrollState();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields: the title falls back to track_has_no_title, and
	 * each section (artist, album, year, shoutcast, description) shows its heading, divider and
	 * text only when its string is non-empty, otherwise all three are GONE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView destText;
				View destView;
				destText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (destText != null) {
					destText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				destText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (destText != null) {
						destText.setText(trackInfoArtist);
						destText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (destText != null) {
						destText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				destText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (destText != null) {
						destText.setText(trackInfoAlbum);
						destText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (destText != null) {
						destText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				destText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (destText != null) {
						destText.setText(trackInfoYear);
						destText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (destText != null) {
						destText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				destText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (destText != null) {
						destText.setText(trackInfoShoutcast);
						destText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (destText != null) {
						destText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				destText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (destText != null) {
						destText.setText(trackInfoDescription);
						destText.setVisibility(View.VISIBLE);
						destView = trackInfoView.findViewById(R.id.scrollview);
						if (destView != null) {
							final ScrollView scrollView = (ScrollView) destView;
							// Posted so the scroll runs after the view has been laid out and its
							// content height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (destText != null) {
						destText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Without a pending track the progress dialog is removed and an error toast is shown.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// A live stream's details are downloaded by Downloader unless its URI equals
				// lastBadHtml, in which case the dialog opens at once with empty details. Each
				// branch returns, so the error runnable at the end runs only when there is no
				// pending track.
				if (track.type.isLiveStream()) {
					if (isNewTrackHtml(track.uri)) {
						pendingTrack = track;
						Downloader task = new Downloader(new Podcast11054TrackDownloadListener(this, track));
						trackInfoTask = task;
						task.execute(new String[] { track.uri });
						return;
					}
					showTrackInfoDialog(track, DownloadResult.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoListener listener = new Podcast11054TrackInfoListener(this, track);
				if (track.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						// An asset path gets the playlist folder as prefix, so folder "audio" and
						// URI "a.mp3" open "audio/a.mp3"; when the file cannot be opened, the task
						// is dropped and the track info is shown without it.
						String assetPath = track.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						task.execute(new AssetFileDescriptor[] { afd });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (uiHandler != null) {
							uiHandler.post(new Podcast11054ShowTrackInfoTask(this, track));
						}
						return;
					}
				}
				// Other tracks have their details read from their URI by StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { track.uri });
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Podcast11054ErrorRunnable(this));
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and it has a
	 * current row.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				if (playlistPlaying && playlistTrackIndex != -1) {
					visible = true;
				}
			}
			gotoMenuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound groups from setSoundWithStoragePermission; a grant sets
	 * the sound for pendingItemIndex and a denial does nothing. The pending pair is cleared for
	 * every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionGroup = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable lists only: an EXPANDED status on disk triggers a new expansion, and SAVED a
	 * reload with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus;
			playlistStatus = Podcast11054_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the new playlist and cache snapshot,
	 * then restores the saved scroll row. Autoplay starts only when the service is stopped, or
	 * paused on another playlist; for example, with the service paused on this same playlist
	 * nothing starts, but autoPlayTrack is still cleared so the request is consumed once.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this,
							this, playlist, audioCacheService,
							R.layout.podcast_list_row_podcast11054);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Start the requested track if nothing is playing or another playlist is paused
				int trackNumber = autoPlayTrack;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playFromBeginning = audioService.isStopped();
				boolean isAlreadyPlaying = audioService.isPaused();

				if (playFromBeginning || (isAlreadyPlaying && !samePlaylist)) {
					playTrackAt(trackNumber);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playFromBeginning = audioService.isStopped();
				boolean isAlreadyPlaying = audioService.isPaused();
				if (playFromBeginning || (isAlreadyPlaying && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The intent carries only the file name, so the list reaches the manager through
	 * setCurrentPlaylist, which must happen before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.action.SAVE", null,
				this, Podcast11054_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11054_playlist.json");
		Podcast11054_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Keys must match the ones onCreate reads, including "LastBad7Html". The scroll offset is
	 * taken from the live dialog only while it is showing; otherwise the last value is written
	 * under the other keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless already bound or pending. The cache
	 * service is both started and bound, so it keeps running after onStop unbinds; when it is
	 * still connected its two cache files are reloaded instead. Each receiver is registered on the
	 * local broadcast manager only when its field is null, pairing with the unregister and reset
	 * in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheConnected && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheConnected && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11054_cache.dat");
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync, unbinds
	 * both services, unregisters all four receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast11054_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
		}
		// The adapter loses its snapshot before the cache service is released, so rows never read
		// from an unbound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSource) null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheConnected) {
			unbindService(cacheServiceConnection);
			audioCacheConnected = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Before Android M no runtime grant exists, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony; otherwise
	 * PHONE_TYPE_NONE means it has none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With the menu item present the spinner is shown and nothing stays pending; without it
	 * progressPending stays true for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		progressPending = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int textColor) {
		// -1 leaves the previous swatch in place.
		if (primarySwatch != -1) {
			toolbarSwatch = primarySwatch;
		}
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// The row comes from this activity's own preferences file, defaulting to 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playback state name and current index are stored beside the scroll row.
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
	 * Publishes an empty playlist carrying the id, type, modes and episode class through the
	 * manager, then asks it to fill the list from the track resource arrays, save it to the JSON
	 * file and report PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until one of those
	 * broadcasts stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11054.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11054_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast11054/podcast_playlist_22";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11054_Episode";
		Podcast11054_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11054_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11054_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11054_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11054_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11054_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
}
