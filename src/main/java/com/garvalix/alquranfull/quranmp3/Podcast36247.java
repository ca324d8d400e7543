/*
 * Shows a list of audio tracks and drives their playback, download caching, sharing, ringtone
 * assignment and per-track info dialogs. The list comes either straight from resource arrays or
 * from a background playlist manager service that loads a saved JSON file or expands the arrays.
 * That service reports back by local broadcast to PlaylistManagerReceiver, which swaps in the new
 * playlist, syncs it into the audio service and rebuilds the adapter. onStart binds AudioService
 * and AudioCacheService and registers four receivers; onStop saves the playlist and cache and
 * undoes all of it, so the service fields are only usable between those calls. The playlist field
 * is the shared state every handler reads, and user actions reach the services as intents through
 * startService.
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
 * Besides being the screen, the class receives taps on the transport buttons through onClick, and
 * row clicks and long-press menus from PlaylistAdapter, which is given this activity as its
 * listeners when setupAdapter creates it.
 */
public class Podcast36247 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Permission request codes
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	/**
	 * These three codes are stored in pendingPermissionType and reused as the runtime permission
	 * request codes, so onRequestPermissionsResult can tell which sound type to set once storage
	 * access is granted.
	 */
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Intent extra carrying the playlist index the audio service should play; both
	 * createPlayIntent and playTrackAt put it.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX";

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; they form a separate
	 * numbering from the permission codes even where the values coincide.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu entries are added with these values as the group id and the track index as the
	 * item id, and onContextItemSelected switches on getGroupId, so the values must stay distinct
	 * from each other.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY2 = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;

	/**
	 * Shared by all instances; when false, onCreateItemContextMenu leaves out the download entries
	 * for remote tracks.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One checker shared across instances, consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the color as not yet read; onCreate fetches it through AppUtils, and it later feeds
	 * the app-name fallback in share text.
	 */
	int themeColor = -1;

	// Pending permission request info
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType this carries the sound type and track index across the
	 * confirm dialog, the system permission prompt and the write-settings screen; -1 in either
	 * field means nothing is waiting.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Overwritten in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * audioServiceBinding is raised before bindService and audioServiceBound when the connection
	 * arrives, so onStart and playTrackAt do not issue a second bind while one is pending; onStop
	 * clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioCacheService cacheService;
	/**
	 * cacheServiceStarted plays the same role for the cache service: onStart starts and binds it
	 * only when neither flag is set, and onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	/**
	 * Kept so onStop can cancel the sync in flight; startCacheSync replaces it on every call.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver field is non-null exactly while it is registered with the local broadcast
	 * manager: onStart registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One toast is reused so that a quick series of shuffle or repeat taps replaces the text on
	 * screen instead of queueing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * These views are looked up lazily by setTrackTitle and setCurrentTime; onStop and playTrackAt
	 * set some of them to null, which forces a fresh findViewById on next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int unsetTrackIndex = -536870913;
	private int unsetSeekPosition = -536870913;
	/**
	 * onContextItemSelected acts on the ringtone, notification, alarm and share groups only when
	 * the matching flag is true; shareAllowed also decides whether the share entry is added to the
	 * row menu, and shareVisible whether the toolbar share item stays.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private boolean blinkOn = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Auto-play request state: autoPlayTrack holds the index from the launching intent's
	 * "AutoPlayTrack" extra, -1 for none, and autoPlayPending asks for track 0. Whichever of
	 * setupAdapter or the audio service connection first sees both a playlist and the service uses
	 * them up.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * The trackInfo fields hold what the info dialog shows, so onSaveInstanceState can save them
	 * and onCreate restore them; trackInfoItem is non-null only while a fetch is running, and
	 * trackInfoTask is the task doing that fetch.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The uri that isNewBadHtml compares against; saved and restored with the instance state, and
	 * volatile so a write is visible to every thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them; it decides whether
	 * onCreate loads through the manager, whether onRestart refreshes, and whether onStop saves
	 * the playlist file.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when the activity hands over a non-config instance and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * refreshSpinning means the refresh animation should be running even if its menu item does not
	 * exist yet; refreshNeeded decides whether the refresh item stays in the menu. Both survive
	 * recreation through the saved state.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * Last text given to setTrackTitle, saved so the title line can be restored after recreation.
	 */
	private String statusText;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Last primary toolbar swatch reported to onToolbarSwatchReady.
	 */
	private int toolbarSwatch;

	// Toggles the visibility of the current time display
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run applies the current phase and then flips it; since blinkOn starts false,
			// the first run hides the time and the next shows it, so the time blinks at whatever
			// period BlinkTimer runs this.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position straight from the bound service; -1 means the service has none,
			// in which case the bar gets -1 and the time reads 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Reposts itself on the seek bar every 1000 ms only while the service reports
				// playing, so the loop ends by itself after a pause or stop and must be posted
				// again to restart.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast36247.this.positionUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36247_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// This is the name of the activity type that would appear on
		// analytics reports
		return "Podcast";
	}

	/**
	 * Yields "podcast_event", that is "Podcast" lower-cased plus "_event"; the callers in this
	 * class ignore the result and log through Analytics.logEvent with fixed strings.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Wraps the play intent as a service PendingIntent. PendingIntents that differ only in their
	 * extras are treated as one, so callers pass a fresh requestId from RequestCodes.next() to
	 * keep one track's intent from replacing another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String title, int requestId) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex,
				title);
		return PendingIntent.getService(context, requestId, playIntent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title) {

		// Explicit PLAY intent for AudioService; player type 2 is the value this class always
		// hands the service.
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		// The playlist id is only added when a playlist exists; the title extra below is likewise
		// left out when null or empty.
		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast36247_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		// A second PendingIntent lets whoever handles this play intent ask the playlist manager to
		// reload the saved JSON playlist; it also gets a fresh request code so an earlier load
		// intent is not reused.
		Intent loadIntent = Podcast36247_PlaylistManager.createLoadIntent(
				context, "Podcast36247_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				loadPendingIntent);

		return intent;
	}

	// Create a description for "Share" intents
	private String describeTrack(AudioItem audioItem) {
		// Builds share text as the title, an optional parenthesised album, artist and date part,
		// then the uri, all wrapped in the listening_to string. Dates go through DateParser and
		// are printed abbreviated by DateUtils.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				// Worked example: title "T", album "A", no artist and a date give "T (A, <date>)";
				// only an artist gives "T (Ar)"; with none of the three no parentheses are added.
				if (hasAlbum || hasArtist || hasDate) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							text += ", "
									+ DateUtils.formatDateTime(
											Podcast36247.this,
											parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						text += artist;
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							text += ", "
									+ DateUtils.formatDateTime(
											Podcast36247.this,
											parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						text += DateUtils.formatDateTime(Podcast36247.this,
								parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
					}
					text += ")";
				}

				// The title is non-empty in this branch, so a space always separates the text from
				// the uri, as in "T (A) " followed by the uri.
				if (text.length() > 0) {
					text += " ";
				}

				text += audioItem.uri;
			} else {
				// Without a title only the uri is shared; with neither, the text stays empty and
				// the result is listening_to filled with an empty string.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * The request is recorded in the pending fields first so every later path can finish or clear
	 * it: with permission it is applied at once; otherwise a rationale dialog whose OK asks the
	 * system, or a direct system request, both end in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(final int requestId, int trackIndex) {
		pendingPermissionType = requestId;
		pendingRequestCode = trackIndex;

		if (ContextCompat.checkSelfPermission(
				Podcast36247.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (requestId) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingRequestCode = -1;
		} else {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							Podcast36247.this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type doubles as the request code, so
							// onRequestPermissionsResult can pick the sound type from it.
							ActivityCompat
									.requestPermissions(
											Podcast36247.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionType);
							break;
						// Declining, or any other button, drops the pending request, as does
						// cancelling the dialog below.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingRequestCode = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRequestCode = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								Podcast36247.this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								requestId);
			}
		}
	}

	// Start loading a playlist from a saved file (if it hasn't been
	// loaded already)
	private void startPlaylistLoad(long maxAgeMillis) {
		// Asks the playlist manager service to load the JSON playlist file, passing the greatest
		// age a saved copy may have. The outcome returns to PlaylistManagerReceiver, where
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		Intent intent = new Intent(
				"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.action.LOAD", null,
				Podcast36247.this, Podcast36247_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast36247_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Swaps the progress dialog for the info dialog. Task and item are cleared at once so
	 * onSaveInstanceState stops saving a fetch in progress, while the dialog work is posted to the
	 * main-thread handler so this can be called from a background callback or from inside
	 * onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					setTrackInfo(audioItem, result);

					// A new result always opens at the top; only a recreation restores a saved
					// scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream-status result. With a result
	 * the title gets the song after a blank line: item "Radio" and song "News" give "Radio", two
	 * line separators, "News". trackInfoShoutcast gets online or offline by status != 0, then
	 * listener counts, peak, maximum and bitrate, one per line. Artist, album and year are always
	 * emptied, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
		String shoutcast;
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title
					+ lineSeparator + lineSeparator + result.getSongTitle() : audioItem.title;

			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(
							R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							result.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
							result.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate,
							result.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the preference file in one
	 * place, then shows the message. The mode is stored by enum name under REPEAT_MODE with
	 * commit(), which writes synchronously; a null or empty message, as the options menu passes,
	 * skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.alquranfull.quranmp3.SoundBoardActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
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
	 * Both buttons share one click listener, which tells them apart through its which argument;
	 * back or outside-tap cancellation goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Podcast36247.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From Android M writing system sounds also needs the user's approval on a settings screen.
	 * The pending fields are set first; OK opens that screen for this package and onActivityResult
	 * resumes with code 50, while declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			int trackIndex) {
		pendingPermissionType = requestCode;
		pendingRequestCode = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
					startActivityForResult(intent,
							WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingRequestCode = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingRequestCode = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * statusText is stored even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks on
	 * disk the path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Starts a new sync each time; the previous task reference is overwritten rather than
	 * cancelled, so only the latest one can be cancelled by onStop.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Plays a track through the audio service. The local cursor moves first even if nothing can be
	 * played; the item comes from the adapter, and without it or without a service reference
	 * nothing is sent. The intent carries the index and, when the cache holds a saved position of
	 * 0 or more, a SEEK_TO so playback resumes there.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		AudioItem audioItem = playlistAdapter != null ? playlistAdapter
				.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast36247.this,
					audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

			if (cacheService != null) {
				int seekPos = cacheService.getProgress(audioItem.uri);
				if (seekPos >= 0) {
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPos);
				}
			}

			// Started as well as bound so playback outlives the binding that onStop drops.
			startService(intent);

			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;

			// audioService can still be set after onServiceDisconnected, which clears only the
			// bound flag; in that case the play intent itself is used to bind again.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only a fully mounted medium counts; a read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Before Android M there is no per-app approval for system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Podcast36247.this);
		}

		return result;
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE, such as Wi-Fi-only tablets, cannot take a phone ringtone;
	 * if no TelephonyManager is returned the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
	 * telephony for the phone ringtone only, since notification and alarm sounds are allowed
	 * without it. Each failure shows its own toast; success hands the item, the playlist folder
	 * and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist
					.getItem(trackIndex) : null;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Podcast36247.this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);

					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps one of the three RingtoneManager types to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays. A
	 * descriptor with the fixed id, manual type, current shuffle mode, repeat off and episode
	 * class, but no tracks, is set as the manager's current playlist before the service is
	 * started; the four array ids tell the service where files, titles, descriptions and types
	 * come from, and the result is to be saved as JSON afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast36247_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				Podcast36247.this);
		playlistExpander.id = "Podcast36247/podcast_playlist_7";
		playlistExpander.type = Playlist.PlaylistType.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36247_Episode";
		Playlist playlistToExpand = playlistExpander.build();

		Podcast36247_PlaylistManager.setCurrentPlaylist(playlistToExpand);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast36247_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast36247_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast36247_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast36247_track_types);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast36247_playlist.json");

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the background service to expand the playlist
		startService(intent);

		// Change the appearance of 'Refresh' menu item to indicate that it's
		// busy
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list and then applies any pending auto-play. The adapter is
	 * created once; later calls only give it the new playlist and, when bound, the cache service.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Podcast36247.this,
					Podcast36247.this, Podcast36247.this, playlist,
					cacheService, R.layout.podcast_list_row_podcast36247));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);

				if (cacheService != null) {
					playlistAdapter.setCacheSnapshot(cacheService);
				}
			}
		}

		restoreScrollPosition();

		// Auto-play needs both a playlist and the service. It starts a track only when the service
		// is stopped, or paused on a different playlist, so a session paused on this same playlist
		// is left alone; either way the request is used up.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request pending, nothing is played and the flags stay as they are.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the "listIndex" saved by saveListPosition, or to the top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playback
	 * state name and current index, using commit() so they are written before the caller goes on;
	 * called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);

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
	 * Yields SEQUENTIAL in every case, so each playlist built in onCreate, expandPlaylist or the
	 * playlist receiver starts unshuffled.
	 */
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
	 * A negative index is ignored. Otherwise the episode screen is opened for that index with
	 * CLEAR_TOP; the playlist is handed over through the manager's static slot, and the launch is
	 * passed to AdLoader.runAfterInterstitial as an EpisodeLauncher.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		Intent intent = new Intent(Podcast36247.this,
				Podcast36247_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast36247_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.runAfterInterstitial(Podcast36247.this,
				new EpisodeLauncher(Podcast36247.this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Nothing is added for a missing playlist or invalid
	 * index, and without a bound cache service only info and share appear. Otherwise remote tracks
	 * not yet cached get download and stream actions, while local or cached tracks get play,
	 * delete and playback controls.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Example: a remote, uncached track in state NONE that is not playing gets
				// "download and play", "download" and "stream", plus "rewind" if the cache holds
				// progress above 0.
				if (audioItem != null
						&& audioItem.isRemote()
						&& !audioItem.isLocal()
						&& !cacheService.isCached(audioItem.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadState = cacheService
								.getStatus(audioItem.uri);
						// Download is offered only when no download is queued, running or finished
						// and the track is not playing; "download and play" is further left out
						// while the track streams.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService
									.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_PLAY_AND_DOWNLOAD,
										trackIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}

					if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, trackIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = cacheService
							.getStatus(audioItem.uri);
					// Streaming is offered unless the track already streams, downloads, is
					// downloaded or plays.
					boolean canStream = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, trackIndex, 0,
								R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind refer to the track the service is on, so they need
					// the service to hold this playlist with this row as its current index.
					boolean isCurrentItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}

					// Stop needs the current track playing or paused, and rewind there needs a
					// position above 0; for any other row rewind depends on the progress saved in
					// the cache.
					if (isCurrentItem
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, trackIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// This branch judges play and pause from the playlist's own playbackState,
					// which syncServicePlaylist copies from the service, rather than asking the
					// service.
					boolean isCurrentItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isCurrentItem
							|| playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY2, trackIndex, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrentItem) {
						// Pause is offered while playing or still preparing, stop in any state but
						// Stopped.
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, trackIndex, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, trackIndex, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
					if (audioItem != null
							&& cacheService.isCached(audioItem.uri)) {
						menu.add(CONTEXT_MENU_DELETE_DOWNLOADED, trackIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Info is added for every valid row, share only when shareAllowed.
			menu.add(CONTEXT_MENU_SHOW_INFO, trackIndex, 0, R.string.track_info);
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track index comes from pendingRequestCode stored before the request. An empty
	 * grantResults array, as for an interrupted request, counts as a denial, and the pending
	 * fields are cleared whatever the outcome, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestCode,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingRequestCode = -1;
	}

	// Brings the cache states of the playlist's items up to date
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object... params) {
			// Reconciles the cache service's per-track records with the files on disk and with
			// what the audio service plays, off the main thread, and returns whether anything
			// changed. Pinned entries whose file is gone are unpinned; unpinned DOWNLOADED entries
			// are pinned if the file exists and otherwise reset to NONE.
			boolean saveCache = false;
			AudioCacheService cacheService = Podcast36247.this.cacheService;

			if (playlist != null && cacheService != null) {
				boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
				boolean externalStorageWritable = StorageUtils.isStorageAvailable();

				// With a service reference the loop also restarts queued downloads and aligns play
				// states; without one only the pin rules run.
				if (audioService != null) {
					boolean isCurrentItem = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist the comparison item is
					// AudioItem.empty(), and isCurrentItem false makes any PLAYING or STREAMING
					// record below revert to STOPPED.
					AudioItem currentItem = isCurrentItem ? audioService.getCurrentItem() : AudioItem
							.empty();

					int n = playlist.size();

					// The loop checks isCancelled on each pass so onStop can end it between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							boolean isURLCurrentItem = audioItem.isSameAs(currentItem);

							if (cacheService.containsItem(id)) {
								CacheItem cacheItem = cacheService.getItem(id);

								if (cacheItem.pinned) {
									if (!(externalStorageAvailable
											&& cachedFileExists(cacheItem.fileName))) {
										cacheService.setPinned(id, false);
										saveCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable
											&& cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(id, true);
									} else {
										cacheService.setStatus(id,
												CacheItem.CacheState.NONE);
									}

									saveCache = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED entry is downloaded again only for a remote, non-live
								// item; a PLAYING or STREAMING entry that is not the service's
								// current item becomes STOPPED.
								if (externalStorageWritable
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()
											&& !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(
												audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentItem || !isURLCurrentItem)) {
									cacheService.setStatus(id,
											CacheItem.CacheState.STOPPED);
									saveCache = true;
								}
							}

							// The service's current item takes its live state: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused.
							if (isCurrentItem && isURLCurrentItem) {
								if (audioService.isPlaying()) {
									cacheService
											.setStatus(
													id,
													audioService
															.isStreaming() ? CacheItem.CacheState.STREAMING
															: CacheItem.CacheState.PLAYING);
									saveCache = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									saveCache = true;
								}
							}
						}
					} // end foreach audio item
				} else {
					// Without an audio service the same pin rules apply; continue skips the save
					// flag when a record needed no change.
					int n = playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String id = audioItem.uri;
							if (cacheService.containsItem(id)) {
								CacheItem cacheItem = cacheService.getItem(id);

								if (cacheItem.pinned) {
									if (externalStorageAvailable
											&& cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(id, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable
											&& cachedFileExists(cacheItem.fileName)) {
										cacheService.setPinned(id, true);
									} else {
										cacheService.setStatus(id,
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								saveCache = true;
							}
						}
					}
				}
			}
			return saveCache;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only when the sync was not cancelled
			// and reported a change.
			Boolean saveCache = (Boolean) result;

			if (!isCancelled() && saveCache && recyclerView != null) {
				RecyclerView.Adapter playlistAdapter = recyclerView
						.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Only the write-settings screen is handled here: with approval and a pending request,
	 * setRingtoneWithPermission resumes it and now faces the storage permission; otherwise the
	 * request is dropped. Every result still goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRequestCode != -1) {
					setRingtoneWithPermission(pendingPermissionType,
							pendingRequestCode);
				}
			} else {
				pendingPermissionType = -1;
				pendingRequestCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play starts the service on this playlist at its current index, or 0
	 * without a playlist. Previous and next go through the service when it holds this playlist;
	 * otherwise they only move the local cursor and redraw the list, and with no playlist a toast
	 * is shown.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							Podcast36247.this, audioService.getClass());

					intent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast36247");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Podcast36247.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast36247.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, Podcast36247.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter playlistAdapter = recyclerView
							.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Podcast36247.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter playlistAdapter = recyclerView
							.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode;
				String message;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, written to the local playlist
				// and to the service's copy when the service is on this playlist; the shared toast
				// reports the new state.
				if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = mode;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;

				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles the long-press actions built in onCreateItemContextMenu: the item id is the track
	 * index and the group id the action. A recognised group returns true even when its guard did
	 * nothing; an item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId;

		itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_AS_RINGTONE:
				// Write-settings approval comes first: without it the settings screen is offered
				// and onActivityResult continues; with it the storage permission flow starts
				// directly.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								PERMISSION_REQUEST_CODE_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_CODE_RINGTONE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(
								PERMISSION_REQUEST_CODE_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_CODE_ALARM, itemId);
					}
				}
				break;
			// Sends a plain-text ACTION_SEND built by describeTrack, falling back to the app-name
			// line when the text is empty; a missing item or playlist shows a toast and sends
			// nothing.
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					String description = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										AppUtils.getAppName(Podcast36247.this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Play and stream both call playTrackAt with the selected index.
			case CONTEXT_MENU_PLAY2:
			case CONTEXT_MENU_STREAM:
			{
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast36247");
				break;
			}
			// Download-then-play, for remote non-live items only. The play PendingIntent gets a
			// fresh request code and travels with the download request: straight to the bound
			// cache service, or, when unbound, inside a DOWNLOAD intent with AUTOPLAY set that
			// starts the service.
			case CONTEXT_MENU_PLAY_AND_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						int requestId = RequestCodes.next();
						PendingIntent autoPlayIntent = createPlayPendingIntent(
								Podcast36247.this, playlist, itemId,
								audioItem.title, requestId);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true,
										autoPlayIntent);
							} else {
								Intent intent = new Intent(
										"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast36247");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same routing as above without the play intent; AUTOPLAY is sent as false.
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent intent = new Intent(
									"com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent route here.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Pause and stop act only when the service is on this playlist with this row current;
			// otherwise the selection does nothing.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist
							.isSamePlaylist(audioService.getPlaylist());
					isCurrentItem = isCurrentItem
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentItem) {
						audioService.playerType = 2;

						audioService.setCacheEnabled(true);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								Podcast36247.this, audioService.getClass());

						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist
							.isSamePlaylist(audioService.getPlaylist());
					isCurrentItem = isCurrentItem
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentItem) {
						audioService.playerType = 2;

						audioService.setCacheEnabled(true);

						Intent intent = new Intent(audioService.getStopAction(), null,
								Podcast36247.this, audioService.getClass());

						startService(intent);
					}
				}
				break;
			}
			// Rewind on the current track seeks the player to 0 and clears its saved progress; on
			// any other row only the saved progress is cleared. The list is redrawn when either
			// happened.
			case CONTEXT_MENU_REWIND: {
				if (audioService != null && playlist != null) {
					boolean updated = false;

					boolean isCurrentItem = playlist
							.isSamePlaylist(audioService.getPlaylist());
					isCurrentItem = isCurrentItem
							&& playlist.isCurrentIndex(itemId);
					if (isCurrentItem) {
						audioService.playerType = 2;

						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter playlistAdapter = recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached download, through the bound service or through a DELETE intent
			// when unbound.
			case CONTEXT_MENU_DELETE_DOWNLOADED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// fetch, which also lets a recreated activity restart it from the saved item.
			case CONTEXT_MENU_SHOW_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores saved state, then picks the playlist source. If the manager is
	 * idle and the arrays need expanding, a load from the saved file is started and the list fills
	 * when PLAYLIST_LOADED arrives; otherwise the playlist is built from the arrays at once. If
	 * the manager is busy its broadcast is awaited, with the refresh spinner restored while it
	 * expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36247_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(Podcast36247.this);
		}

		// Set when the track info dialog has to be shown again after a restart
		boolean restoringTrackInfo;

		// Restores dialog, title and refresh state; the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a fetch was running, which counts as restoring the dialog for the
			// choice of load age below.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit track index triggers auto-play after onCreate.
		autoPlayPending = false;

		if (!Podcast36247_PlaylistManager
				.isLoadingOrExpanding(Podcast36247.this)) {
			playlistExpandable = Playlist
					.isExpandable(
							Podcast36247.this,
							R.array.Podcast36247_track_types,
							R.array.Podcast36247_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved file younger than 24*60*60*1000 = 86,400,000 ms is accepted; while the
				// info dialog is shown or being restored the limit is 0.
				long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000)
						: 0;
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						Podcast36247.this);
				playlistExpander.id = "Podcast36247/podcast_playlist_7";
				Playlist.PlaylistExpander resourceExpander = playlistExpander
						.addTracks(Podcast36247.this,
								R.array.Podcast36247_track_files,
								R.array.Podcast36247_track_titles,
								R.array.Podcast36247_track_descriptions,
								R.array.Podcast36247_track_types);
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36247_Episode";
				playlist = resourceExpander.build();

				setupAdapter();
			}
		} else {
			// On a fresh start expandability is recomputed so the refresh item appears; after
			// recreation the saved values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								Podcast36247.this,
								R.array.Podcast36247_track_types,
								R.array.Podcast36247_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast36247_PlaylistManager
					.isExpanding(Podcast36247.this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(Podcast36247.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the managed dialogs once per id; removeDialog forces a rebuild on the next
	 * showDialog. Closing the info dialog by OK or cancel clears showingTrackInfo, so it is not
	 * shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(Podcast36247.this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Podcast36247.this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(Podcast36247.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog creates a fresh one and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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
	 * Inflates the options menu. The share item is pinned to the toolbar with its icon, or removed
	 * when shareVisible is false. The refresh item is kept only when refreshNeeded, and a spin
	 * left pending by startRefreshAnimation starts now that the item exists; otherwise
	 * refreshMenuItem is null so later animation calls change nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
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
		AdLoader.loadBanner(Podcast36247.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu actions. Handled items set consumed; the shuffle items leave it false, so they
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			intent = null;

			// Going to the current track needs the service on this playlist and a current index
			// other than -1, matching what onPrepareOptionsMenu shows.
			if (playlist != null && audioService != null) {
				boolean isCurrentItem = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrentItem && trackIndex != -1) {
					intent = new Intent(Podcast36247.this,
							Podcast36247_Episode.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("TRACK_INDEX", trackIndex);

					Podcast36247_PlaylistManager
							.setCurrentPlaylist(playlist);
				}
			}

			if (intent != null) {
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			consumed = true;
			break;

		case R.id.preferences:
			intent = new Intent(Podcast36247.this,
					PodcastPreferences.class);
			startActivity(intent);

			consumed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						Podcast36247.this, audioService.getClass());
				startService(intent);
			}

			consumed = true;
			break;

		case R.id.share: {
			String text = "";

			// While the service is active the share text is its now-playing text, unless that
			// equals the no_track placeholder, followed by the current item's uri when there is
			// one; otherwise the playlist's current item is described, and an empty result falls
			// back to the app name.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {

					text = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null) {
					if (text.length() > 0) {
						text += " ";
					}

					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(Podcast36247.this, themeColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			consumed = true;
			break;
		}

		// The list position is saved before the rebuild so setupAdapter can scroll back to it.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast36247");

			consumed = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			if (isPlayingThisPlaylist()) {
				audioService.getPlaylist().shuffleMode = mode;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			if (isPlayingThisPlaylist()) {
				audioService.getPlaylist().shuffleMode = mode;
			}
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		default:
			break;
		}

		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here stores the scroll position and playback state whenever the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides heading, rule
	 * and text when the value is empty. For the progress dialog it starts the fetch that fits the
	 * item: a status download for live streams, asset metadata for bundled files, stream metadata
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Sections are filled only while showingTrackInfo is set; setTrackInfo always empties
			// artist, album and year, so those three stay hidden after a fresh fetch.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeadingTextView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineTextView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);

					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineTextView = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);

					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineTextView = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);

					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineTextView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);

					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineTextView = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out; a
							// view that has not been measured has no range to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

			}
			break;
		}
		case GETTING_TRACK_INFO_DIALOG:
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the download and opens the
					// dialog with an empty result.
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;

						Podcast36247TrackDownloadListener listener = new Podcast36247TrackDownloadListener(this, audioItem);

						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					trackInfoItem = audioItem;

					final Podcast36247TrackInfoListener audioInfoReceiver = new Podcast36247TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								audioInfoReceiver);
						trackInfoTask = task;

						try {
							String url = audioItem.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

						} catch (IOException e) {
							// An asset that cannot be opened clears the fetch state, so a restart
							// does not retry it.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// The dialog swap is posted so it runs after onPrepareDialog has
							// returned, not inside it.
							if (handler != null) {
								handler.post(new Podcast36247ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(
								audioInfoReceiver);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					// Without an item there is nothing to fetch; the error runnable is posted
					// rather than run inside onPrepareDialog.
					handler.post(new Podcast36247ErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows "go to current track" only when the service holds this playlist with a current index;
	 * supportInvalidateOptionsMenu after connecting or loading makes this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean isCurrentTrack = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				visible = isCurrentTrack && trackIndex != -1;
			}

			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: a stored status of EXPANDED rebuilds from the arrays again,
	 * SAVED reloads the file if it is under 86,400,000 ms old, and other states leave the playlist
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast36247_PlaylistManager
					.readStatus(Podcast36247.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad((24 * 60 * 60 * 1000));
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a non-config instance was handed over; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The fetch item is saved only while a fetch runs, and the
	 * scroll offset is read from the live dialog view only while it is showing; otherwise no
	 * offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction",
				this.refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * True whenever the service reference holds the same playlist, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist
						.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Connects to the services and registers the receivers. The audio service is bound here with a
	 * START action; the cache service is started and bound with BIND_IMPORTANT, and when it is
	 * already bound its cache files are reloaded instead.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences
				.getDefaultPlayMode(Podcast36247.this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null,
					Podcast36247.this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			// Reloads audio_cache.dat and Podcast36247_cache.dat as on first connect; the cache
			// receiver starts a sync on a LOADED broadcast naming either file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast36247_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process, so
				// these receivers hear the app's own services.
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");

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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
	}

	/**
	 * Tears down in order: save the playlist file unless the manager is already saving or
	 * expanding, cancel the sync, unbind the audio service, detach the adapter from the cache, ask
	 * for a cache save while the cache reference is still set, then unbind the cache service and
	 * unregister every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast36247_PlaylistManager
					.isSavingOrExpanding(Podcast36247.this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheSnapshot(null);
		}

		AudioCacheService.requestSaveCache(Podcast36247.this,
				cacheService);

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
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

		// These views are found again after the next onStart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Swaps the progress layout into the refresh item. If the item is not in the menu yet,
	 * refreshSpinning stays true so onCreateOptionsMenu, or the saved state after recreation,
	 * starts it later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// The menu item isn't ready yet; start when it is created
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Restores the plain refresh item and clears the pending flag; with no menu item only the flag
	 * changes.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatchOnly,
			int primaryAndSecondarySwatch) {
		// -1 means no primary swatch, which leaves the previous value.
		if (primarySwatchOnly != -1) {
			toolbarSwatch = primarySwatchOnly;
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
	 * Sets the manager's current playlist before starting SAVE, so the service writes this
	 * playlist to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.action.SAVE", null,
				Podcast36247.this, Podcast36247_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast36247_playlist.json");
		Podcast36247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the audio service, keeping the
	// service's current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service list is neither identical to the activity's playlist nor the same
		// playlist as the new one, the method returns and the service keeps its own list. With no
		// service list at all, the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item the service is
					// on; otherwise the item is searched in the new list, first as an item, then
					// by uri. Example: the service at index 3 on item X, with X now at 5 in the
					// reloaded list, fails the check, the search yields 5 and the new list is set
					// to 5.
					int serviceTrack = serviceList.getCurrentIndex();
					if (serviceTrack == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceTrack),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceTrack = newPlaylist.indexOf(audioItem);
							if (serviceTrack == -1) {
								serviceTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(serviceTrack)) {
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The new list takes the service's playback state, which onCreateItemContextMenu
				// reads to choose play, pause and stop entries.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Receives audio service broadcasts but acts only while the service is on this playlist. State
	 * changes redraw the rows, position changes move the seek bar and time, and errors replace the
	 * title line with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
					intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter playlistAdapter = recyclerView
							.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.formatMillis(position));
					}
				} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
				} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object itself, which works because the
			// service runs in this process.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();

			audioServiceBound = true;

			// If the service already holds a non-empty list for the same playlist, the activity
			// adopts that object so both share its index and state; if it holds a different
			// non-empty list, neither is changed; otherwise the service is given this playlist.
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService
							.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSamePlaylist(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);

							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					// Auto-play here starts the track without the stopped-or-paused check that
					// setupAdapter applies. If the playlist is still loading none of this runs,
					// and setupAdapter picks the request up later.
					startCacheSync();

					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu re-evaluates "go to current track" now
			// that the service is present.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			audioServiceBound = false;
		}
	};

	/**
	 * Cache service broadcasts: status changes and cache loads redraw the list, while the deletion
	 * of a track in this playlist and any error message are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter playlistAdapter = recyclerView
						.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String url = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					playlist.indexOfUri(url);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(url) != -1) {
						Toast.makeText(Podcast36247.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen uses start a new sync.
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast36247_cache.dat")) {
						startCacheSync();

						RecyclerView.Adapter playlistAdapter = recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast36247.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// The cache files are loaded as soon as the service is connected; the list then gets
			// the service as its cache source and a sync starts.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast36247_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist
						.isSamePlaylist(audioService
								.getPlaylist())) {
					// Playback caching is switched on only when the audio service is on this
					// playlist.
					audioService.setCacheEnabled(true);
				}
			}

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSnapshot(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache source; cacheService itself is kept until onStop.
			cacheServiceBound = false;

			cacheSnapshot = null;

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSnapshot(null);
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Playlist manager broadcasts. LOADED and EXPANDED both take the manager's current playlist,
	 * reset repeat to OFF and shuffle to getShuffleMode, sync it into the service and rebuild the
	 * adapter; only LOADED saves the file again, and only EXPANDED stops the refresh spinner.
	 * NOT_LOADED falls back to expanding from the arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// updateService is computed against the old playlist, before the field is replaced
				// below: it holds when the service has no list or had the one being replaced.
				boolean updateService = false;

				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						updateService = true;
					} else {
						updateService = currentPlaylist
								.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast36247_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					savePlaylistFile();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = false;

				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null) {
						updateService = true;
					} else {
						updateService = currentPlaylist
								.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast36247_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast36247.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name is turned back into PlaylistStatus with valueOf, which throws
				// IllegalArgumentException for an unknown name; only ERROR_EXPANDING changes
				// anything, stopping the spinner.
				String statusString = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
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
}
