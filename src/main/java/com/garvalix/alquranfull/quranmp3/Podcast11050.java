/*
 * Shows one podcast playlist as a list screen and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloaded files and saved
 * positions. On create, the playlist is either built at once from resource arrays or requested
 * from Podcast11050_PlaylistManager, whose result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves state, unbinds and unregisters them, so all service access happens between those
 * two calls. Once a service connects, the activity and the service agree on one shared Playlist
 * object, and CacheSyncTask reconciles each item's cache state with storage and the player.
 * Context-menu entries carry their action as a group id and the track position as the item id,
 * which onContextItemSelected decodes; the set-as-ringtone flow keeps pendingType and
 * pendingTrackIndex across permission dialogs and their result callbacks.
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

public class Podcast11050 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so it is shared by every instance. It gates the download entries in the item context
	 * menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared checker used only by isParentReachable to test the "material" parent screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private String statusText;
	private AudioService audioService;
	private Podcast11050.AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound is set once the connection arrives, and cacheBindRequested is set as soon
	 * as bindService is called. Together they stop onStart from binding twice while a connection
	 * is still pending. onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private Podcast11050.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast11050.SetRingtoneReceiver setRingtoneReceiver;
	private Podcast11050.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), saved as
	 * "GettingTrackInfo" so a rotation can resume the fetch, and cleared by showTrackInfo or a
	 * cancel.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against track uris in isNotLastError. When a live stream's uri matches it,
	 * onPrepareDialog skips the network fetch. Volatile because it is read in callbacks that may
	 * run off the main thread.
	 */
	volatile String lastErrorHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first chance to play, either in the audio connection or in updateAdapter,
	 * starts track 0 and then clears the flag.
	 */
	private boolean playFirstOnConnect;
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startRefreshPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleView;
	private int swatchColor;
	int appNameRes = -1;
	/**
	 * -1 means no request is pending. Values 1 to 3 stand for ringtone, notification and alarm,
	 * and the same value serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int swatchTitleColor = -536870913;
	private int swatchBodyColor = -536870913;
	/**
	 * audioBound tracks the live connection. audioBindRequested stops onStart and playTrack from
	 * issuing a second bind before the first connection arrives.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean showShare = true;
	private boolean showShareAction = true;
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * either the connection callback or updateAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef points at the running service
			// instance.
			Podcast11050.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Podcast11050.this.audioBound = true;
			if (Podcast11050.this.playlist != null && Podcast11050.this.audioService != null) {
				Playlist servicePlaylist = Podcast11050.this.audioService.getPlaylist();
				// If the service already holds a non-empty playlist, the activity adopts the
				// service's instance only when it is the same playlist, so both sides share the
				// current index and playback state. If it is a different playlist, the service is
				// left alone. If the service holds nothing, the activity's playlist is handed to
				// it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Podcast11050.this.playlist.isSamePlaylist(servicePlaylist)) {
						Podcast11050.this.playlist = servicePlaylist;
						Podcast11050.this.audioService.playerType = 2;
						Podcast11050.this.audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) Podcast11050.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Podcast11050.this.audioService.setPlaylist(Podcast11050.this.playlist);
					Podcast11050.this.audioService.playerType = 2;
					Podcast11050.this.audioService.setCacheEnabled(true);
				}
				// Runs after the playlist choice above, so the sync pass reads the final shared
				// playlist.
				Podcast11050.this.startCacheSync();
				// autoPlayTrack takes priority over playFirstOnConnect. Both are cleared so that
				// updateAdapter cannot start playback a second time.
				if (Podcast11050.this.autoPlayTrack >= 0) {
					Podcast11050.this.playTrack(Podcast11050.this.autoPlayTrack);
					Podcast11050.this.autoPlayTrack = -1;
					Podcast11050.this.playFirstOnConnect = false;
				} else if (Podcast11050.this.playFirstOnConnect) {
					Podcast11050.this.playTrack(0);
					Podcast11050.this.playFirstOnConnect = false;
				}
			}
			// The goto_current_track entry depends on audioService, so the menu is rebuilt once
			// the service is known.
			Podcast11050.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast11050.this.audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast11050.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Podcast11050.this.cacheServiceBound = true;
			// Selects the shared "audio_cache.dat" file and then merges this screen's own cache
			// file into it. onStart repeats the same pair when the service is already bound.
			Podcast11050.this.audioCacheService.selectFile("audio_cache.dat");
			Podcast11050.this.audioCacheService.loadAndMerge("Podcast11050_cache.dat");
			// Caching on the player is turned on only when the service is playing this screen's
			// playlist.
			if (Podcast11050.this.audioService != null && Podcast11050.this.playlist != null
					&& Podcast11050.this.playlist.isSamePlaylist(Podcast11050.this.audioService.getPlaylist())) {
				Podcast11050.this.audioService.setCacheEnabled(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast11050.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(Podcast11050.this.audioCacheService);
			}
			Podcast11050.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast11050.this.cacheServiceBound = false;
			// Dropping the snapshot from the adapter keeps rows from showing cache states of a
			// service that is gone.
			Podcast11050.this.cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast11050.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};

	private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Podcast11050.this.currentTimeText != null) {
				TextView view;
				int visibility;
				// Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
				// the layout does not jump while the time blinks.
				if (Podcast11050.this.timeBlinkVisible) {
					view = Podcast11050.this.currentTimeText;
					visibility = View.VISIBLE;
				} else {
					view = Podcast11050.this.currentTimeText;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				// The flag flips after each tick, so successive runs alternate the two
				// visibilities.
				Podcast11050.this.timeBlinkVisible = !Podcast11050.this.timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops quietly when either the service or the seek bar is missing, which also ends
			// the loop after onStop clears seekBar.
			if (Podcast11050.this.audioService != null) {
				if (Podcast11050.this.seekBar != null) {
					int position = Podcast11050.this.audioService.getPosition();
					// -1 means the service has no position. The bar is still set to it, and the
					// time label falls back to "0:00".
					if (position != -1) {
						Podcast11050.this.seekBar.setProgress(position);
						Podcast11050.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						Podcast11050.this.seekBar.setProgress(position);
						Podcast11050.this.setCurrentTimeText("0:00");
					}
					// Re-posts itself every 1000 ms only while playing, so a pause or stop ends
					// the loop until something posts it again.
					if (Podcast11050.this.audioService.isPlaying()) {
						Podcast11050.this.seekBar.postDelayed(Podcast11050.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The request code keeps PendingIntents for different tracks apart. Android treats two
	 * PendingIntents as the same when their intents match apart from extras and their request
	 * codes are equal. Flag 0 means an existing match is reused.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist exists, the manager's action prefix and a non-empty title. It also embeds a
	 * second PendingIntent that starts the playlist manager's load of Podcast11050_playlist.json,
	 * created with a fresh request code each call.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11050_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		Intent loadIntent = Podcast11050_PlaylistManager.createLoadIntent(context, "Podcast11050_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri", leaving out any part that is null or empty, and
	 * wraps the result in the listening_to string. For title "A", artist "B" and a date with no
	 * album, it gives "A (B, <short date>) <uri>". With no title, only the uri is used. A null
	 * item wraps an empty string.
	 */
	private String describeItem(AudioItem item) {
		StringBuilder builder = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				builder.append(item.title);
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasDate;
				if (date != null && date.length() > 0) {
					hasDate = true;
				} else {
					hasDate = false;
				}

				if (hasArtist || hasAlbum || hasDate) {
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}

						if (hasDate) {
							// The raw date string is parsed by DateParser and then formatted as an
							// abbreviated date in the device locale.
							Date parsedDate = DateParser.parse(date);
							builder.append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							builder.append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						builder.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}

					builder.append(")");
				}

				// The title is already in the builder here, so this space always separates the
				// text from the uri.
				if (builder.length() > 0) {
					builder.append(" ");
				}

				builder.append(item.uri);
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					builder.append(item.uri);
				}
			}
		}

		return this.getString(R.string.listening_to, builder.toString());
	}

	private void setAsWithPermission(int type, int trackIndex) {
		// Stored before any check, because the rationale dialog, onRequestPermissionsResult and
		// onActivityResult all read these fields back later.
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		// Storage write permission is needed before the ringtone service runs. Without it, either
		// a rationale dialog is shown first or the system request is made directly.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Declining clears the pending request so a
							// later callback does nothing.
							case DialogInterface.BUTTON_NEGATIVE:
								Podcast11050.this.pendingType = -1;
								Podcast11050.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is used as the request code, so
								// onRequestPermissionsResult cases 1 to 3 map straight back to the
								// ringtone type.
								ActivityCompat.requestPermissions(Podcast11050.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast11050.this.pendingType);
								break;
							default:
								Podcast11050.this.pendingType = -1;
								Podcast11050.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Podcast11050.this.pendingType = -1;
						Podcast11050.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// The same type-as-request-code rule as in the dialog path.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch (type) {
				case 1:
					// Types 1, 2 and 3 map to the RingtoneManager types for ringtone, notification
					// and alarm.
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}

			// Cleared after acting, so a later permission callback finds no pending work.
			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager loads the saved JSON playlist if it is no older than maxAgeMillis. onCreate and
	 * onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 while restoring the
	 * track-info dialog. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.LOAD", null, this, Podcast11050_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11050_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The task and the pending track are cleared first, so a cancel of the progress dialog
		// after this point has nothing to cancel.
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			// The dialog work is posted to the Handler, which was created with the activity on the
			// main thread, so callers on other threads can use this method.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog, fills the info fields, resets the scroll to the
					// top and opens the info dialog.
					Podcast11050.this.removeDialog(3);
					Podcast11050.this.setTrackInfo(item, result);
					Podcast11050.this.trackInfoScrollY = 0;
					Podcast11050.this.showingTrackInfo = true;
					Podcast11050.this.showDialog(2);
					Podcast11050.this.isNotLastError(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name under
	 * "REPEAT_MODE". commit writes synchronously. A null or empty message skips the toast, which
	 * the menu-driven calls use.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queuing
			// several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastText;
		// The result is compared by identity with the DownloadResult.empty() marker, so only a
		// real fetch result adds listener data.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes under the track title, separated by a blank line made of
			// two line separators.
			this.trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set empty, so onPrepareDialog hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener is used for both buttons, and it tells them apart by the which
		// argument. Back or an outside tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean cacheFileExists(String fileName) {
		AudioCacheService cacheService = this.audioCacheService;
		// Returns false when the cache service is unbound or the name is null or empty. Otherwise
		// it checks the path that the cache service builds for the file.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isNotLastError(String uri) {
		// A null uri counts as not different and returns false.
		return uri != null && !uri.equals(this.lastErrorHtml);
	}

	/**
	 * Stores the request like setAsWithPermission does. The positive button opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult handles
	 * the return.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Podcast11050.this.pendingType = -1;
						Podcast11050.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
						Podcast11050.this.startActivityForResult(intent, 50);
						break;
					default:
						Podcast11050.this.pendingType = -1;
						Podcast11050.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Podcast11050.this.pendingType = -1;
				Podcast11050.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the current track if the service plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Prepares Playlist for the comparisons that follow.
				Playlist.prepareComparison();
				// If the service already holds the activity's current playlist object, its index
				// carries over untouched. Otherwise the new playlist must be the same playlist as
				// the service's, or the method returns and the service keeps its own.
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only when it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by equality
					// and then by uri. For example, if service index 4 no longer matches its
					// current item and the new list holds that item at 2, the new current index is
					// 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state, so the list shows the same state as the player after
				// the swap.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		// The text is kept in statusText so onSaveInstanceState can restore it.
		this.statusText = text;
		// The view is looked up lazily. playTrack and onStop null it, which forces a fresh lookup
		// on the next call.
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void playTrack(int trackIndex) {
		// Sets the index on the shared playlist before the service is told to play, so the list
		// and the service agree on the current track.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			// The item comes from the adapter. With no adapter or no item at that position,
			// nothing is started.
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setCacheEnabled(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				// Resume from the saved position of this track
				int savedPosition = this.audioCacheService.getProgress(item.uri);
				// Only a non-negative saved position is sent as SEEK_TO, so a rewound track starts
				// from the beginning.
				if (savedPosition >= 0) {
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", savedPosition);
				}
			}

			// The service is started as well as bound, so it keeps playing after onStop unbinds.
			this.startService(intent);
			this.trackTitleView = null;

			// Binds only if no connection exists. The audio connection callback then re-syncs the
			// playlist and the cache.
			if (!this.audioBound) {
				this.audioBindRequested = true;
				this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
	 * the ringtone type only, a device that can take calls. Each failure shows its own toast. On
	 * success, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetAsName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetAsName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws.
	 */
	private String getSetAsName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return this.getString(nameRes);
	}

	/**
	 * Yields "podcast_event", the lowercased "Podcast" plus a suffix.
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist with this screen's id, MANUAL type, the current shuffle mode and
	 * repeat OFF. It hands it to the manager through the static setPlaylist and passes the
	 * resource arrays that the manager fills it from. The manager saves the result to the JSON
	 * file and broadcasts PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11050_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast11050/podcast_playlist_18";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11050_Episode";
		Podcast11050_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11050_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11050_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11050_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11050_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11050_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void updateAdapter() {
		// Before onCreate sets the list up, there is nothing to fill.
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null) {
			// The activity is passed twice, as the click listener and as the context-menu
			// listener. Later calls reuse the adapter and only swap its data.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, this.playlist, this.audioCacheService,
				R.layout.podcast_list_row_podcast11050));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

		// Scrolls to the "listIndex" that saveScrollAndState stored, so a reload keeps the user's
		// place.
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||. Playback starts if the service is stopped, or if it is
				// paused on another playlist. A pause on this same playlist is kept as it is.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				// Cleared whether or not it played, so the auto-play request runs only once.
				this.autoPlayTrack = -1;
			} else {
				// With neither auto-play request set, the method returns here and the flags stay
				// as they are.
				if (!this.playFirstOnConnect) {
					return;
				}

				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					this.playTrack(0);
				}
			}

			this.playFirstOnConnect = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// getPreferences uses a file private to this activity, and the list index defaults to 0,
		// the top.
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollAndState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, for example mid-scroll on a short screen, so 0 is
			// stored instead.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// Playback state and current index are saved only when a playlist exists. The
					// commit writes synchronously.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * Callers use it to decide whether commands go to the service or only to the local playlist.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 the permission is granted at install, so no runtime check is needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void startCacheSync() {
		// Cancels any running pass, with interruption, so only the newest pass can reach
		// onPostExecute and refresh the list.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = this.new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	private boolean isPhone() {
		// "phone" is the telephony system service name.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks
		// a device that can't take calls.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		boolean pending;
		// When the menu item does not exist yet, the start is only recorded. onCreateOptionsMenu
		// replays it, and the flag is also saved across rotation.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}

		this.startRefreshPending = pending;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		this.startRefreshPending = false;
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.action.SAVE", null, this, Podcast11050_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11050_playlist.json");
		// The manager reads the playlist from its static holder, so it must be set before the
		// service is started.
		Podcast11050_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// A negative position means no row, and then nothing happens.
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast11050_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			// The episode screen receives the playlist through the manager's static holder, and
			// only the index travels in the intent. The launch is handed to AdLoader, which starts
			// it after an interstitial.
			Podcast11050_PlaylistManager.setPlaylist(this.playlist);
			AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCacheService != null) {
				boolean isCurrent = true;
				// This branch covers remote tracks that are neither local nor cached and offers
				// download and stream controls. The else branch covers local or cached tracks and
				// offers play controls.
				if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isCached(item.uri)) {
					if (downloadsEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state;
						boolean canDownload;
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing. "Download and play" is also hidden while the item
						// streams.
						if (this.audioCacheService != null && (state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING) {
							canDownload = true;
						} else {
							canDownload = false;
						}
						if (canDownload) {
							if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					if (this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					boolean canStream;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (this.audioCacheService != null && (streamState = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						canStream = true;
					} else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service holds this playlist and this
					// position is its current index.
					if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && this.audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					// This branch reads the state from the playlist, which the service updates,
					// rather than asking the player.
					AudioService.PlaybackState state = this.playlist.playbackState;
					// Play is offered for every row except the current one while it is playing.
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
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks with a cached file.
					if (item != null && this.audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is added even when the cache service is unbound, and share is added when
			// showShare is set.
			menu.add(6, position, 0, R.string.track_info);
			if (this.showShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11050_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The user
		// may return without granting, so the check is repeated. A retry goes back through the
		// storage-permission step.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
					this.setAsWithPermission(this.pendingType, this.pendingTrackIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// The play button plays the playlist's current index, or 0 without a playlist, after
			// handing the playlist to the service.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					this.startService(intent);
					getEventPrefix();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11050");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves tracks itself. Otherwise only the
				// local index moves and the list is redrawn, with no playback.
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE. The service's copy is updated only when
				// it holds this playlist.
				if ((this.playlist != null ? this.playlist.shuffleMode : this.getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = this.getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = this.getString(R.string.audio_shuffle_is_off);
				}
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
				}
				if (this.isPlaylistPlaying()) {
					this.audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				this.toast.setText(message);
				this.toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// The item id is the track position set in onCreateItemContextMenu. -1 means the entry did
		// not come from that menu.
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			// Track info only stores the track and opens progress dialog 3. onPrepareDialog for
			// that dialog starts the actual fetch.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.pendingTrack = item;
						this.showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
				case 1:
					// Groups 1 to 3 act only when their enable flag is set. The write-settings
					// permission is checked first and the storage permission second.
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.showShare) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								// The result is never empty here, since describeItem returns the
								// listening_to string even for empty text.
								String description = this.describeItem(item);
								String shareText = description.length() == 0
										? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes)) : description;
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// A fresh request code per call keeps an earlier track's autoplay
							// PendingIntent from being replaced.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
							if (playIntent != null) {
								// With the cache service bound, the download call goes to it
								// directly. Otherwise the same request is sent as a DOWNLOAD
								// intent that starts the service.
								if (this.audioCacheService != null) {
									this.audioCacheService.downloadFile(item.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
									this.startService(downloadIntent);
								}

								getEventPrefix();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast11050");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same as group 11 but without autoplay.
				case 12:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadFile(item.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(itemId);
					getEventPrefix();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11050");
					break;
				case 16:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 2;
						this.audioService.setCacheEnabled(true);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 2;
						this.audioService.setCacheEnabled(true);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean rewound = false;
						// For the current track, the player seeks to 0 and the saved progress is
						// reset. For any other track, only the saved progress is reset, so the
						// next playTrack starts from 0 instead of resuming.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 2;
							this.audioService.setCacheEnabled(true);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							rewound = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							rewound = true;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups go to the superclass. Handled groups fall through to return true.
				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast11050_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Resolved only on the first create, while the field still holds its -1 default.
		if (this.appNameRes == -1) {
			this.appNameRes = AppUtils.getThemeColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track means a fetch was running when state was saved, so it counts as
			// restoring the info dialog.
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			this.startRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent has no auto-play request.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playFirstOnConnect = false;
		// While the manager is already loading, no second request is made. The running one will
		// broadcast its result.
		if (!Podcast11050_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11050_track_types, R.array.Podcast11050_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// An expandable playlist is loaded from the saved JSON, at most one day old. While
				// the info dialog is being restored, 0 is passed instead.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Otherwise the playlist is built here from the four resource arrays and shown at
				// once, with no broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11050/podcast_playlist_18";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast11050_track_files, R.array.Podcast11050_track_titles, R.array.Podcast11050_track_descriptions, R.array.Podcast11050_track_types);
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11050_Episode";
				this.playlist = resourceExpander.build();
				this.updateAdapter();
			}
		} else {
			// On a fresh start, the flags are recomputed from resources. After a rotation they
			// came from the bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11050_track_types, R.array.Podcast11050_track_files);
			}

			// Resumes the spinner for an expansion already in progress.
			if (Podcast11050_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is the window system service name.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						// OK and cancel both clear the flag, so onSaveInstanceState stops
						// reopening the dialog.
						Podcast11050.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						Podcast11050.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// A cancel stops the fetch, drops the pending track and removes the
						// dialog, so a later showDialog(3) builds a new one.
						if (Podcast11050.this.trackInfoTask != null) {
							Podcast11050.this.trackInfoTask.cancel(true);
							Podcast11050.this.trackInfoTask = null;
							Podcast11050.this.pendingTrack = null;
							Podcast11050.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Once it exists, a deferred
		// spinner start can run.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startRefreshPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and dropped, and pendingTrack and audioService are cleared when
		// the activity is destroyed.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// This uses the same condition as onPrepareOptionsMenu. When it fails, the user
				// gets a toast instead.
				if (playlist != null && audioService != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isServicePlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast11050_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast11050_PlaylistManager.setPlaylist(this.playlist);
						this.startActivity(intent);
						handled = true;
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.preferences: {
				this.startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so updateAdapter restores it when the
				// expanded playlist arrives.
				this.saveScrollAndState();
				this.expandPlaylist();
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11050");
				handled = true;
				break;
			}
			// The repeat entries need a playlist. Without one, they fall through to the
			// superclass.
			case R.id.repeat_mode_all: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// While the service is active, the share text is its now-playing text, unless it
				// is the no_track placeholder, followed by the current uri. Otherwise it is
				// describeItem for the playlist's current track.
				if (this.audioService != null && this.audioService.isActive()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeItem(this.playlist.getCurrentItem());
				}

				// Empty text falls back to "listening to" plus the app name.
				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
				}
				if (this.isPlaylistPlaying()) {
					this.audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				// The shuffle entries return false, so the superclass also receives the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
				}
				if (this.isPlaylistPlaying()) {
					this.audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				handled = false;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so
		// restoreScrollPosition has fresh data.
		this.saveScrollAndState();
		this.retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections is shown only when its text is non-empty, and hidden with GONE
		// so it takes no space. Missing views are skipped.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out. The
							// return after it ends the method, since the description is the last
							// section.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Podcast11050.this.trackInfoScrollY);
								}
							});
						}
						return;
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
			AudioItem track = this.pendingTrack;
			if (track != null) {
				// Live streams are fetched by Downloader. If the uri equals lastErrorHtml, the
				// dialog opens at once with the empty result.
				if (track.type.isLiveStream()) {
					if (this.isNotLastError(track.uri)) {
						this.pendingTrack = track;
						Podcast11050TrackDownloadListener listener = new Podcast11050TrackDownloadListener(this, track);
						Downloader shoutcastTask = new Downloader(listener);
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{track.uri});
						return;
					}

					this.showTrackInfo(track, DownloadResult.empty());
					return;
				}

				this.pendingTrack = track;
				Podcast11050TrackInfoListener callback = new Podcast11050TrackInfoListener(this, track);
				// Asset tracks are read from the APK through a file descriptor. The path is the
				// folder plus "/" plus the uri, for example "audio" and "x.mp3" give
				// "audio/x.mp3", and an empty folder gives just the uri.
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetTask;
					try {
						String fileName = track.uri;
						String folder = this.playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrack = null;
						if (this.handler != null) {
							this.handler.post(new Podcast11050ShowTrackInfoTask(this, track));
						}
						return;
					}
				}

				// All other tracks are fetched by StreamInfoTask from their uri.
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[]{track.uri});
				return;
			}

			// With no pending track, an error runnable is posted instead.
			if (this.handler != null) {
				this.handler.post(new Podcast11050ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		// The entry is visible only while the service holds this playlist and it has a current
		// index.
		if (gotoItem != null) {
			Playlist currentPlaylist = this.playlist;
			boolean visible = false;
			if (currentPlaylist != null && this.audioService != null) {
				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (isServicePlaylist && currentIndex != -1) {
					visible = true;
				}
			}

			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1-3 are the types stored by setAsWithPermission. Each grant leads to
		// setAsRingtone with the matching RingtoneManager type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared on grant, denial or an unknown code alike, so no stale request remains.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An expanded status expands again, and a saved
		// status reloads the JSON if it is at most a day old.
		if (this.playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11050_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause resets it.
		this.retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live from the open dialog, so a rotation reopens it at the
		// same place.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// The keys here must match the ones onCreate reads.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startRefreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding with START does not start the service, so it runs only while bound or until
		// playTrack starts it.
		if (!this.audioBound && !this.audioBindRequested) {
			this.audioBindRequested = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.audioCacheService != null) {
			this.audioCacheService.selectFile("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast11050_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field to null, so each start and stop pair registers once.
		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new Podcast11050.AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast11050.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Podcast11050.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Podcast11050.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is still busy, so a running load or expansion
		// is not raced.
		if (this.playlistExpandable && !Podcast11050_PlaylistManager.isBusy(this)) {
			this.savePlaylistState();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.audioBound) {
			this.unbindService(this.audioServiceConnection);
			this.audioBound = false;
			this.audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}

		// The save request is issued before audioCacheService is set to null below.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioCacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped so later lookups find the current views. The seek-bar loop
		// also stops.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 is ignored, which keeps the previous color.
		if (color != -1) {
			this.swatchColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// keepServicePlaylist is computed against the old playlist, before it is replaced.
				// It is true when the service exists and holds either no playlist or the same one.
				boolean keepServicePlaylist = true;
				if (Podcast11050.this.audioService == null
					|| Podcast11050.this.audioService.getPlaylist() != null
					&& !Podcast11050.this.audioService.getPlaylist().isSamePlaylist(Podcast11050.this.playlist)) {
					keepServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast11050.this.getShuffleMode();
				Playlist loaded = Podcast11050_PlaylistManager.getPlaylist();
				if (loaded != null) {
					// The loaded playlist gets repeat OFF and the current shuffle mode. It is
					// synced with the service, shown, and saved back to disk.
					Podcast11050.this.playlist = loaded;
					Podcast11050.this.playlist.repeatMode = repeatMode;
					Podcast11050.this.playlist.shuffleMode = shuffleMode;
					Podcast11050.this.syncServicePlaylist(Podcast11050.this.playlist);
					Podcast11050.this.updateAdapter();
					Podcast11050.this.savePlaylistState();
					if (keepServicePlaylist) {
						Podcast11050.this.audioService.setPlaylist(Podcast11050.this.playlist);
						Podcast11050.this.audioService.playerType = 2;
					}
					Podcast11050.this.supportInvalidateOptionsMenu();
				}
				return;
			}
			// If no saved playlist could be loaded, it falls back to building one from the
			// resource arrays.
			if ("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast11050.this.expandPlaylist();
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepServicePlaylist = true;
				if (Podcast11050.this.audioService == null
					|| Podcast11050.this.audioService.getPlaylist() != null
					&& !Podcast11050.this.audioService.getPlaylist().isSamePlaylist(Podcast11050.this.playlist)) {
					keepServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast11050.this.getShuffleMode();
				Playlist expanded = Podcast11050_PlaylistManager.getPlaylist();
				if (expanded != null) {
					Podcast11050.this.playlist = expanded;
					Podcast11050.this.playlist.repeatMode = repeatMode;
					Podcast11050.this.playlist.shuffleMode = shuffleMode;
					Podcast11050.this.syncServicePlaylist(Podcast11050.this.playlist);
					Podcast11050.this.updateAdapter();
					if (keepServicePlaylist) {
						Podcast11050.this.audioService.setPlaylist(Podcast11050.this.playlist);
						Podcast11050.this.audioService.playerType = 2;
					}
					Podcast11050.this.supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				Podcast11050.this.stopRefreshAnimation();
				return;
			}
			if (!"com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.garvalix.alquranfull.quranmp3.Podcast11050.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Podcast11050.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any cache state change redraws every row.
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast11050.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& !"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
					// The deleted-file toast appears only when the uri belongs to this playlist.
					if (uri != null && uri.length() > 0 && Podcast11050.this.playlist != null
						&& Podcast11050.this.playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast11050.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
					// Only loads of the two cache files this screen uses trigger a new sync pass
					// and a redraw.
					if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11050_cache.dat"))) {
						Podcast11050.this.startCacheSync();
						RecyclerView.Adapter adapter = Podcast11050.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast11050.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && Podcast11050.this.playlist != null) {
				Podcast11050.this.playlist.indexOfUri(uri);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds a different playlist.
			if (!Podcast11050.this.isPlaylistPlaying()) {
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast11050.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates arrive in milliseconds and move both the bar and the time
				// label.
				if (Podcast11050.this.seekBar != null) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					Podcast11050.this.seekBar.setProgress(position);
					Podcast11050.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				return;
			}
			if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			if (!"com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)
				&& "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Podcast11050.this.setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Runs on a worker thread and reads the activity's playlist and audio service directly.
			// The loop checks isCancelled on every item so onStop can stop it early.
			Playlist currentPlaylist = Podcast11050.this.playlist;
			// Read once, since onStop clears the field while this pass may still be running.
			AudioCacheService audioCacheService = Podcast11050.this.audioCacheService;
			boolean changed = false;
			// Nothing is done without both a playlist and a cache service.
			if (currentPlaylist != null && audioCacheService != null) {
				boolean canRead = StorageUtils.isStorageAvailable();
				boolean canWrite = StorageUtils.isStorageAvailable();
				// With the player bound, each item's cache entry is checked against storage and
				// the player. A pinned item whose file is missing is unpinned. An unpinned
				// DOWNLOADED item is pinned if its file exists and reset to NONE if not.
				if (Podcast11050.this.audioService != null) {
					boolean isServicePlaylist = Podcast11050.this.playlist.isSamePlaylist(Podcast11050.this.audioService.getPlaylist());
					// If the service plays another playlist, the empty item matches nothing, so no
					// row counts as current.
					AudioItem currentItem = isServicePlaylist ? Podcast11050.this.audioService.getCurrentItem() : AudioItem.empty();
					int count = Podcast11050.this.playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = Podcast11050.this.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(canRead && Podcast11050.this.cacheFileExists(cacheItem.fileName))) {
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && Podcast11050.this.cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry restarts its download, but only for remote,
								// non-live tracks. A PLAYING or STREAMING entry that is no longer
								// current becomes STOPPED.
								if (canWrite && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// entry unchanged and does not mark a change.
							if (isServicePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (Podcast11050.this.audioService.isPlaying()) {
									if (Podcast11050.this.audioService.isStreaming()) {
										service = audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!Podcast11050.this.audioService.isPaused()) {
										continue;
									}
									service = audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only the pin and file checks run. The continue
					// statements skip items that need no change.
					int count = Podcast11050.this.playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = Podcast11050.this.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (canRead && Podcast11050.this.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canRead && Podcast11050.this.cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (Podcast11050.this.playlist != null) {
				AudioCacheService service = Podcast11050.this.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!this.isCancelled() && result && Podcast11050.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast11050.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
