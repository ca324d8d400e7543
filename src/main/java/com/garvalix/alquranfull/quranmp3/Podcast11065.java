/*
 * Shows a podcast playlist in a RecyclerView and controls playback, downloads and ringtone setting
 * through background services. onCreate either asks Podcast11065_PlaylistManager to load a saved
 * JSON playlist, when the track resource arrays are expandable, or builds the playlist directly
 * from those arrays. The manager's local broadcasts then install the playlist, sync it with
 * AudioService and redraw the list. onStart binds AudioService and AudioCacheService and registers
 * four local receivers, and onStop saves state, unbinds and unregisters them, so the service
 * references are only set between those calls. A CacheRefreshTask matches each item's cache state
 * against files on storage and against what the audio service is playing.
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
 * Activity that shows the podcast playlist and controls its playback and caching.
 */
public class Podcast11065 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Update the current time every 1 second.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 1000L;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static ParentChecker parentReachability = new ParentChecker();
	/**
	 * Static switch read by onCreateItemContextMenu: while true, remote tracks that are not cached
	 * can offer the "download" and "download and play" entries.
	 */
	private static boolean downloadMenuEnabled = true;

    private String statusText;
	/**
	 * Taken from the binder in audioConnection and cleared in onDestroy; it stays null until the
	 * bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheStartRequested together stop onStart from starting and binding the cache
	 * service twice; onStop resets both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent cache reconciliation task; onStop cancels it before the cache service reference
	 * is dropped.
	 */
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose track info is being fetched for dialog 3; kept in the saved state under
	 * "GettingTrackInfo" so the fetch can resume after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write made on another thread is seen when hasNewHtml compares a live-stream
	 * URL against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need expanding through the playlist manager; it decides
	 * between loading and building in onCreate, and whether onStop and onRestart save or reload
	 * the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, refreshList or the audio connection starts
	 * track 0; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh animation that was asked for before the refresh menu
	 * item existed; refreshActionNeeded decides whether that menu item is kept at all.
	 */
	private boolean progressWhenReady;
	private boolean refreshActionNeeded;
	boolean showingTrackInfo;

    private int toolbarSwatch;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it from AppUtils, and the
	 * share fallback uses it to get the app name.
	 */
	int themeIndex = -1;
	/**
	 * pendingPermissionType holds 1 (ringtone), 2 (notification) or 3 (alarm) and pendingSoundType
	 * holds the track index, while a permission request is open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	private int pendingSeek = -536870913;

	private int lastSeek = -536870913;

	/**
	 * audioBound is true while audioConnection is connected; audioBindRequested stops onStart and
	 * playTrack from issuing a second bind before the first connects.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * These three flags gate context menu groups 1 to 3 in onContextItemSelected; while false
	 * those groups do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by blinkTimer on each run to alternate the current-time label between visible and
	 * hidden.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * runnables posted to it touch views on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by refreshList or by the audio connection, whichever finds the service and playlist
	 * ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wraps the play intent in a PendingIntent for AudioService. Callers pass a new request code
	 * each time so that pending intents for different tracks are not merged by the platform, which
	 * reuses a PendingIntent when request code and intent match.
	 */
	static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackNum, final String caption, final int requestCode) {
        final Intent playIntent = buildPlayIntent(context, playlist, trackNum, caption);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent aimed at AudioService carrying the track index, player type 2, the
	 * playlist id when a playlist is given, and the manager's prefix. It also nests a second
	 * PendingIntent that, when sent, starts the playlist manager's load of
	 * Podcast11065_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNum, String caption) {
		Intent result = null;
		result = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackNum);
		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11065_PlaylistManager.getPrefix());
		// The title extra is added only for a non-null, non-empty caption, so an empty title never
		// reaches the service as an extra.
		if (caption != null && !caption.isEmpty()) {
			result.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", caption);
		}
		final Intent loadIntent = Podcast11065_PlaylistManager.buildLoadIntent(context, "Podcast11065_playlist.json");
		final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		result.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return result;
	}

	/**
	 * Produces the share text from a track's fields. With a title, optional artist, album and date
	 * go in parentheses separated by commas, then a space and the URI; without a title only the
	 * URI is used. For title "Ep 1", artist "Ann", album "Live" and no date the inner text is "Ep
	 * 1 (Ann, Live) " followed by the URI. The result is always passed through the listening_to
	 * string resource.
	 */
	private String buildTrackDescription(final AudioItem selectedItem) {
		final StringBuilder trackDescription = new StringBuilder();
		if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
			final String artist = selectedItem.artist;
			final String album = selectedItem.album;
			final String year = selectedItem.date;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			final StringBuilder trackTitle = new StringBuilder(selectedItem.title);
			if (hasArtist || hasAlbum || hasYear) {
				trackTitle.append(" (");
				if (hasArtist) {
					trackTitle.append(artist);
					if (hasAlbum) {
						trackTitle.append(", ").append(album);
					}
					if (hasYear) {
						// The date string is parsed by DateParser and shown as a short abbreviated
						// date in the device locale, never as the raw string.
						final Date yearDate = DateParser.parse(year);
						trackTitle.append(", ").append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
				} else if (hasAlbum) {
					trackTitle.append(album);
					if (hasYear) {
						final Date yearDate = DateParser.parse(year);
						trackTitle.append(", ").append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
				} else if (hasYear) {
					final Date yearDate = DateParser.parse(year);
					trackTitle.append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				}
				trackTitle.append(")");
			}
			if (trackTitle.length() > 0) {
				trackTitle.append(" ");
			}
			trackTitle.append(selectedItem.uri);
			trackDescription.append(trackTitle);
		} else if (selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0) {
			trackDescription.append(selectedItem.uri);
		}
		return getString(R.string.listening_to, trackDescription.toString());
	}

	/**
	 * Second step of setting a sound: checks the storage write permission. Type doubles as the
	 * permission request code, so onRequestPermissionsResult can tell which sound was asked for;
	 * the pending fields are set first so that callback knows the track. When permission is
	 * already granted the sound is set at once and the pending state cleared.
	 */
	private void setSoundWithPermission(final int type, final int trackNum) {
		pendingPermissionType = type;
		pendingSoundType = trackNum;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees it, the permission is requested.
				final String msg = getString(R.string.file_save_permission_request);
				showChoiceDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingPermissionType as the request code; it equals the
								// type stored at the start of this method.
								ActivityCompat.requestPermissions(Podcast11065.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingSoundType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				// type is an app-defined int constant. The callback method gets the result of the request.
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Maps this activity's type codes 1, 2 and 3 onto the RingtoneManager ringtone,
				// notification and alarm types.
				case 1:
					setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting it only up to
	 * maxAgeMillis old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.action.LOAD", null, this, Podcast11065_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11065_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the track info dialog for an item once its metadata fetch has finished. The task and
	 * item are cleared first so onPrepareDialog does not start another fetch. The UI work is
	 * posted to the main-thread handler, because callers may run elsewhere; it closes progress
	 * dialog 3, fills the track fields and opens dialog 2, which onPrepareDialog populates from
	 * them.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Compared by reference with DownloadResult.empty(), the same placeholder that
					// onPrepareDialog passes when a live-stream URL is skipped.
					if (result != null && result != DownloadResult.empty()) {
						final String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// The fetched song title goes two line breaks below the item title,
							// for example "Radio" then a blank line then "Song name".
							Podcast11065.this.trackTitle = audioItem.title + newLine + newLine + result.getSongTitle();
						} else {
							Podcast11065.this.trackTitle = audioItem.title;
						}
						final StringBuilder shoutcast = new StringBuilder();
						shoutcast.append(getString(result.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcast.append(newLine).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						shoutcast.append(newLine).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						shoutcast.append(newLine).append(getString(R.string.metadata_max_listeners, result.maxListeners));
						shoutcast.append(newLine).append(getString(R.string.metadata_bitrate, result.bitrate));
						Podcast11065.this.trackShoutcast = shoutcast.toString();
					} else {
						Podcast11065.this.trackTitle = audioItem.title;
						Podcast11065.this.trackShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those three
					// sections of the dialog.
					Podcast11065.this.trackArtist = "";
					Podcast11065.this.trackAlbum = "";
					Podcast11065.this.trackYear = "";
					Podcast11065.this.trackDescription = audioItem.description;
					Podcast11065.this.trackInfoScrollY = 0;

					Podcast11065.this.showingTrackInfo = true;
					Podcast11065.this.showDialog(2);
					Podcast11065.this.hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE in the shared player preferences; commit writes synchronously. A single Toast is
	 * reused, so quick repeated taps replace its text instead of queuing several toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences playerPrefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (playerPrefs != null) {
			final SharedPreferences.Editor playerPrefsEditor = playerPrefs.edit();
			if (playerPrefsEditor != null) {
				playerPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				playerPrefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Checks whether the cached file with the given name exists in the cache folder.
	 */
	private boolean cachedFileExists(final String fileName) {
		// Returns false when the cache service is not bound or the file name is null or empty;
		// otherwise it checks the path the cache service builds for that name on storage.
		final AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than the one stored in lastBadHtml; a null URL gives false.
	 * onPrepareDialog uses it to decide whether to download live-stream metadata.
	 */
	private boolean hasNewHtml(final String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastBadHtml);
		}
		return result;
	}

	/**
	 * Both buttons share one click handler, which tells them apart by the which argument;
	 * cancelling through back or an outside touch goes to the cancel handler instead.
	 */
	private void showChoiceDialog(final String msg, final DialogInterface.OnClickListener clickHandler, final DialogInterface.OnCancelListener cancelHandler) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * First step when the app may not yet change system settings: after the user agrees, the
	 * system write-settings screen opens with request code 50. onActivityResult then rechecks the
	 * permission and continues into setSoundWithPermission with the stored type and track.
	 */
	private void setSoundWithWriteSettings(final int type, final int trackNum) {
		pendingPermissionType = type;
		pendingSoundType = trackNum;
		final String msg = getString(R.string.write_settings_permission_request);
		showChoiceDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingSoundType = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingSoundType = -1;
			}
		});
	}

	/**
	 * Brings the service's current track over to the new playlist when both show the same playlist,
	 * then hands the playlist to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands a newly loaded playlist to the audio service and keeps its current track.
		// Playlist.prepareComparison runs before the comparisons. If the service's playlist is a
		// different playlist, nothing is handed over. If it is the same playlist but not identical
		// to the one shown, the current index is moved: for example, when the service plays an
		// item now found at index 6 of the new list, indexOf or indexOfUri returns 6.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				if (!audioPlaylist.isIdenticalTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackNum = audioPlaylist.getCurrentIndex();
					// The service's stored index is kept only while it still points at the item
					// the service is playing; otherwise the item is looked up in the new list.
					if (trackNum == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackNum = newPlaylist.indexOf(currentItem);
							if (trackNum == -1) {
								trackNum = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackNum = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNum)) {
						newPlaylist.setCurrentIndex(trackNum);
					}
				}
				// Copied even when the playlists are identical, so the context menu sees the
				// service's real playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, so a first-loaded playlist is always
			// given to a bound service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and finds the title view lazily because
	 * playTrack and onStop clear the cached reference.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Starts playback of one track through AudioService. The item is looked up through the
	 * adapter, and without both an item and a bound service only the local index changes. When the
	 * cache service holds a saved position of zero or more, it is sent as SEEK_TO, so a track
	 * rewound to 0 restarts from its beginning. The same intent is used to bind when no binding
	 * exists yet.
	 */
	private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast11065.this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            // If the cache service has a saved position for the item, start playback from there.
            if (audioCacheService != null) {
                final int cachePosition = audioCacheService.getProgress(item.uri);
                if (cachePosition >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", cachePosition);
                }
            }
            startService(intent);
            // Cleared so that the title view is looked up again when needed.
			trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
	}

	/**
	 * Final step of setting a sound: checks storage, playlist, index and item type, then leaves
	 * the file work to SetRingtoneService. Live streams are refused, and a ringtone is refused
	 * when isNotGsmPhone is false. Each refusal shows a long toast naming the sound type.
	 */
	private void setAsSound(final int trackNum, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackNum)? playlist.getItem(trackNum) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm
	 * constants.
	 */
	private String getSoundTypeName(final int type) {
		int soundTypeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeResId);
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to expand the playlist into a list of items.
	 */
	private void expandPlaylist() {
		// Builds an empty playlist shell with this screen's id, manual type and repeat off, and
		// places it in the manager's static current-playlist slot, because the intent itself
		// carries no playlist. The intent then names the four resource arrays to fill it from and
		// asks for a save afterwards. The refresh animation runs until a PLAYLIST_EXPANDED
		// broadcast or an ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11065_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast11065/podcast_playlist_33";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11065_Episode";
		final Playlist newPlaylist = builder.build();
		Podcast11065_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11065_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11065_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11065_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11065_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11065_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Refresh the list after loading/expanding/caching.
	 */
	private void refreshList() {
		// Creates the adapter on the first call and afterwards only swaps in the new playlist and
		// cache snapshot. It then handles auto-play: an explicit autoPlayTrack wins over
		// pendingAutoPlay, and either plays only when the service is stopped, or paused on another
		// playlist, so a session in progress is not interrupted. autoPlayTrack is cleared after
		// one attempt whether or not it played. Without a bound service nothing is played here;
		// the audio connection retries once it connects.
		if (playlistView == null) {
			return;
		}
		final boolean newAdapter = playlistView.getAdapter() == null;
		if (newAdapter) {
			// A new adapter is given the cache service as it is at this moment, which is null when
			// onCreate builds the list before binding; cacheConnection supplies it later.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11065));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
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
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * Scroll the playlist view back to the saved index of the first completely-visible item.
	 */
	private void restoreScrollPosition() {
		// Reads the index saved by saveListState under "listIndex" in this activity's private
		// preferences; with none saved the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null ) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if( layoutManager != null ) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	
	/**
	 * Save the index of the first completely-visible item in the playlist view, along with the player
	 * state and current track, so that they can be restored later on.
	 */
	private void saveListState() {
		// Runs from onPause and before a refresh. findFirstCompletelyVisibleItemPosition gives
		// NO_POSITION when no row is fully visible, for instance on an empty list, and 0 is stored
		// instead. Player state and current track are written too, all in one synchronous commit.
		if( layoutManager != null ) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if( prefsEditor != null ) {
					prefsEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Determine whether the audio service holds the playlist that's shown in this activity.
	 *
	 * @return true if the service holds this playlist, false otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no write-settings permission, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true when the device reports any phone type other than PHONE_TYPE_NONE, and also
	 * when no TelephonyManager is available; setAsSound refuses a ringtone only when this returns
	 * false.
	 */
	private boolean isNotGsmPhone() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; a read-only mount or a missing card returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Start the progress animation on the refresh action if it's available, otherwise set the
	 * progressWhenReady flag so that it's started once the action is created.
	 */
	private void startRefreshAnimation() {
		// When the menu is not built yet the request is remembered in progressWhenReady, and
		// onCreateOptionsMenu calls this again once the refresh item exists.
		boolean waitForAction = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			waitForAction = true;
		}
		progressWhenReady = waitForAction;
	}

	/**
	 * Turn off the progress animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Invoke a background service to save the playlist.
	 */
	private void savePlaylist() {
		// Like expandPlaylist, the playlist goes to the manager through its static slot, with only
		// the file name in the intent; the PLAYLIST_SAVED reply needs no action here.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.action.SAVE", null, Podcast11065.this, Podcast11065_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11065_playlist.json");
		Podcast11065_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after any interstitial ad. A negative position
	 * is ignored. CLEAR_TOP brings back an existing episode screen instead of stacking another,
	 * and the playlist is passed through the manager's static slot because the intent carries only
	 * the index.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast11065_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11065_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
	}

	/**
	 * Builds the per-track menu. Each entry's item id is the track position and its group id is
	 * the action, which onContextItemSelected switches on: 4 share, 6 info, 11 download and play,
	 * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
	 * delete. Every cache-related entry needs a bound cache service; info and share appear for any
	 * valid position.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, non-local, not-yet-cached tracks get the download and stream entries;
				// all others take the play, pause and delete branch below.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadMenuEnabled) {
						final CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
						// For example, state NONE adds both "download and play" and "download",
						// while STREAMING adds only "download", since that track is already
						// playing from the network.
						final boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					final CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
					final boolean canStream = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// This branch decides pause and stop from the service's live isPlaying and
					// isPaused, while the other branch reads the playlist's copied playbackState.
					final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// This state is the copy syncServicePlaylist takes from the service, so it
					// matches the service only after the last sync.
					final AudioService.PlaybackState playerState = playlist.playbackState;
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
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
	 * Runs the cache reconciliation off the main thread and returns a Boolean telling whether any
	 * cache entry changed; onPostExecute redraws the list on the main thread only when it did.
	 */
	final class CacheRefreshTask extends AsyncTask {

		public CacheRefreshTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// onStop may clear the field while this runs, so the loops use one reference.
			final AudioCacheService audioCacheService = Podcast11065.this.audioCacheService;
			boolean result = false;
			if (playlist != null && audioCacheService != null) {
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				final boolean downloadsAllowed = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is compared
					// instead, so no row here is treated as the item now playing.
					final AudioItem nowPlayingItem = isThisPlaylist? audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(nowPlayingItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Reconciling rules: a pinned entry whose file is gone is
								// unpinned; an unpinned DOWNLOADED entry is pinned when its file
								// exists and reset to NONE when it does not. For example, a
								// DOWNLOADED file deleted outside the app becomes NONE and the row
								// loses its downloaded mark.
								if (cacheItem.pinned) {
									// Check for existence of downloaded item
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check for existence of downloaded item
									if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								final CacheItem.CacheState itemState = cacheItem.state;
								// Queued entries are sent to the downloader again, except live
								// streams and non-remote items.
								if (downloadsAllowed && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The playing item's cache state copies the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the pinned and DOWNLOADED checks run;
					// queued downloads and playback states are left as they are.
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Check for existence of downloaded item
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check for existence of downloaded item
									if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			if (!isCancelled()) {
				// The Object result is the Boolean from doInBackground.
				if (((Boolean)result) == true) {
					if (playlistView != null) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
        }
	}

	/**
	 * Relays AudioService broadcasts to the screen, ignoring all of them while the service holds
	 * another playlist. State changes redraw the list, position changes move the seek bar and time
	 * label, and error messages go to the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in milliseconds and is shown through
					// TimeFormatter.formatMillis.
					final int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts: status changes redraw the list, a deletion shows a
	 * toast only for a track in this playlist, a finished cache load starts a new reconciliation,
	 * and errors with text show as a long toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast11065.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null) {
                    // These are the two files cacheConnection and onStart select and merge, so a
                    // load of either one changes the cache this list shows.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast11065_cache.dat")) {
                        cacheTask = new CacheRefreshTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11065.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the shown
	 * one, is synced with the service and redrawn; a failed load falls back to expanding from
	 * resources, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it asks whether the service has no
				// playlist or holds the version now being replaced; only then is the service
				// switched to the new object.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode is reset to OFF on every load, and shuffle mode comes from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast11065_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist is written back to the file at once; the expanded branch
					// below does not save, because expandPlaylist already asked the manager to
					// save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so the current-track item's visibility follows the
					// new playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Podcast11065_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped even when no expanded playlist was found, so the animation cannot stay
				// on after a finished expansion.
				stopRefreshAnimation();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringStatus = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection(){

		// The binder holds a reference to the service, which may be cleared, so the result is
		// checked. When the service already has a non-empty copy of the same playlist, that object
		// is adopted so screen and service share one instance; otherwise this screen's playlist is
		// given to the service. Cache reconciliation and any pending auto-play follow, and the
		// menu is rebuilt.
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound  = true;
			if (playlist != null && audioService != null) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like a missing one and replaced with the
				// one shown here.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					boolean canUpdate = playlist.isSamePlaylist(audioPlaylist);
					if (canUpdate) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it the current one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
            audioBound = false;
		}
	};

    /**
     * Connection to the cache service. On connect it selects the shared cache file, merges this
     * screen's cache file into it, turns caching on for the audio service if it plays this
     * playlist, gives the adapter the cache snapshot and starts a reconciliation. On disconnect
     * the adapter's snapshot is removed so rows stop reading a gone service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The same select-then-merge order is used in onStart when the service is already
            // bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11065_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
        }

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot)null);
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * This runnable drives the updating of the playback progress; while playing it posts itself again.
	 */
	private Runnable progressUpdater = new Runnable() {

		// Reads the position from the service; -1 means none and the label shows "0:00". While the
		// service plays it posts itself again after PROGRESS_UPDATE_INTERVAL (1000 ms) through the
		// seek bar, so updates stop on their own once playback stops.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Post again, to continue updates.
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11065_activity_title);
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
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchIndex) {
        // -1 stands for no swatch colour, in which case the previous toolbarSwatch value is kept.
        toolbarSwatch = swatchColor != -1? swatchColor : toolbarSwatch;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by setSoundWithWriteSettings. If the
     * permission is now granted and a sound is pending, setting continues with the storage
     * permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingSoundType != -1) {
					setSoundWithPermission(pendingPermissionType, pendingSoundType);
				}
			} else {
				pendingPermissionType = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Handles the player buttons. Play, pause and stop are sent to the service as intents.
	 * Previous and next go to the service only when it holds this playlist; otherwise they just
	 * move the local index and redraw. Shuffle toggles between sequential and shuffle, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a short toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11065");
				}
            } else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
            } else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
            } else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            } else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            } else if (id == R.id.indicator_shuffle) {
				// Toggles from the local playlist's mode, or from getShuffleMode when there is
				// none; SEQUENTIAL becomes SHUFFLE and any other value becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = (playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				final String toastMessage = shuffleMode == Playlist.ShuffleMode.SHUFFLE
						? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(toastMessage);
				toast.show();
            } else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	/**
	 * The menu item id is the track index set in onCreateItemContextMenu; -1 means an item this
	 * screen did not add and goes to the superclass. For groups 12, 16, 17 and 19 an intent is
	 * collected and started once at the end; the others act directly. Unknown group ids also fall
	 * through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;
		Intent intent = null;
		int trackNum = item.getItemId();
		if (trackNum == -1) {
			result = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone, notification and alarm share one path: without write-settings
					// permission the user goes through the settings screen first, otherwise
					// straight to the storage permission step.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackNum);
						} else {
							setSoundWithWriteSettings(1, trackNum);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackNum);
						} else {
							setSoundWithWriteSettings(2, trackNum);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackNum);
						} else {
							setSoundWithWriteSettings(3, trackNum);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(trackNum);
							if (selectedItem != null) {
								String trackDescription = buildTrackDescription(selectedItem);
								// Falls back to the listening_to text with the app name when the
								// built description is empty.
								if (trackDescription.length() == 0) {
									final String appName = AppUtils.getAppName(this, themeIndex);
									trackDescription = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
				case 6:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackNum);
						if (selectedItem != null) {
							trackInfoItem = selectedItem;
							// Shows the progress dialog; onPrepareDialog for id 3 then starts the
							// metadata fetch for trackInfoItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackNum);
						// Live streams and non-remote items cannot be downloaded, so the entry
						// does nothing for them.
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final String caption = selectedItem.title;
							final PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackNum, caption, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									// With the cache service bound the download and autoplay
									// request goes straight to it; otherwise the same request is
									// sent as a DOWNLOAD intent with the play PendingIntent
									// attached.
									audioCacheService.downloadFile(selectedItem.uri, false, true, playIntent);
								} else {
									final Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast11065");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackNum);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
							} else {
								audioCacheService.downloadFile(selectedItem.uri, false);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem selectedItem = playlist.getItem(trackNum);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				// Stream and play both go through playTrack, which resumes from the cached
				// position when there is one.
				case 15:
					playTrack(trackNum);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11065");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isThisTrack = false;
						if (isThisPlaylist) {
							isThisTrack = playlist.isCurrentIndex(trackNum);
						}
						// Pause and stop act only when this row is the current track of the
						// service's playlist; otherwise no intent is built.
						if (isThisTrack) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isThisTrack = false;
						if (isThisPlaylist) {
							isThisTrack = playlist.isCurrentIndex(trackNum);
						}
						if (isThisTrack) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean shouldRefresh = false;
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isThisTrack = false;
						if (isThisPlaylist) {
							isThisTrack = playlist.isCurrentIndex(trackNum);
						}
						// The current track is sought to 0 in the service and its saved position
						// reset; any other track only has its saved position reset to 0, so a
						// later playTrack sends SEEK_TO 0 and starts from the beginning.
						if (isThisTrack) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackNum), 0);
							}
							shouldRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackNum), 0);
							shouldRefresh = true;
						}
						if (shouldRefresh) {
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackNum);
						if (selectedItem != null) {
							if (audioCacheService == null) {
								// Without a bound cache service, deletion is sent as a DELETE
								// intent started at the end of this method.
								intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selectedItem.uri);
							} else {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
			if (intent != null) {
				startService(intent);
			}
		}
		return result;
	}

	/**
	 * On create...
	 * <ul>
	 * <li>Get references to the onscreen views</li>
	 * <li>Build or load the playlist</li>
	 * <li>Load the ads</li>
	 * </ul>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cached view references and the layout manager are set up before any playlist work,
		// because refreshList and restoreScrollPosition need them.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11065_activity_title);
        playlistView = (RecyclerView) findViewById( R.id.recycler );
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getThemeColor(this);
		}
        boolean haveTrackInfo = false;
        // Restores the track info dialog fields, status text and refresh flags written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
			    setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		final Intent intent = getIntent();
		if (intent != null) {
			// An auto-play track from the launching intent is kept until the audio service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is already loading, a load started earlier will broadcast its result,
		// so only the flags are restored and no new load starts.
		if( !Podcast11065_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11065_track_types, R.array.Podcast11065_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A fresh start accepts a saved playlist up to 24 hours old (86400000 ms = 24 × 60
				// × 60 × 1000); when a track info dialog is being restored, 0 is passed instead.
				final long maxAgeMillis = !showingTrackInfo && !haveTrackInfo? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
            } else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, before any service is bound.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Podcast11065/podcast_playlist_33";
				final Playlist.PlaylistExpander filledExpander = playlistExpander.addTracks(
						this,
						R.array.Podcast11065_track_files,
						R.array.Podcast11065_track_titles,
						R.array.Podcast11065_track_descriptions,
						R.array.Podcast11065_track_types
				);
				filledExpander.type = Playlist.PlaylistType.MANUAL;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11065_Episode";
				playlist = filledExpander.build();
				refreshList();
            }
		} else {
			// Flags are recomputed only on a fresh start; after recreation they come from the
			// saved bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11065_track_types, R.array.Podcast11065_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Podcast11065_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Respect the music volume hard-button.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track details, filled in onPrepareDialog; dialog 3 is an indeterminate
	 * progress dialog shown while metadata loads. Both OK and cancel on dialog 2 clear
	 * showingTrackInfo so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				result = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
            case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the running fetch and removes
						// the dialog, so no info dialog appears afterwards.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * The share action is shown always, with its icon. The refresh item is kept only for
	 * expandable playlists, and a refresh animation requested before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final int showAsActionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsActionFlags);
				if (item != null) {
					item.setShowAsAction(showAsActionFlags);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
		    refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch so its result is not handled for a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and re-expands the playlist; the
	 * repeat items go through setRepeatMode without a toast. The shuffle items leave handled
	 * false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent newIntent = null;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				newIntent = new Intent(this, PodcastPreferences.class);
				startActivity(newIntent);
				handled = true;
				break;
			case R.id.refresh:
                saveListState();
                expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11065");
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = newShuffleMode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = newShuffleMode;
				}
				break;
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode oldShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = oldShuffleMode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = oldShuffleMode;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String title = null;
				String trackDescription = "";
				// While the service is active, the share text is its now-playing text plus the
				// current item's URI; otherwise it is built from the playlist's current item.
				if (audioService != null && audioService.isActive()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The no_track placeholder text is not shared as a title.
						if (!title.equals(getString(R.string.no_track))) {
							trackDescription = getString(R.string.listening_to, title);
						}
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					trackDescription = buildTrackDescription(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					final String appName = AppUtils.getAppName(this, themeIndex);
					trackDescription = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
                boolean result = false;
				// Opens the episode screen only when the service holds this playlist and a current
				// index is set; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isThisPlaylist && currentTrack != -1) {
                        result = true;
                        newIntent = new Intent(this, Podcast11065_Episode.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast11065_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
				if (result) {
					startActivity(newIntent);
				} else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				handled = true;
				break;
			default:
				handled = false;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, listener and description sections shows its
	 * heading, divider and text when its field is non-empty and hides all three otherwise. For
	 * dialog 3, it starts the right metadata fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackTitle != null && trackTitle.length() > 0? trackTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView _scrollView = scrollView;
							// Posted so the scroll is applied after the dialog lays out its text;
							// scrolling earlier would have no content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									_scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are downloaded with Downloader unless their URL equals lastBadHtml,
				// in which case the info dialog opens with an empty result.
				if (item.type.isLiveStream()) {
					boolean task = hasNewHtml(item.uri);
					if (task) {
						trackInfoItem = item;
						final TrackLoadListener listener = new TrackLoadListener(this, item);
						final Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					trackInfoItem = item;
					final Podcast11065TrackInfoCallback callback = new Podcast11065TrackInfoCallback(this, item);
					// Asset tracks are read through a file descriptor from the app's assets; other
					// tracks are read by URI with StreamInfoTask.
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							final String fromUri = item.uri;
							final String audioFolder = playlist.folder;
							// For example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
							// a null or empty folder opens "ep1.mp3".
							final String fileName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
							final AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and
							// ShowTrackDialogRunnable is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
                            trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackDialogRunnable(this, item));
							}
						}
					} else {
						final StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new ShowTrackErrorRunnable(this));
			}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
	  MenuItem item = menu.findItem( R.id.goto_current_track );
       if( item != null ) {
           boolean isThisPlaylist = false;
           int currentTrack = -1;
           if (playlist != null && audioService != null) {
               isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               currentTrack = playlist.getCurrentIndex();
           }
           item.setVisible(isThisPlaylist && currentTrack != -1);
       }

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types used in setSoundWithPermission, and
	 * pendingSoundType holds the track index. An empty grantResults means the request was
	 * cancelled and nothing is set. Pending state is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode ) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingSoundType = -1;
	}

	/**
	 * When the activity is restarted, refresh an expandable playlist depending on its saved status.
	 */
	@Override
	protected void onRestart() {
		// An EXPANDED status triggers a new expansion, and a SAVED status reloads the file if it
		// is under 24 hours old; any other status leaves the list as it is.
		super.onRestart();
		if (playlistExpandable) {
			Context context = this;
			AdLoader.onActivityRestart();
			final PlaylistStatus playlistStatus = Podcast11065_PlaylistManager.readStatus(context);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedState ) {
		super.onRestoreInstanceState( savedState );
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
	 * Saves the track info dialog state, the refresh action state and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
        // The dialog's scroll offset is read live from its view only while the info dialog is
        // showing; otherwise the last stored value is kept in memory but not written.
        super.onSaveInstanceState(instanceState);
        if (trackInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		instanceState.putString("TrackInfoTitle", trackTitle);
		instanceState.putString("TrackInfoAlbum", trackAlbum);
		instanceState.putString("TrackInfoArtist", trackArtist);
		instanceState.putString("TrackInfoYear", trackYear);
		instanceState.putString("TrackInfoShoutcast", trackShoutcast);
		instanceState.putString("TrackInfoDescription", trackDescription);
		instanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio service with a START intent, and both starts and binds the cache service so
	 * it keeps running after onStop unbinds. BIND_IMPORTANT raises the cache service's priority
	 * while bound. If the cache service is still bound, its files are selected and merged again.
	 * Each receiver is registered only when its field is null, so repeated onStart calls do not
	 * register twice.
	 */
	@Override
	public void onStart() {
        super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if( !cacheBound && !cacheStartRequested ) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null ) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11065_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter cacheReceiverFilters = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			cacheReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilters);
			}
		}
        if (audioServiceReceiver == null) {
			IntentFilter musicReceiverFilters = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			musicReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			musicReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			musicReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			musicReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			musicReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, musicReceiverFilters);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter fileReceiverFilters = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			fileReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			fileReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, fileReceiverFilters);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter fileReceiverFilters = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			fileReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			fileReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			fileReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			fileReceiverFilters.addAction("com.garvalix.alquranfull.quranmp3.Podcast11065.PlaylistManager.broadcast.ERROR");
			fileReceiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, fileReceiverFilters);
			}
		}
    }

	/**
	 * Order matters: the cache task is cancelled and the cache save is requested before
	 * audioCacheService is cleared, since both read that reference. The playlist is saved first
	 * when expandable, unless the manager is already saving. Services are unbound, receivers
	 * unregistered, cached views dropped and the refresh animation stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast11065_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
            audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot)null);
		}
		// Called while audioCacheService still holds the bound service; it is cleared a few lines
		// below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
            unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
		}
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
             localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
       seekBar = null;
        stopRefreshAnimation();
	}
}
