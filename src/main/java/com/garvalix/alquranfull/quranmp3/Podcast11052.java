/*
 * Shows one podcast's playlist in a RecyclerView and drives playback, downloads and track info
 * through two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop saves the playlist, cancels the cache task,
 * unbinds and unregisters, and each receiver field is nulled so the next onStart registers it
 * again. The playlist is either built from resource arrays or loaded and expanded by the
 * Podcast11052_PlaylistManager service, whose replies arrive as broadcasts handled by
 * PlaylistManagerReceiver. The playlist, audioService and audioCacheService fields are the shared
 * state every handler reads. Track info is a chain: the context menu sets pendingTrack and shows a
 * progress dialog, onPrepareDialog starts a metadata task, and showTrackInfo swaps in the info
 * dialog.
 */
package com.garvalix.alquranfull.quranmp3;

import android.annotation.TargetApi;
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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;
import com.garvalix.alquranfull.quranmp3.Playlist.AdvanceMode;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistType;
import com.garvalix.alquranfull.quranmp3.Playlist.RepeatMode;
import com.garvalix.alquranfull.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener. Context menu items use the group id for the action and the item id
 * for the row position.
 */
public class Podcast11052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	/**
	 * The three set-as group ids, 1, 2 and 3, equal REQUEST_SET_AS_RINGTONE,
	 * REQUEST_SET_AS_NOTIFICATION and REQUEST_SET_AS_ALARM. saveWithPermission passes the group id
	 * as the permission request code, and onRequestPermissionsResult switches on the
	 * REQUEST_SET_AS constants, so the two sets must stay equal.
	 */
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Dialog ids
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	/**
	 * The progress dialog shown while metadata is fetched; showTrackInfo removes it and shows
	 * DIALOG_AUDIO_TRACK_INFO in its place.
	 */
	private static final int DIALOG_GETTING_AUDIO_TRACK_INFO = 3;

	// Request codes
	private static final int REQUEST_INVALID = -1;
	/**
	 * REQUEST_INVALID marks pendingRequestCode and pendingItemIndex as holding no request. 50 is
	 * the startActivityForResult code for the system write-settings screen, matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	// Instance state
	private static final String INSTANCE_GETTING_AUDIO_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, one key per field of
	 * the same meaning.
	 */
	private static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String INSTANCE_SHOWING_AUDIO_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	// SharedPreferences
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Keys in the activity's private preferences, written by savePlayerState. In this class only
	 * PREF_LIST_INDEX is read back, by restoreListScroll, to return the list to its last scroll
	 * row.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Stays at its previous value when onToolbarSwatchReady reports -1.
	 */
	private int toolbarColor;
	/**
	 * -1 means the theme color is not resolved yet; onCreate fills it from AppUtils.getThemeColor.
	 */
	int themeColor = -1;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Members to manage the activity interactions with the services
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheStatusUpdater cacheUpdateTask;
	/**
	 * pendingRequestCode and pendingItemIndex remember the set-as action and row while a
	 * permission dialog or the settings screen is open; both return to REQUEST_INVALID once the
	 * request ends either way.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * onStart refreshes this from PodcastPreferences; the service intents in this class pass
	 * player type 2 directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int savedSeekMarker = -536870913;
	private int savedDurationMarker = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. serviceBindRequested stops a second bindService call while a bind is still
	 * pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private static boolean downloadAllowed = true;
	/**
	 * With these three false, the set-as branches of onContextItemSelected do nothing, and
	 * onCreateItemContextMenu adds no set-as items.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; task callbacks use it
	 * to reach dialogs and views.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int screenRotation = -1;

	// Binds the activity to the AudioService
	private ServiceConnection audioConnection = new ServiceConnection() {

		// The service's playlist is adopted in two cases. An empty or missing service playlist
		// receives this one; a service already holding the same playlist gives its own instance to
		// the activity and adapter. A service holding some other playlist is left alone. Autoplay
		// waits for this callback because playTrack needs audioService.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder reaches the service through serviceRef. The activity keeps that
			// reference until onDestroy, even across unbinds.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Taking the service's object instead of a copy means the activity and the
					// service share one Playlist, so index and state changes made by the service
					// show up in the list.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				startCacheUpdate();

				// A launch extra AutoPlayTrack of 3 plays row 3 here and resets the field to -1,
				// so a later reconnect after another onStart does not start it again. Otherwise a
				// pending autoplay starts row 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending == true) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The goto-current-track item depends on audioService, so the options menu is rebuilt
			// now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file, merges this
	 * podcast's own cache file into it, re-enables caching on the player if that player holds this
	 * playlist, and gives the service to the adapter as its cache snapshot so rows can show
	 * download states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11052_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}

			// Both connections call startCacheUpdate, so whichever connects second finds both
			// services set and the updater runs its fuller branch that also reconciles the playing
			// track.
			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;

			// Rows stop reading cache states once the service is gone, by clearing the adapter's
			// snapshot.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, so repeated ticks make it
	 * blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Negative positions are ignored. The playlist is published through the manager's static slot
	 * before the episode activity starts, and the launch waits for any interstitial via AdLoader.
	 * CLEAR_TOP brings back an existing episode activity instead of stacking another.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent i = new Intent(this, Podcast11052_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", position);
		Podcast11052_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, i));
	}

	/**
	 * Builds the row's menu from cache and playback state; each item's id is the row position,
	 * read back in onContextItemSelected. Without the cache service only track info and share are
	 * offered.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// Build menu
			boolean trackIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);

			// Remote tracks that are neither local nor cached get download and stream choices;
			// every other track gets play controls and, when cached, delete.
			if (track != null && track.isRemote() && !track.isLocal() && !audioCacheService.isCached(track.uri)) {
				String uri = track.uri;

				// Download
				if (downloadAllowed == true) {
					CacheState downloadState = audioCacheService.getStatus(uri);
					// State NONE offers both download-and-play and download; STREAMING offers
					// download only, since download-and-play is skipped while streaming. QUEUED,
					// DOWNLOADING, DOWNLOADED and PLAYING offer neither.
					if (downloadState != CacheState.QUEUED
							&& downloadState != CacheState.DOWNLOADING
							&& downloadState != CacheState.DOWNLOADED
							&& downloadState != CacheState.PLAYING) {
						if (audioCacheService.getStatus(track.uri) != CacheState.STREAMING) {
							menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel download
				if (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
						R.string.audio_context_menu_cancel_download);
				}

				// Stream
				CacheState streamState = audioCacheService.getStatus(uri);
				// Stream is offered in states such as NONE or QUEUED, but not while streaming,
				// downloading, downloaded or playing.
				if (streamState != CacheState.STREAMING
						&& streamState != CacheState.DOWNLOADING
						&& streamState != CacheState.DOWNLOADED
						&& streamState != CacheState.PLAYING) {
					menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				if (trackIsCurrent == false || playlist.isCurrentIndex(position) == false) {
					trackIsCurrent = false;
				}

				// Pause
				if (trackIsCurrent == true && audioService.isPlaying() == true) {
					menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop
				if (trackIsCurrent == true
						&& (audioService.isPlaying() == true || audioService.isPaused() == true)) {
					menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

					// Rewind
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Rewind a track with a saved position
					int seekPosition = audioCacheService.getProgress(track.uri);
					if (seekPosition > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				if (trackIsCurrent == false || playlist.isCurrentIndex(position) == false) {
					trackIsCurrent = false;
				}
				// For local or cached tracks, play state comes from the playlist's own
				// playbackState instead of querying the service.
				PlaybackState playbackState = playlist.playbackState;

				// Play
				if (trackIsCurrent == false || playbackState != PlaybackState.Playing) {
					menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if (trackIsCurrent == true) {
					// Pause
					if (playbackState == PlaybackState.Playing
							|| playbackState == PlaybackState.Preparing) {
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop
					if (playbackState != PlaybackState.Stopped) {
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}

					// Rewind
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Rewind a track with a saved position
					int seekPosition = audioCacheService.getProgress(track.uri);
					if (seekPosition > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Delete downloaded file
				if (track != null && audioCacheService.isCached(track.uri)) {
					menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info is added for every valid row, whether or not the cache service is bound.
		menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.track_info);
		// Share
		if (shareAllowed == true) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11052_activity_title);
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

	@Override
	protected void onToolbarSwatchReady(int color, int itemCount) {
		// -1 means no swatch color was found, so the previous toolbar color stays.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns from the system write-settings screen. If the permission is now granted, the saved
	 * action resumes through saveWithPermission, which still checks storage permission; otherwise
	 * the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings() == true) {
				if (pendingRequestCode != REQUEST_INVALID && pendingItemIndex != REQUEST_INVALID) {
					saveWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = REQUEST_INVALID;
				pendingItemIndex = REQUEST_INVALID;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and sends its play action with the current index, or
	 * 0 without a playlist. Prev and next go through the service only when it holds this playlist;
	 * otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent = null;

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			startService(intent);
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast11052");
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist() == true) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist() == true) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, any other value becomes
			// SEQUENTIAL, with a short status toast. The service's playlist gets the same mode
			// when it is this playlist.
			ShuffleMode shuffleMode = playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : getPlaybackOrder();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				setStatusText(getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setStatusText(getString(R.string.audio_shuffle_is_off));
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (isPlayingThisPlaylist()) {
				audioService.getPlaylist().shuffleMode = shuffleMode;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode
			// starts from OFF, so the first tap gives ONE_TRACK.
			RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the row position set in onCreateItemContextMenu and the group id picks
	 * the action; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		AudioItem track = null;

		switch (item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						// pendingTrack must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to choose and start the metadata task.
						pendingTrack = track;
						showDialog(DIALOG_GETTING_AUDIO_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_RINGTONE:
				// Two permission steps: without the write-settings grant the user is first sent to
				// the settings screen, and onActivityResult resumes here through
				// saveWithPermission, which then checks storage permission.
				if (ringtoneAllowed) {
					if (canWriteSettings() == true) {
						saveWithPermission(CONTEXT_MENU_SET_AS_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings() == true) {
						saveWithPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings() == true) {
						saveWithPermission(CONTEXT_MENU_SET_AS_ALARM, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM, position);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						track = playlist.getItem(position);
						if (track != null) {
							// When the built text is empty, the share text falls back to a
							// listening-to line naming the app.
							String shareHtml = buildNowPlayingText(track);
							if (shareHtml.length() == 0) {
								shareHtml = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareHtml);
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
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					track = playlist.getItem(position);
					// Live streams cannot be downloaded. A fresh request code gives each download
					// its own PendingIntent, which goes straight to the bound cache service or,
					// when unbound, rides in the DOWNLOAD intent that starts the service.
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent onDownloadedIntent = createPlayPendingIntent(this, playlist, position, track.title, requestCode);
						if (onDownloadedIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(track.uri, false, true,
									onDownloadedIntent);
							} else {
								intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", onDownloadedIntent);
								startService(intent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast11052");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Plain download with no autoplay; the unbound path starts the cache
							// service with AUTOPLAY false instead.
							audioCacheService.downloadFile(track.uri, false);
						} else {
							intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_STREAM:
				// Play and stream share one path; playTrack passes the saved cache position, so a
				// partly played track resumes.
				playTrack(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast11052");
				break;
			case CONTEXT_MENU_PAUSE:
				if (audioService != null) {
					// Pause and stop act only when this row is the service's current track of this
					// playlist; otherwise the choice is silently ignored.
					boolean trackIsCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (trackIsCurrent == true) {
						// Pause
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null) {
					boolean trackIsCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (trackIsCurrent == true) {
						// Stop
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_REWIND:
				// For the current track the player seeks to 0 and the stored progress is reset;
				// for another track only the stored progress is reset. trackIsCurrent is then
				// reused to mean something changed, so the list redraws in either case when the
				// cache service exists.
				if (audioService != null && playlist != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (trackIsCurrent == true) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							trackIsCurrent = true;
						}
					}
					if (trackIsCurrent == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							// The bound service deletes directly; when unbound, a DELETE intent
							// starts the cache service to do it.
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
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
	 * Sets up the list, restores dialog and refresh state from the bundle, reads autoplay from the
	 * launch intent, then either builds the playlist or asks the manager service for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingAudioTrackInfo = false;

		setToolbarTitle(R.string.Podcast11052_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			showingAudioTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_AUDIO_TRACK_INFO);
			showingTrackInfo = showingAudioTrackInfo;
			lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);

			// A saved pending track means the progress dialog was open, which counts as showing
			// track info when choosing the playlist age below.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_AUDIO_TRACK_INFO);
			if (pendingTrack != null) {
				showingAudioTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which disables autoplay by index.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON with a one-day max age (86,400,000 ms), or 0 while track info is shown; a fixed
		// playlist is built from the resource arrays and shown at once. While the manager is busy,
		// only flags and the spinner are restored.
		if (Podcast11052_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11052_track_types,
				R.array.Podcast11052_track_files);
			if (playlistExpandable) {
				needsRefresh = true;

				long maxAgeMillis = DAY_IN_MILLISECS;
				if (showingTrackInfo == true || showingAudioTrackInfo == true) {
					maxAgeMillis = 0; // Don't want to update list when
										// showing track info dialog
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id =
						"Podcast11052/podcast_playlist_20";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Podcast11052_track_files,
					R.array.Podcast11052_track_titles, R.array.Podcast11052_track_descriptions,
					R.array.Podcast11052_track_types);
				resourceExpander.type = PlaylistType.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.episodeClassName =
						"com.garvalix.alquranfull.quranmp3.Podcast11052_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// A restored bundle already carries playlistExpandable and needsRefresh, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11052_track_types,
					R.array.Podcast11052_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Podcast11052_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time; OK
	 * and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the metadata
	 * task and removes the dialog, so the next showDialog builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
			case DIALOG_GETTING_AUDIO_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_AUDIO_TRACK_INFO);
						}
					}
				});
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar. The refresh item is kept only when
	 * needsRefresh; a refresh that began before the menu existed left refreshAnimating true, so
	 * its spinner starts here once the item can hold it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share item
		if (shareVisible == true) {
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

		// Refresh item
		if (needsRefresh == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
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
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The audioService reference, kept across unbinds, is released here together with any running
	 * metadata task.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items set match to false so the superclass also sees them; repeat items fall through
	 * to the superclass only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean match = true;
		Intent intent = null;
		ShuffleMode shuffleMode = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the episode screen on the service's current track of this playlist, or
				// shows a toast when there is none.
				boolean showAlert = true;
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
					int currentTrack = playlist.getCurrentIndex();
					if (isCurrentPlaylist == true && currentTrack != -1) {
						showAlert = false;
						intent = new Intent(this, Podcast11052_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast11052_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (showAlert == true) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				match = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				match = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					match = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					match = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					match = false;
				}
				break;
			case R.id.refresh:
				// The scroll row is saved before expanding so the reloaded list can return to it.
				savePlayerState();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11052");
				break;
			case R.id.share:
				String shareHtml = "";
				AudioItem track = null;
				String handledName = "";
				// Share text prefers the service's now-playing text plus the current item's uri,
				// then the local current track, then a line naming the app.
				if (audioService != null && audioService.isActive() == true) {
					handledName = audioService.getNowPlayingText();
					if (handledName != null && handledName.length() > 0
							&& !handledName.equals(getString(R.string.no_track))) {
						shareHtml = getString(R.string.listening_to, handledName);
					}
					track = audioService.getCurrentItem();
					if (track != null) {
						if (shareHtml.length() > 0) {
							shareHtml += " ";
						}
						shareHtml += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					track = playlist.getCurrentItem();
					shareHtml = buildNowPlayingText(track);
				}
				if (shareHtml.length() == 0) {
					shareHtml = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareHtml);
				startActivity(shareIntent);
				break;
			case R.id.preferences:
				Intent settingsActivity = new Intent(this,
						PodcastPreferences.class);
				startActivity(settingsActivity);
				break;
			default:
				match = false;
				break;
		}

		if (match == false) {
			match = super.onOptionsItemSelected(item);
		}

		return match;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and play state are written on every pause so a restart can restore the
		// list row.
		savePlayerState();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields; each optional section hides its heading,
	 * line and text when its value is null or empty. For the progress dialog it starts the
	 * metadata task that fits the track type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view = null;

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO:
				if (showingTrackInfo == false || trackInfoView == null) {
					return;
				}
				view = trackInfoView;

				TextView textView = (TextView) view.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(R.string.track_has_no_title);
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				textView = (TextView) view.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out and
							// the saved offset fits within the content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case DIALOG_GETTING_AUDIO_TRACK_INFO:
				AudioItem item = pendingTrack;
				// With no pending track the progress dialog is removed with an error toast. The
				// removal is posted so it happens after this prepare call returns.
				if (item == null) {
					if (handler != null) {
						handler.post(new Podcast11052ErrorToastRunnable(this));
					}
					break;
				}

				String uri = item.uri;
				// A live stream whose uri equals lastBadHtml, which a failed download records, is not
				// fetched again. The dialog then opens with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(uri)) {
						pendingTrack = item;
						Downloader task = new Downloader(new Podcast11052TrackInfoDownloadListener(this, item));
						metadataTask = task;
						task.execute(new String[] { uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingTrack = item;
					// Asset paths are prefixed with the playlist folder, so folder "audio" and uri
					// "a.mp3" open "audio/a.mp3". When the asset cannot be opened, the request is
					// cleared and Podcast11052ShowTrackInfoRunnable is posted for the item instead
					// of running a task.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Podcast11052TrackInfoLoadedListener(this, item));
						metadataTask = task;
						try {
							uri = item.uri;
							String folder = playlist.folder;
							if (folder != null && folder.equals("") == false) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Podcast11052ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Remaining non-live tracks are read by a StreamInfoTask on the track uri.
						StreamInfoTask task = new StreamInfoTask(new Podcast11052TrackInfoLoadedListener(this, item));
						metadataTask = task;
						task.execute(new String[] { item.uri });
					}
				}
				break;
		}
	}

	/**
	 * Shows goto-current-track under the same test onOptionsItemSelected uses: the service holds
	 * this playlist and the current index is not -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist == true && currentTrack != -1) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes here are the set-as group ids passed by saveWithPermission; a grant maps each
	 * to its RingtoneManager type and applies it to the row saved in pendingItemIndex. The pending
	 * pair is cleared whatever the outcome, including for codes handed to the superclass.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType = requestCode;
		int itemIndex = pendingItemIndex;

		switch (requestCode) {
			case REQUEST_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			case REQUEST_SET_AS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			case REQUEST_SET_AS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = REQUEST_INVALID;
		pendingItemIndex = REQUEST_INVALID;
	}

	/**
	 * For expandable playlists the manager's status decides the reload: EXPANDED expands again,
	 * SAVED reloads the saved file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast11052_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_IN_MILLISECS);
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
		// Set when state is retained across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise no
	 * offset is written and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable(INSTANCE_GETTING_AUDIO_TRACK_INFO, pendingTrack);
		}

		outState.putString(INSTANCE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(INSTANCE_SHOWING_AUDIO_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once per start cycle. The cache service is also started, not just
	 * bound, and bound with BIND_IMPORTANT; when already bound its cache files are reloaded. Each
	 * receiver is registered only when its field is null, matching onStop, which unregisters and
	 * nulls them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound == true && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11052_cache.dat");
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache task and unbinds
	 * both services. The adapter's snapshot is cleared before the cache service goes so rows stop
	 * reading it, and the cache save is requested while audioCacheService is still set.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast11052_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindRequested = false;

			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTrackTitle and the updaters look them up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Save with permission
	private void saveWithPermission(int requestCode, int itemIndex) {
		// Held in a final local so the anonymous listeners below can reset the pending pair to
		// REQUEST_INVALID.
		final int requestId = REQUEST_INVALID;

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast11052.this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = requestId;
							pendingItemIndex = requestId;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = requestId;
						pendingItemIndex = requestId;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case CONTEXT_MENU_SET_AS_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_AS_NOTIFICATION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_AS_ALARM:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = requestId;
			pendingItemIndex = requestId;
		}

	}

	/**
	 * Opens the system write-settings screen for this package after the user accepts; the outcome
	 * arrives in onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS. Declining or cancelling
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		final int requestId = REQUEST_INVALID;

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Ask the user to allow this app to modify system settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = requestId;
							pendingItemIndex = requestId;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = requestId;
					pendingItemIndex = requestId;
				}
			});
	}

	// Static helper methods
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
		// The result is passed to downloadFile or sent as the AUTOPLAY_INTENT extra by the
		// download-and-play menu action.
		Intent intent = createPlayIntent(context, playlist, itemIndex, title);
		// Flag 0 returns any existing PendingIntent with the same request code and an equal
		// intent, keeping its original extras. Callers pass a fresh RequestCodes id to avoid that.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the play intent with track index, player type 2, the playlist id when present, the
	 * manager's action prefix and a title only when non-empty. It also carries a PendingIntent
	 * built from the manager's load intent for the saved playlist file; each call takes a new
	 * RequestCodes id for it.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11052_PlaylistManager.getActionPrefix());
		if (title != null && title.isEmpty() == false) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}

		// Service intent that reloads this playlist.
		Intent loadIntent = Podcast11052_PlaylistManager.buildLoadIntent(context, "Podcast11052_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	private static String getEventPrefix() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so the result is true there; from API
	 * 23 it asks Settings.System.canWrite.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this) == false) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE. A device reporting
	 * PHONE_TYPE_NONE gets false, which setAsRingtone uses to refuse ringtones while still
	 * allowing notification and alarm sounds.
	 */
	private boolean hasPhoneService() {
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = teleManager == null || teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * True when the service is set and holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * The index is set even when nothing starts. Playback needs both an adapter row and the
	 * service; the saved cache position, 0 included, is sent as SEEK_TO so the track resumes. An
	 * unbound service is bound again with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(track.uri);
				if (seekPosition >= 0) {
					startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
				}
			}
			startService(startIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * False for null or for the uri last recorded as failing, so a failed live stream is not
	 * fetched again.
	 */
	private boolean isNewHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Copies the field to a local first because CacheStatusUpdater calls this off the main thread
	 * while onStop may null the field. False without the service or for a null or empty name;
	 * otherwise the file's existence decides.
	 */
	private boolean isFileCached(String filename) {
		boolean result = false;
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService != null) {
			if (filename != null && filename.length() > 0) {
				String path = audioCacheService.getFilePath(filename);
				File file = new File(path);
				if (file.exists()) {
					result = true;
				}
			}
		}
		return result;
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			// Looked up lazily because onStop and playTrack may null view fields.
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and a phone radio when setting a ringtone. Each failure shows its own toast; success hands
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemIndex)) {
					track = playlist.getItem(itemIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream() == false) {
						if (hasPhoneService() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String type = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for toasts; any other value throws
	 * IllegalArgumentException.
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
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
	 * PlaylistManagerReceiver; a not-loaded reply triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.action.LOAD", null, this,
			Podcast11052_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11052_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager's current playlist with one built here without tracks but with id, type,
	 * modes and episode class, then passes the resource array ids and asks the manager to save
	 * after expanding. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11052_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id =
				"Podcast11052/podcast_playlist_20";
		playlistExpander.type = PlaylistType.MANUAL;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.episodeClassName =
				"com.garvalix.alquranfull.quranmp3.Podcast11052_Episode";

		Podcast11052_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast11052_track_files);
		intent.putExtra(
			"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast11052_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast11052_track_descriptions);
		intent.putExtra(
			"com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast11052_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
			"Podcast11052_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, possibly with a null cache service, or else swaps in the
	 * new playlist and snapshot, then restores the scroll row. Autoplay starts only when the
	 * player is stopped, or paused on another playlist; paused on this playlist stays paused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11052));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true
						|| (audioService.isPaused() == true && trackIsCurrent == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending == false) {
					return;
				}
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true
						|| (audioService.isPaused() == true && trackIsCurrent == false)) {
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist, so a pending autoplay can
			// still run from onServiceConnected.
			autoPlayPending = false;
		}
	}

	private ShuffleMode getPlaybackOrder() {
		ShuffleMode result = ShuffleMode.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlayerState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0; commit
			// writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.action.SAVE", null,
				this, Podcast11052_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11052_playlist.json");

		Podcast11052_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With a refresh item the spinner shows now and refreshAnimating stays false; without one
	 * refreshAnimating becomes true so onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void startRefreshAnimation() {
		boolean resumeAnimation = true;
		if (refreshMenuItem != null) {
			resumeAnimation = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		refreshAnimating = resumeAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * Each call starts a new task and keeps only the latest in cacheUpdateTask, which is the one
	 * onStop cancels.
	 */
	private void startCacheUpdate() {
		cacheUpdateTask = new CacheStatusUpdater();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.execute();
		}
	}

	/**
	 * Background task that updates the AudioCacheService statuses of the
	 * playlist tracks to match the cached files and the player state.
	 */
	final class CacheStatusUpdater extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusUpdater() {
		}

		/**
		 * Reconciles each cache record with disk: an unpinned DOWNLOADED item becomes pinned if
		 * its file exists, else NONE; a pinned item whose file is gone is unpinned. With the
		 * player known, QUEUED remote tracks are downloaded, and PLAYING or STREAMING marks on
		 * other tracks become STOPPED. Returns true when anything changed.
		 */
		@Override
		protected Boolean doInBackground(Void... nothing) {
			boolean result = false;
			AudioCacheService audioCacheService = Podcast11052.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// Both flags come from storage availability; without storage every file counts as
				// missing, so DOWNLOADED items reset to NONE and pinned ones are unpinned.
				boolean autoCache = StorageUtils.isStorageAvailable();
				boolean autoQueue = StorageUtils.isStorageAvailable();

				if (audioService != null) {
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another playlist, tracks are compared against
					// AudioItem.empty() instead of null.
					AudioItem serviceTrack = trackIsCurrent ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						boolean trackMatches = track.isSameAs(serviceTrack);

						if (audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned == false) {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileFound = autoCache
											&& isFileCached(cacheItem.fileName);
									if (fileFound) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									result = true;
								}
							} else {
								boolean isCached = autoCache
										&& isFileCached(cacheItem.fileName);
								if (isCached == false) {
									audioCacheService.setPinned(uri, false);
									result = true;
								}
							}
							CacheState cacheState = cacheItem.state;

							if (autoQueue && cacheState == CacheState.QUEUED) {
								if (track.isRemote() && !track.type.isLiveStream()) {
									audioCacheService.downloadFile(track.uri, false);
								}
							} else if (cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING) {
								if (trackMatches == false
										|| trackIsCurrent == false) {
									audioCacheService.setStatus(uri, CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The player's current track of this playlist takes its status from the
						// player: STREAMING or PLAYING while playing, PAUSED while paused.
						if (trackMatches == true && trackIsCurrent == true) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming() == true) {
									audioCacheService.setStatus(uri, CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(uri, CacheState.PLAYING);
								}
								result = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without the audio service only the disk reconciliation runs.
					int count = playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String uri = track.uri;
						if (audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned == false) {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileFound = autoCache
											&& isFileCached(cacheItem.fileName);
									if (fileFound == true) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									result = true;
								}
							} else {
								boolean isCached = autoCache
										&& isFileCached(cacheItem.fileName);
								if (isCached == false) {
									audioCacheService.setPinned(uri, false);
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
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the task was not cancelled and some status changed.
			if (isCancelled() == false && result.booleanValue() == true) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. Loaded and expanded playlists replace the current one with
	 * repeat reset to OFF, are synced with the player and redrawn; a loaded list is also saved
	 * again, while an expanded one was already asked to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// Computed against the previous playlist before it is replaced, so the player
					// is handed the new list only if it held nothing or the same playlist.
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playing = true;
					} else {
						playing = false;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist readPlaylist = Podcast11052_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();
					savePlaylist();

					if (playing == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playing = true;
					} else {
						playing = false;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist readPlaylist = Podcast11052_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();

					if (playing == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11052.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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
	 * Redraws on status changes, toasts when a deleted file belongs to this playlist, reruns the
	 * cache reconciliation when either cache file finishes loading, and shows non-empty error
	 * messages.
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
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast11052.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") == true
							|| filename.equals("Podcast11052_cache.dat")) {
						startCacheUpdate();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast11052.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Player broadcasts about some other playlist are ignored.
			boolean isCurrent = isPlayingThisPlaylist();
			if (isCurrent == false) {
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position is in milliseconds, the same unit passed to
					// TimeFormatter.formatMillis.
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {

		// Re-posts itself every 1000 ms while the player is playing, so it stops by itself once
		// playback stops. A position of -1 shows "0:00".
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
					return;
				}

				int currentDuration = audioService.getPosition();
				if (currentDuration != -1) {
					seekBar.setProgress(currentDuration);
					setTimeText(TimeFormatter.formatMillis(currentDuration));
				} else {
					seekBar.setProgress(currentDuration);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE in a
	 * shared preferences file; menu callers pass a null message, so only button taps show a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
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
			setStatusText(message);
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing more
	 * toasts.
	 */
	private void setStatusText(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the request at once and posts the dialog swap to the handler, so it runs on the main
	 * thread whichever thread calls it; the info dialog opens scrolled to the top.
	 */
	void showTrackInfo(AudioItem track, DownloadResult result) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			final AudioItem audioItem = track;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_AUDIO_TRACK_INFO);
					setTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info listener and runnable once their fields are set: the progress
	 * dialog goes, the request is cleared and the dialog scrolls from the top.
	 */
	void hideProgress() {
		removeDialog(DIALOG_GETTING_AUDIO_TRACK_INFO);
	}

	void cancelTrackInfoRequest() {
		metadataTask = null;
		pendingTrack = null;
	}

	static void updateTrackInfoFields(Podcast11052 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * With a real result the title gains the song title after a blank line, as in "Station", blank
	 * line, "Song", and a status block lists online state, listeners, peak, maximum and bitrate.
	 * Without one only the track title remains. Artist, album and year are emptied, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem track, DownloadResult result) {
		if (result != null && result != DownloadResult.empty()) {
			String lineFeed = System.getProperty("line.separator");

			String title = result.getSongTitle();
			if (title.length() > 0) {
				trackInfoTitle = track.title + lineFeed + lineFeed + title;
			} else {
				trackInfoTitle = track.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString(result.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineFeed);
			sb.append(getString(R.string.metadata_current_listeners,
				result.currentListeners, result.uniqueListeners))
					.append(lineFeed);
			sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineFeed);
			sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineFeed);
			sb.append(getString(R.string.metadata_bitrate, result.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void setTrackTitle(String text) {
		// Stored so onSaveInstanceState keeps the text across recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds "title (artist, album, date) uri", omitting missing parts and the parentheses when
	 * all three are missing, then wraps it in the listening-to string. A track with no title gives
	 * just its uri; a null track wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String result = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			String html = track.title;
			String artist = track.artist;
			String album = track.album;
			String yearText = track.date;
			boolean foundArtist = true;
			if (artist != null && artist.length() > 0) {
				foundArtist = true;
			} else {
				foundArtist = false;
			}
			boolean foundAlbum = true;
			if (album != null && album.length() > 0) {
				foundAlbum = true;
			} else {
				foundAlbum = false;
			}
			boolean foundYear = true;
			if (yearText != null && yearText.length() > 0) {
				foundYear = true;
			} else {
				foundYear = false;
			}

			if (foundArtist == false && foundAlbum == false && foundYear == false) {
				result = html;
			} else {
				result = html + " (";
				if (foundArtist == true) {
					result += artist;
					if (foundAlbum == true) {
						result += ", " + album;
					}
					if (foundYear == true) {
						Date date = DateParser.parse(yearText);
						result += ", "
								+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (foundAlbum == true) {
					result += album;
					if (foundYear == true) {
						Date date = DateParser.parse(yearText);
						result += ", "
								+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (foundYear == true) {
					Date date = DateParser.parse(yearText);
					result += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				result += ")";
			}

			if (result.length() > 0) {
				result += " ";
			}
			result += track.uri;
		} else if (track != null && track.uri != null && track.uri.length() > 0) {
			result = track.uri;
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * When the player's playlist differs from the activity's but is the same playlist as the
	 * incoming one, the player's current item is located in the new list, by item and then by uri,
	 * and made current there. For example, an item current at 5 that now sits at 6 becomes index
	 * 6. Playback state is copied, then the list is handed to the player.
	 */
	private void syncPlaylist(Playlist serviceList) {
		if (audioService != null && serviceList != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				Playlist.prepareComparison();
				if (playlist.isIdenticalTo(this.playlist) == false) {
					if (playlist.isSamePlaylist(serviceList) == false) {
						return;
					}
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = serviceList.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = serviceList.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (serviceList.isValidIndex(trackIndex)) {
						serviceList.setCurrentIndex(trackIndex);
					}
				}
				serviceList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(serviceList);
			audioService.playerType = 2;
		}
	}

	/**
	 * DAY_IN_MILLISECS is 24 × 60 × 60 × 1000 = 86,400,000. The three request codes equal the
	 * set-as context menu group ids.
	 */
	static final int
			DAY_IN_MILLISECS = 24 * 60 * 60 * 1000,
			REQUEST_SET_AS_RINGTONE = 1,
			REQUEST_SET_AS_NOTIFICATION = 2,
			REQUEST_SET_AS_ALARM = 3;

	/**
	 * Null when the options menu has no refresh item, which startRefreshAnimation checks.
	 */
	private MenuItem refreshMenuItem;

	private View trackInfoView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private Playlist playlist;

	private boolean playlistExpandable;
	private boolean refreshAnimating;
	private boolean needsRefresh;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int autoPlayTrack = -1;

	/**
	 * The track whose info is being fetched; saved in the bundle so a recreated activity reopens
	 * the progress dialog.
	 */
	AudioItem pendingTrack;

	/**
	 * Volatile so a value written on another thread is seen by isNewHtml on the main thread.
	 */
	volatile String lastBadHtml;

	private CacheSnapshot trackInfoLoader;

	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;

	/**
	 * True while the info dialog shows; onPrepareDialog skips filling it when false.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

}
