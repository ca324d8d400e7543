/*
 * Shows one podcast's episode list and lets the user play, download, share and inspect each
 * episode. In onStart the activity binds AudioService and AudioCacheService and registers local
 * broadcast receivers; onStop reverses all of it. The playlist arrives in one of three ways: built
 * straight from resource arrays, loaded from a saved file, or expanded by
 * Podcast11057_PlaylistManager. In the last two cases it is passed through that manager's static
 * current-playlist slot and announced by broadcast. CacheStatusTask reconciles download and
 * playback states in the background. Dialog ids 2 and 3 carry the track-info and wait dialogs,
 * whose text lives in fields kept across recreation.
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
 * Activity acting as the click handler for the transport buttons and as the row-click and
 * context-menu listener for PlaylistAdapter, so the adapter calls back into the methods below.
 */
public class Podcast11057 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate to carry track-info, refresh and status
	 * state across recreation. KEY_LIST_INDEX, KEY_CURRENT_TRACK and KEY_PLAYER_STATE go to the
	 * activity's preferences instead.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Key under which setRepeatMode stores the repeat mode's enum name in a named
	 * SharedPreferences file.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * onStart and the cache connection select the first file and then merge the second. A LOADED
	 * broadcast naming either file starts a new CacheStatusTask pass.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILENAME = "Podcast11057_cache.dat";
	/**
	 * One file name shared by loadPlaylist, savePlaylist, expandPlaylist and the load intent
	 * embedded in createPlayIntent, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast11057_playlist.json";

	/**
	 * Id given to each playlist this activity builds, in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Podcast11057/podcast_playlist_25";
	private static final String PLAYLIST_CLASSNAME = "com.garvalix.alquranfull.quranmp3.Podcast11057_Episode";

	/**
	 * The LOAD, EXPAND and SAVE actions sent to Podcast11057_PlaylistManager are built by
	 * appending ".action.*" to this prefix.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager";

	/* Context menu group ids. */
	private static final int SET_RINGTONE = 1;
	/**
	 * Each constant is passed as the menu group, and the row's track index as the item id, so
	 * onContextItemSelected switches on getGroupId() and acts on getItemId().
	 */
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE_AUDIO = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD_FILE = 12;
	private static final int STOP_DOWNLOAD = 13;
	private static final int STREAM_FILE = 14;
	private static final int PLAY_AUDIO = 15;
	private static final int PAUSE_AUDIO = 16;
	private static final int STOP_AUDIO = 17;
	private static final int REWIND_AUDIO = 18;
	private static final int DELETE_FILE = 19;

	/**
	 * When false, onCreateItemContextMenu leaves out the download-and-play and download options.
	 * The cancel, stream and rewind entries still appear.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentLookup = new ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet fetched. onCreate fills it from AppUtils, and the share fallbacks pass it
	 * to AppUtils.getAppName.
	 */
	int themeColor = -1;
	private int toolbarSwatch;

	/**
	 * onStart assigns this from PodcastPreferences. The intents and service fields set in this
	 * class use the literal player type 2 instead of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Replaced by the service's own instance when both describe the same playlist, by the
	 * manager's current playlist on LOADED or EXPANDED broadcasts, or by the builder in onCreate.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Bound and binding flags together keep onStart from binding twice while a connection is
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Cleared only when the cache service disconnects. The adapter receives the AudioCacheService
	 * itself as its snapshot.
	 */
	private CacheSnapshot cacheSnapshot;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The latest status pass. Each trigger overwrites the field with a new task without cancelling
	 * the old one; onStop cancels only the one held here.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text for the track-info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is saved as a Parcelable so a lookup can be resumed,
	 * and a non-null value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, cancelled by the wait dialog's cancel listener or in onDestroy. It is
	 * cleared once results are shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a stream whose lookup is not to be repeated. It is volatile because lookup callbacks
	 * may read it off the UI thread, and it is saved in the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setStatusText, saved so onCreate can put it back in the title view after
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 in both fields means no permission flow is pending. They carry the request type and track
	 * index across the permission and settings round trips.
	 */
	private int permissionRequestType = -1;
	private int permissionItemIndex = -1;

	/**
	 * True when the track resources need expanding by the playlist manager. It controls the
	 * refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by the service connection and by setupAdapter to start track 0 once both service
	 * and playlist exist. onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set just before a configuration-change retain and cleared again in onPause.
	 */
	private boolean retainedForConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
	 * then starts it on the new refresh item.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Request codes for the runtime storage permission; each doubles as the askType that says
	 * which sound to set. 50 is the activity-result code for the system write-settings screen.
	 */
	private final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
	private final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
	private final int PERMISSION_REQUEST_WRITE_ALARM = 3;
	private final int PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Aliases for the RingtoneManager sound types, passed to setAsRingtone and
	 * getRingtoneTypeName.
	 */
	private final int RINGTONE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private final int RINGTONE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private final int RINGTONE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Sentinel for autoPlayTrack; any value of 0 or more is a track index to start.
	 */
	private final int AUTOPLAY_NONE = -1;

	private TextView trackTitleView;
	private TextView currentTimeView;

	private Toast toast = null;

	private int prevTrackIndex = -536870913;
	private int lastTrackIndex = -536870913;

	/**
	 * The SET_RINGTONE, SET_NOTIFICATION and SET_ALARM context actions run only when their flag is
	 * true; the share flag gates the share entry and action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	private SeekBar seekBar;

	private boolean timeBlinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible; the flag holds the state the
	 * next run applies.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			}
	);

	/**
	 * Created with the activity, so its posts run on the UI thread. showTrackInfo and the
	 * wait-dialog code use it to move work back there from lookup callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate, -1 if no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is started once both
	 * service and playlist exist and then reset to AUTOPLAY_NONE.
	 */
	private int autoPlayTrack = AUTOPLAY_NONE;

	/**
	 * Links this activity to AudioService. The binder hands over a reference to the service, which
	 * is checked for null before use.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null &&
						serviceCurrentPlaylist.size() != 0) {
					// When the service already plays this playlist, its instance replaces ours, so
					// the current index and playback state come from the service and the adapter
					// is pointed at the same object.
					if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
						/* OK to copy playlist state */
						playlist = serviceCurrentPlaylist;

						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceCurrentPlaylist);
						}
					}
				}
				else {
					// Runs when the service holds no playlist or an empty one; this activity's
					// playlist becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				// Starts a status pass so row states reflect what the freshly bound service is
				// doing.
				cacheTask = new CacheStatusTask();
				if (cacheTask != null)
					cacheTask.execute();

				/* Start playing if pending */
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = AUTOPLAY_NONE;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			// Rebuilds the menu because goto_current_track's visibility depends on the service's
			// playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Links this activity to AudioCacheService and points the adapter at it for per-row cache
	 * state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The cache file must be selected before the playlist cache is merged into it; onStart
			// repeats the same two calls in this order when already bound.
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);

			audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);

			// Caching is turned on in the audio service only while it plays this activity's
			// playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setCacheEnabled(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}

			cacheTask = new CacheStatusTask();
			if (cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the flag and the adapter's cache view so rows stop reading a disconnected
			// service.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}
		}
	};

	/**
	 * Copies the service's playback position into the seek bar and time label. A position of -1
	 * shows "0:00", and the runnable reposts itself every 1000 ms only while audio is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatMillis(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Background pass that keeps the cache's per-URL state in line with files on storage and with
	 * what AudioService is playing. onPostExecute refreshes the list only when something changed.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheStatusTask() {}

		@Override
		protected Boolean doInBackground(Void... unused) {
			// changed turns true for any status or pin update, so a pass that finds everything
			// consistent leaves the list untouched.
			boolean changed = false;
			// Read once, since onStop may clear the field on the UI thread while this pass runs.
			final AudioCacheService audioCacheService = Podcast11057.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Both flags come from the same storage check: with no storage, pinned items are
				// unpinned, downloaded ones reset to NONE and queued downloads are not started.
				boolean keepDownloads = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isStorageAvailable();

				// Without a bound audio service only pinning is reconciled; play states are left
				// alone.
				if (audioService == null) {
					int nItems = playlist.size();
					for (int i = 0; i < nItems && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (audioCacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								// A pinned item stays pinned only while storage is available and
								// its cached file name is non-empty and names an existing file.
								// Otherwise it is unpinned.
								if (cacheItem.pinned) {
									if (! keepDownloads || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audioCacheService.setPinned(itemUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item whose file exists becomes pinned, and one
									// whose file is gone drops to NONE. changed is set in both
									// cases.
									if (keepDownloads && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audioCacheService.setPinned(itemUrl, true);
									}
									else {
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				else {
					// For another playlist an empty item stands in for the current one, so
					// isSameAs is false for every row.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int nItems = playlist.size();
					for (int i = 0; i < nItems && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audioCacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								if (cacheItem.pinned) {
									if (! keepDownloads || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audioCacheService.setPinned(itemUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloads && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
										audioCacheService.setPinned(itemUrl, true);
									}
									else {
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// If auto-download enabled, start downloading item
								CacheItem.CacheState status = cacheItem.state;

								/* Only initiate download for non-live-stream items. */
								if (autoDownload &&
										status == CacheItem.CacheState.QUEUED) {
									// Live streams and items that cannot be downloaded stay
									// QUEUED; others are handed to the cache service with the
									// extra argument false.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								}
								/* If the item does not belong to the current playing playlist
								 * or is not the currently playing track, then update status
								 * to "stopped".
								 */
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !isCurrentItem)) {
									// A row still marked PLAYING or STREAMING that the service is
									// no longer on becomes STOPPED. For example, after skipping
									// from track 2 to track 3, track 2 goes from PLAYING to
									// STOPPED.
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status is then set from the service: STREAMING
							// or PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused. A stopped service leaves it as it was.
							if (samePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				/* Nothing to do, here. */
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled pass refreshes nothing, even if it changed states before cancellation.
			if (! isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Clears the finished lookup, so the wait dialog's cancel listener no longer cancels it. */
	static void resetTrackInfo(Podcast11057 podcast) {
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
	}

	/** The dialog that is about to show starts scrolled to the top. */
	static void refreshTrackInfo(Podcast11057 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Called by lookup callbacks. It clears the pending lookup at once, then posts to the UI
	 * thread to close the wait dialog, fill the track-info fields and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3); /* WAITING */

							String description = "";
							// The empty result is compared by reference, so only that exact object
							// counts as no stream data.
							if (result != null &&
									result != DownloadResult.empty()) {
								String lineSeparator = System.getProperty("line.separator");

								// With item title "Morning" and song title "Surah 1", the dialog
								// title is "Morning", two line separators, then "Surah 1"; an
								// empty song title leaves just "Morning".
								if (result.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
								}
								else {
									trackInfoTitle = item.title;
								}
								// Stream statistics, one per line: online or offline by a non-zero
								// status, then current and unique listeners, peak, max and
								// bitrate. They go into the Shoutcast section.
								description = getString((result.status != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners,
												result.currentListeners,
												result.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, result.bitrate);
							}
							else {
								trackInfoTitle = item.title;
							}
							// Artist, album and year are emptied so onPrepareDialog hides those
							// rows for every result shown here.
							trackInfoShoutcast = description;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;

							// The scroll is reset before showDialog(2), because onPrepareDialog
							// scrolls the description to trackInfoScrollY.
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(2);

							isDifferentFromLastBad(item.uri);
						}
					}
			);
		}
	}

	/* Opens the episode in the details screen. */
	@Override
	public void onItemClick(int trackIndex) {
		// A negative index, meaning no row, opens nothing.
		if (trackIndex < 0) {
			return;
		}

		Intent trackIntent = new Intent(
				this,
				Podcast11057_Episode.class);
		// CLEAR_TOP makes an existing episode screen on the back stack receive the intent rather
		// than stacking another copy.
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", trackIndex);

		// The episode screen gets this playlist through the manager's static slot, not through the
		// intent.
		Podcast11057_PlaylistManager.setCurrentPlaylist(playlist);

		final EpisodeLauncher launcher = new EpisodeLauncher(this, trackIntent);
		// The episode screen opens only after AdLoader has run its interstitial step, through the
		// launcher callback.
		AdLoader.runAfterInterstitial(this, launcher);
	}

	/* Assembles a track description suitable for sharing articulating the track title,
	 * artist, album and original publication date, as well as its URL.
	 */
	private String buildTrackDescription(final AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = (album != null &&
						album.length() > 0);
				boolean hasArtist = (artist != null &&
						artist.length() > 0);
				boolean hasDate = (date != null &&
						date.length() > 0);

				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasDate) {
							// The date string is parsed by DateParser and shown abbreviated
							// through DateUtils in the device locale.
							Date publicationDate = DateParser.parse(date);
							title += ", " +
									DateUtils.formatDateTime(
											this,
											publicationDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);

						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasDate) {
							Date publicationDate = DateParser.parse(date);
							title += ", " +
									DateUtils.formatDateTime(
											this,
											publicationDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date publicationDate = DateParser.parse(date);
						title +=
								DateUtils.formatDateTime(
										this,
										publicationDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0)
					title += " ";

				title += item.uri;

				trackDescription = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackDescription = item.uri;
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/* Starts audio service play action with the specified track
	 * and appropriate extras. */
	private void playTrackAt(int position) {
		// The playlist's current index moves first, so the service and the adapter agree on which
		// row is current once playback starts.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter. Without an adapter or a bound service nothing
		// starts, although the index has already moved.
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			// The play action comes from the service, and the intent targets the service's runtime
			// class.
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", position);
			/* Check if item is in cache. If it is, determine last position and
			 * seek to it to start playing, otherwise simply start playing the
			 * file, in which case it will start from the beginning.
			 */
			if (audioCacheService != null) {
				// A stored progress of 0 or more resumes from there, in the units the cache keeps
				// for progress; a negative value starts from the beginning.
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0)
					play.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
			}
			startService(play);

			// Forgets the cached title view so setStatusText looks it up again.
			trackTitleView = null;
			// Binds when startService ran without a connection, for example after onStop unbound
			// it.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/* Sets the ringtone on the specified item/track. */
	private void setAsRingtone(int trackIndex, final int type) {
		// Checks run cheapest-first and each ends with a toast: storage mounted, playlist present,
		// valid index, not a live stream, and telephony for a ringtone. Only then does
		// SetRingtoneService receive the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			/* Playlist has not been created */
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		/* Bail early, before trying to save the file. */
		if (! hasTelephony() &&
				type == RINGTONE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		/* Start service to save track to external storage and set the ringtone
		 * on it.
		 */
		Intent ringtoneIntent = new Intent(
				this,
				SetRingtoneService.class);
		ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/* Returns a string that describes the specified ringtone type. */
	private String getRingtoneTypeName(final int type) {
		// Maps only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		int resourceId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	/* Shows a permission request dialog. */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener, which tells them apart by the button code in which.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okClick)
				.setNegativeButton(android.R.string.cancel, okClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/* Invokes ActivityCompat.requestPermissions() to request permission
	 * to set the specified track as a ringtone, notification or alarm sound.
	 */
	private void setAudioWithPermission(final int askType, final int itemIndex) {
		// Stored first so the rationale dialog and onRequestPermissionsResult know what to finish.
		permissionRequestType = askType;
		permissionItemIndex = itemIndex;

		int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, the explanation dialog is shown and the request is made
			// only on OK; otherwise the system prompt appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast11057.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												permissionRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestType = -1;
										permissionItemIndex = -1;
										break;

									default:
										permissionRequestType = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionItemIndex = -1;
							}
						}
				);
			} else {
				// askType doubles as the request code, so onRequestPermissionsResult can tell
				// ringtone (1), notification (2) and alarm (3) apart.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, askType);
			}
		} else {
			// Permission already held: the sound is set at once and the pending state cleared.
			switch (askType) {
				case PERMISSION_REQUEST_WRITE_RINGTONE:
					setAsRingtone(itemIndex, RINGTONE_RINGTONE);
					break;

				case PERMISSION_REQUEST_WRITE_NOTIFICATION:
					setAsRingtone(itemIndex, RINGTONE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_WRITE_ALARM:
					setAsRingtone(itemIndex, RINGTONE_ALARM);
					break;
			}

			permissionRequestType = -1;
			permissionItemIndex = -1;
		}
	}

	/* Displays a permission dialog for write settings and invokes
	 * the system settings activity to grant the permission if
	 * requested by the user.
	 */
	private void showWriteSettingsDialog(int requestType, int selectedItem) {
		// Opens the system screen where the user grants this package permission to change
		// settings; the outcome returns through onActivityResult with request code 50.
		permissionRequestType = requestType;
		permissionItemIndex = selectedItem;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
								startActivityForResult(permissionIntent, PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionItemIndex = -1;
								break;

							default:
								permissionRequestType = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionItemIndex = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// On return from the settings screen the storage-permission step is resumed, but only with
		// a request type and index still pending; a refusal clears both.
		if (requestCode == PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 &&
						permissionItemIndex != -1) {
					setAudioWithPermission(permissionRequestType, permissionItemIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted;

		// Every listed request runs setAsRingtone only when the first result is GRANTED; denied or
		// empty results just clear the pending state.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_RINGTONE:
				granted = (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					setAsRingtone(permissionItemIndex, RINGTONE_RINGTONE);
				break;

			case PERMISSION_REQUEST_WRITE_NOTIFICATION:
				granted = (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					setAsRingtone(permissionItemIndex, RINGTONE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_WRITE_ALARM:
				granted = (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
					setAsRingtone(permissionItemIndex, RINGTONE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestType = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Wraps the play intent so the cache service can start playback after a download; callers pass
	 * a unique requestId so each download gets its own PendingIntent.
	 */
	static PendingIntent createPendingPlayIntent(final Context context, Playlist playlist, int itemIndex, final String statusText, int requestId) {
		Intent intent = createPlayIntent(context, playlist, itemIndex, statusText);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, 0);

		return pendingIntent;
	}

	/**
	 * Builds an AudioService PLAY intent for the given track. It also carries a PendingIntent that
	 * loads the saved playlist file, so the service can rebuild the playlist when started from the
	 * download callback.
	 */
	static private Intent createPlayIntent(final Context context, Playlist playlist, int itemIndex, final String statusText) {
		Intent intent = new Intent(
				"com.garvalix.alquranfull.quranmp3.audio.action.PLAY",
				null,
				context,
				AudioService.class
		);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11057_PlaylistManager.getActionPrefix());
		if (statusText != null && ! statusText.isEmpty())
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", statusText);

		final String filename = PLAYLIST_FILENAME;

		Intent loadIntent = Podcast11057_PlaylistManager.createLoadIntent(context, filename);
		// The fresh request code from RequestCodes.next keeps the load PendingIntent from matching
		// an existing one for the same intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/* Returns true if external storage is mounted. */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before Android M there is no write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/* Returns true if the device supports telephony. */
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as telephony present; only a reported
		// PHONE_TYPE_NONE returns false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	/* Returns the analytics event name. */
	private static String buildEventName() {
		// Yields "podcast_event", the lower-cased class label plus "_event".
		String className = "Podcast";
		return className.toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
	 * does anything in this class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/* Populates context menu with items for the specified item/track index. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Row menu for one track. A missing playlist or an invalid index leaves the menu empty;
		// without a bound cache service only track info and share are offered.
		if (playlist == null || ! playlist.isValidIndex(itemIndex))
			return;

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null) {
			// This branch covers remote, downloadable tracks not yet cached; local, cached or
			// non-downloadable tracks take the else branch.
			if (item != null &&
					item.isDownloadable() &&
					!item.isLocal() &&
					!audioCacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					/* Add options to download file. */
					CacheItem.CacheState itemStatus = audioCacheService.getStatus(item.uri);
					// Download entries are offered only when the item is not queued, downloading,
					// downloaded or playing; download-and-play is also hidden while streaming.
					boolean canDownload = itemStatus != CacheItem.CacheState.QUEUED &&
							itemStatus != CacheItem.CacheState.DOWNLOADING &&
							itemStatus != CacheItem.CacheState.DOWNLOADED &&
							itemStatus != CacheItem.CacheState.PLAYING;

					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							menu.add(DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(DOWNLOAD_FILE, itemIndex, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading)
					menu.add(STOP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheState itemStatus = audioCacheService.getStatus(item.uri);
				// Streaming is offered unless the item is streaming, downloading, downloaded or
				// playing.
				boolean isPlayable = itemStatus != CacheItem.CacheState.STREAMING &&
						itemStatus != CacheItem.CacheState.DOWNLOADING &&
						itemStatus != CacheItem.CacheState.DOWNLOADED &&
						itemStatus != CacheItem.CacheState.PLAYING;

				if (isPlayable)
					menu.add(STREAM_FILE, itemIndex, 0, R.string.audio_context_menu_stream);

				// Pause, stop and rewind entries depend on this row being the service's current
				// track in this playlist.
				boolean isSamePlaylist = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(itemIndex);
				if (isCurrentItem && audioService.isPlaying())
					menu.add(PAUSE_AUDIO, itemIndex, 0, R.string.audio_context_menu_pause);

				if (isCurrentItem &&
						(audioService.isPlaying() || audioService.isPaused())) {
					menu.add(STOP_AUDIO, itemIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(REWIND_AUDIO, itemIndex, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(REWIND_AUDIO, itemIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// Cached and local items use the playlist's own playbackState rather than asking
				// the service.
				boolean isSamePlaylist = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(itemIndex);

				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is current and already playing.
				if (!isCurrentItem ||
						(playbackState != AudioService.PlaybackState.Playing))
					menu.add(PLAY_AUDIO, itemIndex, 0, R.string.audio_context_menu_play);

				if (isCurrentItem) {
					// Pause is offered while playing or preparing, and stop in any state other
					// than Stopped.
					boolean canPause = (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing);
					if (canPause)
						menu.add(PAUSE_AUDIO, itemIndex, 0, R.string.audio_context_menu_pause);

					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(STOP_AUDIO, itemIndex, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0)
						menu.add(REWIND_AUDIO, itemIndex, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(REWIND_AUDIO, itemIndex, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCacheService.isCached(item.uri))
					menu.add(DELETE_FILE, itemIndex, 0, R.string.audio_context_menu_delete);
			}
		}

		// Track info is always added; share only when shareEnabled.
		menu.add(TRACK_INFO, itemIndex, 0, R.string.track_info);
		if (shareEnabled) {
			menu.add(SHARE_AUDIO, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11057_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null URL counts as not different, so no lookup starts for it.
		return (url != null && ! url.equals(lastBadHtml));
	}

	/* Shows the given text in the track title view. */
	private void setStatusText(String status) {
		// Stored before the view update, so the text survives even when no title view is found.
		statusText = status;

		/* trackTitleView may be null when restoring state on changed
		 * screen orientations.
		 */
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/* Loads playlist data. */
	private void loadPlaylist(long maxAge) {
		// The manager answers with broadcasts handled in PlaylistManagerReceiver;
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist. maxAge is the oldest saved file, in
		// milliseconds, that may still be used.
		Intent load = new Intent(
				PLAYLIST_MANAGER_ACTION_PREFIX + ".action.LOAD",
				null,
				this,
				Podcast11057_PlaylistManager.class
		);
		load.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/* Expands playlist. */
	private void expandPlaylist() {
		// The shell playlist with id, type, modes and episode class is placed in the manager's
		// static slot before the service starts, so expansion fills that object. The spinner stops
		// on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent queue = new Intent(
				PLAYLIST_MANAGER_ACTION_PREFIX + ".action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11057_PlaylistManager.class
		);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_ID;
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = PLAYLIST_CLASSNAME;

		Podcast11057_PlaylistManager.setCurrentPlaylist(builder.build());

		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11057_track_files);
		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11057_track_titles);
		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11057_track_descriptions);
		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11057_track_types);
		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Tells the manager to write the expanded playlist to PLAYLIST_FILENAME, so later loads
		// can use it.
		queue.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(queue);

		startRefreshProgress();
	}

	/* Sets up adapter when the playlist has been loaded/created,
	 * initially auto-plays track if necessary.
	 */
	private void setupAdapter() {
		// Attaches the playlist to the list and starts any pending playback. It returns early with
		// no list view.
		if (recyclerView == null)
			return;

		// The first call creates the adapter; later calls swap in the new playlist and cache
		// service without rebuilding the adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11057));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCacheSnapshot(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Autoplay does not interrupt current listening. It starts only if the service is
			// stopped, or paused on another playlist. If it is playing, the request is dropped but
			// still cleared.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = AUTOPLAY_NONE;
			}
			else {
				// With no pending start there is nothing to clear, hence the early return.
				if (!startPlaybackPending)
					return;

				boolean isSamePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!isSamePlaylist)) {
					playTrackAt(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	/* Returns the play order used for this playlist. */
	private Playlist.ShuffleMode getPlayOrder() {
		// The initial value is SEQUENTIAL, so callers receive SEQUENTIAL.
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.shuffleMode;
			else if (audioService != null)
				playOrder = audioService.getShuffleMode();
			else
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playOrder;
	}

	/* Restores the saved list scroll position. */
	private void restoreScrollPosition() {
		// Scrolls to the saved first row; 0 when none was saved.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/* Saves the list scroll position. */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			firstVisibleItem = (firstVisibleItem == RecyclerView.NO_POSITION) ? 0 : firstVisibleItem;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisibleItem);

					if (playlist != null) {
						// The playback state name and current index are stored alongside the
						// scroll position; commit writes synchronously before returning.
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/* Updates the track playback position text label.  */
	private void setCurrentTimeText(String positionText) {
		/* currentTimeView may be null when restoring state on changed
		 * screen orientations.
		 */
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		// Silently skipped while the layout has no time view.
		if (currentTimeView != null)
			currentTimeView.setText(positionText);
	}

	/* Checks whether the current playlist is the same as the
	 *  playlist the audio service is currently playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Hands the new playlist to the service, keeping its current track. If the service plays a
	 * different playlist, it returns without touching the service.
	 */
	private void setCurrentPlaylistState(Playlist newPlaylist) {
		if (audioService != null) {
			if (newPlaylist != null) {
				Playlist curPlaylist = audioService.getPlaylist();

				if (curPlaylist != null) {
					// Must run before isIdenticalTo.
					Playlist.prepareComparison();

					// Both callers assign the field first, so playlist and newPlaylist are the
					// same object here.
					if (!curPlaylist.isIdenticalTo(playlist)) {
						if (!curPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						int curTrackIndex = curPlaylist.getCurrentIndex();
						// When the service's playlist index no longer points at its current item,
						// the item is found in the new playlist, first by item and then by URI.
						// For example, if the playing track moved from row 4 to row 6 after a
						// refresh, row 6 becomes current.
						if (curTrackIndex == -1 ||
								!AudioItem.areSame(curPlaylist.getItem(curTrackIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								curTrackIndex = newPlaylist.indexOf(currentItem);
								if (curTrackIndex == -1)
									curTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
							else
								curTrackIndex = -1;
						}

						if (newPlaylist.isValidIndex(curTrackIndex))
							newPlaylist.setCurrentIndex(curTrackIndex);
					}

					// The service's playback state is copied even when the playlists match
					// exactly.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(newPlaylist);

				audioService.playerType = 2;
			}
		}
	}

	/* Handles notifications from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates from the audio service that concern other playlists are ignored, as are all of
		 * them while no service is bound.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* React only to notifications for the playlist shown onscreen. */
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				/* Playback state can dictate menu item enablement
				 * for each row so it is necessary to update the
				 * entire list when it changes.
				 */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				/* Set onscreen seek bar progress */
				if (seekBar != null) {
					// The seek position is the service's progress in milliseconds, also shown as
					// formatted time; a missing extra shows 0.
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}
	}

	/* Handles notifications from the cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any status change redraws every row, since the adapter reads state from the cache
			// service.
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				/* Reflect changed status in adapter. */
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (null != fromUri &&
						fromUri.length() > 0 &&
						playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				/* If notification was for an item currently in the playlist,
				 * notify the user that it has been deleted.
				 */
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				// The toast appears only if the deleted URL belongs to this playlist.
				if (null != fromUri &&
						fromUri.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast11057.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				/* AudioCacheService has initialized or loaded a new file. */
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (null != fileName) {
					// Only loads of this activity's two cache files trigger a status pass and a
					// redraw.
					if (fileName.equals(AUDIO_CACHE_FILENAME) ||
							fileName.equals(PLAYLIST_CACHE_FILENAME)) {
						cacheTask = new CacheStatusTask();
						if (cacheTask != null)
							cacheTask.execute();

						/* Reflect changed statuses in adapter. */
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				// Empty messages produce no toast.
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast11057.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Takes the playlist manager's results. It adopts the manager's current playlist, then syncs
	 * it with the service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service with
				// the previous playlist. A service with no playlist also counts.
				boolean startPlayback = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist tmpPlaylist = Podcast11057_PlaylistManager.getCurrentPlaylist();

				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;

					// Repeat is reset to OFF and the play order reapplied on every load, whatever
					// the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					setCurrentPlaylistState(playlist);

					setupAdapter();

					// A loaded playlist is written back to the same file.
					savePlaylist();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist tmpPlaylist = Podcast11057_PlaylistManager.getCurrentPlaylist();

				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					setCurrentPlaylistState(playlist);

					setupAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The refresh spinner stops even if no playlist was available.
				stopRefreshProgress();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/* Marks the activity as retained across a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The playlist goes into the manager's static slot before the service starts, so the manager
	 * saves this object.
	 */
	private void savePlaylist() {
		Intent save = new Intent(
				PLAYLIST_MANAGER_ACTION_PREFIX + ".action.SAVE",
				null,
				this,
				Podcast11057_PlaylistManager.class
		);
		save.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11057_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/* Starts progress animation on the "refresh" action bar item. */
	private void startRefreshProgress() {
		// Without a refresh menu item the spinner is deferred and started by onCreateOptionsMenu
		// when the item exists.
		boolean prepareOnCreate = (refreshMenuItem == null);

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			prepareOnCreate = false;
		}

		startProgressWhenReady = prepareOnCreate;
	}

	/* Stops progress animation on the "refresh" action bar item. */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11057_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row size does not depend on content, per setHasFixedSize.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppUtils.getThemeColor(this);

		boolean playlistFileExists = false;

		/* Restore the track info state. */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A pending lookup at save time marks the saved playlist file to be reloaded with no
			// age tolerance.
			playlistFileExists = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// setStatusText writes the restored text back into the title view.
			if (statusText != null)
				setStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", AUTOPLAY_NONE);
		}

		startPlaybackPending = false;

		if (! Podcast11057_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Podcast11057_track_types,
							R.array.Podcast11057_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// maxAge 0 when track info was showing or a lookup was pending; otherwise a saved
				// file up to DAY_IN_MILLIS (86,400,000 ms) old is accepted.
				loadPlaylist(showingTrackInfo || playlistFileExists ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Resources that need no expanding become the playlist directly, with no service
				// round trip.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);

				builder.id = PLAYLIST_ID;

				builder = builder.addTracks(
						this,
						R.array.Podcast11057_track_files,
						R.array.Podcast11057_track_titles,
						R.array.Podcast11057_track_descriptions,
						R.array.Podcast11057_track_types);

				builder.type = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClassName = PLAYLIST_CLASSNAME;

				playlist = builder.build();

				setupAdapter();
			}
		}
		else {
			// On a fresh start both flags are computed here; after recreation they come from the
			// saved state.
			if (savedInstanceState == null)
				needRefreshAction =
						playlistExpandable =
								Playlist.isExpandable(
										this,
										R.array.Podcast11057_track_types,
										R.array.Podcast11057_track_files);

			// An expansion already running gets its spinner back.
			if (Podcast11057_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		/* Get the initial rotation. */
		WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
		Display displayManager = wm.getDefaultDisplay();
		if (displayManager != null)
			initialRotation = displayManager.getRotation();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist falls back to track 0.
				play.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
				startService(play);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast11057");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				/* Playlist has not been created */
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				/* Playlist has not been created */
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE on this playlist and on the service's copy
			// when they are the same playlist, then reports the new mode in the reused toast.
			Playlist.ShuffleMode playOrder = (playlist != null ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL
					? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = playOrder;
			}
			if (isPlayingCurrentPlaylist()) {
				audioService.getPlaylist().shuffleMode = playOrder;
			}
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(getString(playOrder == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
			toast.show();
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it starts
			// from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and true to the base activity's own three-argument menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the service plays this playlist and a current index
		// exists.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean isSamePlaylist = (playlist != null &&
					audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()));

			int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;

			menuItem.setVisible(isSamePlaylist && currentIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didSelectMenuItem = true;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					didSelectMenuItem = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					didSelectMenuItem = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					didSelectMenuItem = false;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode playOrder = item.getItemId() == R.id.shuffle_mode_on
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = playOrder;
				}
				if (isPlayingCurrentPlaylist()) {
					audioService.getPlaylist().shuffleMode = playOrder;
				}
				// Returning false passes it on to the superclass as well.
				didSelectMenuItem = false;
				break;
			}

			// Opens the current episode only while the service plays this playlist; otherwise a
			// no-current-track toast appears.
			case R.id.goto_current_track: {
				boolean shown = false;
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					int currentIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentIndex != -1) {
						Intent trackIntent = new Intent(
								this,
								Podcast11057_Episode.class);
						trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						trackIntent.putExtra("TRACK_INDEX", currentIndex);

						Podcast11057_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(trackIntent);
						shown = true;
					}
				}

				if (!shown) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.share: {
				String trackDescription = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();

					if (title != null &&
							title.length() > 0 &&
							! title.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (trackDescription.length() > 0)
							trackDescription += " ";

						trackDescription += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = buildTrackDescription(playlist.getCurrentItem());
				}

				// With nothing to describe, the app's name is shared instead.
				if (trackDescription.length() == 0)
					trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

				/* Let the user select the app to send the playing track's
				 * description and URL to.
				 */
				Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
				messageIntent.setType("text/plain");
				messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
				startActivity(messageIntent);

				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so setupAdapter can restore it
				// when the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11057");
				break;
			}

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}

			default:
				didSelectMenuItem = false;
				break;
		}

		return didSelectMenuItem ||
				super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist and saves it. A non-empty info string is
	 * shown in the single reused toast, so quick taps replace the previous message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		/* Save new repeat mode. */
		SharedPreferences settings =
				getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (info != null &&
				info.length() > 0 &&
				info != null &&
				info.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(info);
				toast.show();
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast11057_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainedForConfig = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		/* Create (if necessary) and bind audio service. */
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startService = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		/* Create (if necessary) and bind audio cache service. */
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent startCache = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCache);
			bindService(startCache, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);

			audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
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
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}


		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11057.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem contextItem) {
		final int id = contextItem.getItemId();
		if (id != -1) {
			switch (contextItem.getGroupId()) {
				case PLAY_AUDIO:
				case STREAM_FILE: {
					int nextTrackIndex = id;
					playTrackAt(nextTrackIndex);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11057");
					break;
				}

				case REWIND_AUDIO:
					// The current track seeks to 0 and its stored progress resets; another track
					// only loses its stored progress. The list is redrawn in either case.
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(id);

						boolean promptUi = false;

						if (isCurrentItem) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(id), 0);

							promptUi = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);

							promptUi = true;
						}

						if (promptUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case PAUSE_AUDIO: {
					// Pause and stop act only on the service's current track in this playlist; for
					// any other row the choice is accepted but does nothing.
					boolean isSamePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(id);
					if ((isCurrentItem)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
					break;
				}

				case STOP_AUDIO: {
					boolean isSamePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(id);
					if ((isCurrentItem)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
					break;
				}

				case STOP_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;

				// Download-and-play hands the cache service a PendingIntent that starts playback
				// when the download finishes. Without a bound cache service the same request is
				// sent as a DOWNLOAD intent with AUTOPLAY set.
				case DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null &&
								item.isDownloadable() &&
								!item.type.isLiveStream()) {
								int uniqueId = RequestCodes.next();
								PendingIntent pendingPlayIntent = createPendingPlayIntent(this, playlist, id, item.title, uniqueId);

								if (pendingPlayIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(item.uri, false, true, pendingPlayIntent);
									} else {
										Intent download = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
										download.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);

										download.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(download);
									}

									buildEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast11057");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
						}
					}
					break;

				// Same routing as download-and-play, without the autoplay intent.
				case DOWNLOAD_FILE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null &&
								item.isDownloadable() &&
								!item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri, false);
							}
							else {
								Intent download = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
								download.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;

				// Deletes through the bound service, or by a DELETE intent when none is bound.
				case DELETE_FILE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							}
							else {
								Intent delete = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
								startService(delete);
							}
						}
					}
					break;

				case SHARE_AUDIO:
					if (shareEnabled) {
						Intent messageIntent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								String trackDescription = buildTrackDescription(item);

								if (trackDescription.length() == 0)
									trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

								/* Let the user select the app to send the track's
								 * description and URL to.
								 */
								messageIntent = new Intent(android.content.Intent.ACTION_SEND);
								messageIntent.setType("text/plain");
								messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (messageIntent != null)
							startActivity(messageIntent);
					}
					break;

				// The write-settings permission is checked before the storage permission; the
				// settings screen's result resumes the flow in onActivityResult.
				case SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, id);
						else
							showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_RINGTONE, id);
					}
					break;

				case SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
						else
							showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
					}
					break;

				case SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(PERMISSION_REQUEST_WRITE_ALARM, id);
						else
							showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_ALARM, id);
					}
					break;

				case TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// The item is stored before showDialog(3), because onPrepareDialog for
							// the wait dialog starts the lookup from this field.
							trackInfoItem = item;
							showDialog(3); /* PLEASE_WAIT */
						}
					}
					break;

				default:
					return super.onContextItemSelected(contextItem);
			}

			return true;
		}

		return super.onContextItemSelected(contextItem);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast11057_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		/* Update disconnected adapter. */
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);

		/* Save current cache data. */
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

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

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		TextView textView;

		switch (dialogId) {
			case 2: /* TRACK_INFORMATION */
				if (showingTrackInfo &&
						trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoArtist);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (value != null)
							value.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					value = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoAlbum);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (value != null)
							value.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					value = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoYear);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (value != null)
							value.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoShoutcast);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (value != null)
							value.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new description has
								// been laid out; before that the view has no height to scroll in.
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}

				break;

			case 3: /* WAIT */
				final AudioItem item = trackInfoItem; /* In case another instance replaces it. */

				if (item != null) {
					// Live streams are queried with Downloader unless their URL matches
					// lastBadHtml, in which case the dialog shows without stream data.
					if (item.type.isLiveStream()) {
						/* Query the stream only if it did not fail before. */
						boolean isDifferentBadHtml = isDifferentFromLastBad(item.uri);
						if (isDifferentBadHtml) {
							trackInfoItem = item;

							Downloader downloader = new Downloader(new Podcast11057TrackDownloadListener(this, item));
							trackInfoTask = downloader;
							downloader.execute(item.uri);
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						trackInfoItem = item;

						TrackInfoListener infoHandler = new Podcast11057TrackInfoListener(this, item);

						// Assets are opened relative to the playlist folder when one is set, e.g.
						// "audio/001.mp3" for folder "audio" and URI "001.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
							trackInfoTask = assetInfoTask;
							try {
								String assetPath = item.uri;
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}

								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

								assetInfoTask.execute(assetFd);
							} catch (IOException err) {
								err.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Podcast11057ShowTrackInfoTask(this, item));
								}
							}
						}
						else {
							// Items that are neither live streams nor assets are read by
							// StreamInfoTask from their URI.
							StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					}
				}
				else {
					// With no item, the wait dialog is closed with an error toast.
					if (handler != null) {
						handler.post(new Podcast11057ErrorRunnable(this));
					}
				}
				break;

		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
			case 2: /* TRACK_INFORMATION */
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Closing by OK or by cancelling both mark the dialog as
										// no longer shown, so it is not restored after recreation.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;

			case 3: /* WAIT */
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops and forgets the lookup and removes the wait
								// dialog; with no lookup running the dialog is left as it is.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;

									removeDialog(3); /* WAITING */
								}
							}
						}
				);
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = parentLookup.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the stored toolbar colour unchanged.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	/* Sets the activity's content view. */
	@Override
	protected void setContentView() {
		// The base activity calls this to set the layout; the views found in onCreate come from
		// audio_main.
		setContentView(R.layout.audio_main);
	}
}
