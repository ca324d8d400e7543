/*
 * Shows one podcast's playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expansion and saving through
 * Podcast15926_PlaylistManager. The playlist is either built straight from resource arrays in
 * onCreate, or requested from the manager service, which puts its result in a shared static slot
 * and answers with a local broadcast. onStart binds both services and registers four broadcast
 * receivers; onStop saves, unbinds and unregisters them, so service callbacks and broadcasts
 * arrive only between these two calls. Playback and download commands go out as intents, and
 * CacheStatusTask brings cache records into line with the files on disk and the player's state on
 * a background thread. Setting a ringtone can pass through two permission screens, so the chosen
 * action and row are held in pending fields across them.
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

/**
 * Also serves as the adapter's row-click and context-menu listener, so each row action comes back
 * through onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast15926 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These three codes name the ringtone actions and are also used as the request codes for the
	 * storage permission, so onRequestPermissionsResult can map a result back to a ringtone type.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult only acts when this code
	 * comes back.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	int defaultTitleId = -1; // -1 means we haven't called AppUtils.getThemeColor() yet
	private String statusText;
	/**
	 * Together with pendingTrackIndex, holds the ringtone action chosen before a permission
	 * prompt; -1 means nothing is pending. Both are set before any prompt is shown and reset once
	 * the result or a cancel arrives.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick repeated shuffle or repeat taps replace the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int lastFlags = -536870913;
	private int previousFlags = -536870913;
	/**
	 * True from onServiceConnected until onStop unbinds; serviceBindRequested stops onStart from
	 * binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStatusTask cacheTask;
	/**
	 * Same pairing as serviceBound and serviceBindRequested, for the cache service connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * onContextItemSelected acts on groups 1 to 3 only when the matching one of these three flags
	 * is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates the per-row share entry and its handler; shareMenuVisible separately decides whether
	 * the toolbar share item is kept.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private View trackInfoView;
	/**
	 * When false, onCreateItemContextMenu offers no download entries for remote tracks that are
	 * not cached.
	 */
	private static boolean downloadsEnabled = true;
	// Track info
	AudioItem trackInfoItem;
	/**
	 * Toggled by blinkRunner after each tick, so the current-time view alternates between shown
	 * and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views safely
	 * from the lookup callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog so a recreated dialog opens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by applyTrackInfo, read by onPrepareDialog for dialog 2 and
	 * carried through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved and restored under the key "LastBad7Html"; isNewBadHtml compares a stream URI against
	 * it to decide whether to fetch again.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata lookup; kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Replaced by the service's copy or by the manager's shared playlist at several points, so
	 * most methods check it for null before use.
	 */
	private Playlist playlist;
	private int screenRotation = -1;
	private int autoPlayTrack = -1; // index of the track to auto-play if we need to load the playlist
	private boolean autoPlayFirst = false; // flag to indicate autoplay of first track if we need to load the playlist
	private int toolbarColor;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainedOnConfigChange;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it does.
	 */
	private boolean refreshInProgress;
	/**
	 * Null whenever the menu has not been created or the refresh item was removed, which is why
	 * the animation helpers check it.
	 */
	private MenuItem refreshMenuItem;
	private CacheSnapshot cacheSnapshot;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * seekBar and trackTitleView are looked up lazily and nulled in onStop, so they are fetched
	 * again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * When the audio service connects, its playlist is reconciled with this screen's before any
	 * auto-play is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Without a local playlist nothing is reconciled here; the menu is still refreshed
			// below.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist as its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// New audio service, same playlist
					playlist = servicePlaylist;
					// Adopting the service's instance keeps the current index and playback state
					// that the service is using, and the adapter is pointed at the same object. A
					// service already holding a different playlist is left alone.
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Re-runs cache reconciliation now that playing-state checks against the service
				// are possible.
				cacheTask = new CacheStatusTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// Performs an auto-play requested before the service was available. Both flags are
				// cleared so refreshList does not start the track again. Example: launched with
				// AutoPlayTrack 3, playTrack(3) runs and autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false; // make sure we don't do this too
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Selects the common cache file and then merges this podcast's own cache file into it;
			// onStart repeats the same pair when the service is already bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast15926_cache.dat");
			if (audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setCacheEnabled(true);
				}
			}
			// The service doubles as the adapter's cache snapshot, so each row can show its
			// download state.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			cacheTask = new CacheStatusTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The snapshot is dropped so the adapter stops reading from a service that has gone
			// away.
			cacheServiceBound = false;
			cacheSnapshot = null;
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot((CacheSnapshot) null);
			}
		}
	};
	/**
	 * Each run sets the current-time view's visibility from blinkVisible and then flips the flag,
	 * making the time blink.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Pushes the service's position into the seek bar and time label, then reschedules itself one
	 * second later only while the service reports playing. Once playback stops the chain ends and
	 * must be posted again.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update seek bar progress
					final int seconds = audioService.getPosition();
					// A position of -1 means there is none yet; the label then shows "0:00"
					// instead of a formatted value.
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(seconds));
						}
					} else {
						seekBar.setProgress(seconds);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent. PendingIntents with the same intent action
	 * and component but different extras are treated as one unless their request codes differ, so
	 * callers pass a distinct code per track.
	 */
	static final PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String playlistName, int requestCode) {
		final Intent intent = Podcast15926.createPlayIntent(context, playlist, index, playlistName);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the AudioService PLAY intent for one track: its index, player type, playlist id when
	 * known, the manager's action prefix and an optional title, plus a nested PendingIntent that
	 * loads the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String playlistName) {
		final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast15926_PlaylistManager.getActionPrefix());
		// The title extra is added only when it is non-empty.
		if (playlistName != null && ! playlistName.isEmpty()) intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", playlistName);
		// PendingIntent that lets AudioService ask the PlaylistManager to load the playlist
		final Intent loadIntent = Podcast15926_PlaylistManager.buildLoadIntent(context, "Podcast15926_playlist.json");
		final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text "title (artist, album, date) uri" inside the listening_to string,
	 * leaving out missing parts. Example: title "T", artist "A", album "B", no date gives "T (A,
	 * B) " followed by the URI. With no title only the URI is used; with neither, trackName stays
	 * empty and only the resource's surrounding text remains.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if ((item != null) && (item.title != null) && item.title.length() > 0) {
			final String title = item.title;
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.date;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			String detail = title;
			if (hasArtist || hasAlbum || hasYear) {
				detail = title + " (";
				if (hasArtist) {
					detail = detail + artist;
					if (hasAlbum) {
						detail = detail + ", " + album;
					}
					if (hasYear) {
						// The stored date string is parsed by DateParser and shown as an
						// abbreviated date in the user's locale.
						detail = detail + ", " + DateUtils.formatDateTime(Podcast15926.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasAlbum) {
					detail = detail + album;
					if (hasYear) {
						detail = detail + ", " + DateUtils.formatDateTime(Podcast15926.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasYear) {
					detail = detail + DateUtils.formatDateTime(Podcast15926.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
				}
				detail = detail + ")";
			}
			// detail begins with a non-empty title, so a space is added before the URI in every
			// case reaching here.
			if (detail.length() > 0) {
				detail = detail + " ";
			}
			trackName = detail + item.uri;
		} else if ((item != null) && (item.uri != null) && item.uri.length() > 0) {
			trackName = item.uri;
		}
		return getString(R.string.listening_to, trackName);
	}

	@Override public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			final Intent episodeIntent = new Intent(Podcast15926.this, Podcast15926_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // to avoid nesting activities
			episodeIntent.putExtra("TRACK_INDEX", position);
			Podcast15926_PlaylistManager.setSharedPlaylist(Podcast15926.this.playlist); // Share, so that the details activity can (re)load it if needed
			// The episode screen opens only after AdLoader has dealt with any interstitial.
			AdLoader.runAfterInterstitial(Podcast15926.this, new EpisodeLauncher(Podcast15926.this, episodeIntent));
		}
	}

	/**
	 * Group ids encode the action and item ids encode the row position; onContextItemSelected
	 * decodes them with the same numbers, so both methods must change together.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Playback and cache entries appear only while the cache service is bound; track info
			// and share are added for any valid row.
			if (audioCacheService != null) {
				boolean isCurrentTrack = true;
				// Remote, non-local tracks that are not cached get download and stream choices;
				// local or cached tracks get play, pause, stop and delete.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadsEnabled) {
						CacheItem.CacheState state;
						// Downloading is offered unless the track is already queued, downloading,
						// downloaded or playing; "download and play" is left out while it streams,
						// since it is already playing.
						final boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancelling is offered only during an active download.
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					final boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row counts as the current track only when the service holds this same
					// playlist and the row is that playlist's current index.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}
					// isCurrentTrack can only be true when audioService is non-null, so these
					// calls need no further check.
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
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}
					// This branch reads the playlist's own playbackState rather than asking the
					// service.
					final AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the current track and already playing.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						// Stop covers every state but Stopped, including Paused and Preparing.
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when a cached copy exists.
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
	 * Second step of the ringtone chain: after the write-settings screen, a granted permission
	 * moves on to the storage permission check with the saved action and row; a refusal clears
	 * them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from write settings permission screen?
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission not granted
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play first hands the current playlist to the service, then starts the track at the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					final String eventName = Podcast15926.getEventName();
					final String label = getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast15926");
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
				// When the service is playing this playlist it moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn so the highlighted
				// row changes, with no playback started.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast15926.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast15926.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode newPlaybackOrder;
				final String message;
				// Flips between SEQUENTIAL and SHUFFLE based on the playlist's mode, or the
				// default order without a playlist, and applies the new mode to the service's
				// playlist too when it is the same one.
				if ((playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
					newPlaybackOrder = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newPlaybackOrder = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = newPlaybackOrder;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = newPlaybackOrder;
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				final Playlist.RepeatMode repeatMode = 	playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position put there by onCreateItemContextMenu; an item id of -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int groupId = item.getGroupId();
		final int itemId = item.getItemId();
		if (itemId != -1) {
			handled = true;
			switch (groupId) {
				// Ringtone actions go to the storage permission step when write-settings access is
				// already granted; otherwise the write-settings prompt comes first and
				// onActivityResult resumes the chain.
				case 1: // set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(RINGTONE, itemId);
						}
					}
					break;
				case 2: // set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND, itemId);
						}
					}
					break;
				case 3: // set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND, itemId);
						}
					}
					break;
				// The share text comes from describeTrack, falling back to the app name when it is
				// empty.
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String message = describeTrack(selectedItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppUtils.getAppName(Podcast15926.this, defaultTitleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								final String message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(Podcast15926.this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							final String message = getString(R.string.error_no_playlist);
							Toast.makeText(Podcast15926.this, message, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
				// the actual lookup.
				case 6: // view track info
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// A fresh request code keeps this track's play PendingIntent apart from others.
				// With the cache service bound the download is queued directly; otherwise the
				// service is started with an equivalent DOWNLOAD intent. Live streams are skipped.
				case 11: // download and play
					if (playlist != null) {
						final AudioItem item_ = playlist.getItem(itemId);
						if (item_ != null && item_.isRemote() && !item_.type.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final PendingIntent playPendingIntent = createPlayPendingIntent(Podcast15926.this, playlist, itemId, item_.title, requestCode);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item_.uri, false, true, playPendingIntent);
								} else {
									final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item_.uri);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								final String eventName = Podcast15926.getEventName();
								final String label = getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast15926");
							} else {
								Toast.makeText(Podcast15926.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same as download-and-play, but without autoplay and without a play
				// PendingIntent.
				case 12: // download
					if (playlist != null) {
						final AudioItem item_ = playlist.getItem(itemId);
						if (item_ != null && item_.isRemote() && !item_.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item_.uri, false);
							} else {
								final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item_.uri);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						final AudioItem item_ = playlist.getItem(itemId);
						if (item_ != null) {
							audioCacheService.cancelDownload(item_.uri);
						}
					}
					break;
				case 14: // stream
				// Stream and play share one path: playTrack decides how the service obtains the
				// audio.
				case 15: { // play
					playTrack(itemId);
					final String eventName = Podcast15926.getEventName();
					final String label = getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast15926");
					break;
				}
				// Pause, stop and rewind act only when the row is the service's current track in
				// this same playlist.
				case 16: // pause
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// The current track seeks to 0 and loses its saved position; any other track only
				// loses its saved position, so playTrack later sends SEEK_TO 0 for it.
				case 18: // rewind
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean refreshList = false;
						if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refreshList = true;
						}
						if (refreshList) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly when bound, or through a DELETE intent to the
				// cache service otherwise.
				case 19: // delete
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(itemId);
						if (item_ != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item_.uri);
							} else {
								final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item_.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the action and row first, so onRequestPermissionsResult knows which track to use.
	 * Without storage permission it may show a rationale, then asks with requestCode; with
	 * permission it sets the sound at once and clears the pending values.
	 */
	private void saveWithPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show additional rationale for requesting the permission
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Podcast15926.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission previously granted
			switch (requestCode) {
				case RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, subject to maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a fresh
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.LOAD", null, this, Podcast15926_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast15926_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets up the list, restores saved state and the auto-play request, then chooses how to get
	 * the playlist: wait on a manager already loading or expanding, ask the manager to load the
	 * saved file, or build a fixed playlist from resources and show it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final int toolbarTitle = R.string.Podcast15926_activity_title;
		setToolbarTitle(toolbarTitle);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleId == -1) {
			defaultTitleId = AppUtils.getThemeColor(this);
		}
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			hasTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A status message shown before recreation is put back into the title view.
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// Auto-play track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean resumePlaying = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is busy no new request is sent; the refresh flags are recomputed only
		// on a fresh start, since a restored bundle already holds them.
		if (Podcast15926_PlaylistManager.isLoadingOrExpanding(Podcast15926.this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Podcast15926.this, R.array.Podcast15926_track_types, R.array.Podcast15926_track_files);
			}
			if (Podcast15926_PlaylistManager.isExpanding(Podcast15926.this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(Podcast15926.this, R.array.Podcast15926_track_types, R.array.Podcast15926_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist if it isn't older than one day; don't check the age when restoring track info
				loadPlaylist(showingTrackInfo || hasTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Builds the playlist from four parallel resource arrays; the id string is the
				// same one expandPlaylist uses.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Podcast15926.this);
				builder.id = "Podcast15926/podcast_playlist_1";
				final Playlist.PlaylistExpander playlistExpander = builder.addTracks(this, R.array.Podcast15926_track_files, R.array.Podcast15926_track_titles, R.array.Podcast15926_track_descriptions, R.array.Podcast15926_track_types);
				playlistExpander.type = Playlist.PlaylistType.MANUAL;
				playlistExpander.shuffleMode = getPlaybackOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15926_Episode";
				playlist = playlistExpander.build();
				refreshList();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(Podcast15926.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown during the
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// Show track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Podcast15926.this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// Clearing showingTrackInfo on OK or cancel keeps the dialog from
								// reopening after a configuration change.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				// Get track info
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes dialog 3, so the next
						// showDialog(3) builds a new dialog and onPrepareDialog starts a new
						// lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps or removes the share and refresh items. The refresh item is stored so
	 * startRefreshAnimation and stopRefreshAnimation can change its action view, and an animation
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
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
		AdLoader.loadBanner(Podcast15926.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled and the service reference dropped so nothing is delivered
		// to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// Opens the episode screen for the service's current track, but only when the service
			// holds this playlist and an index is set; otherwise a toast reports there is none.
			case R.id.goto_current_track:
				Intent intent = null;
				if (playlist != null && audioService != null) {
					final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentIndex = playlist.getCurrentIndex();
					if (isCurrentTrack && currentIndex != -1) {
						intent = new Intent(Podcast15926.this, Podcast15926_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // to avoid nesting activities
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast15926_PlaylistManager.setSharedPlaylist(playlist); // Share, so that the details activity can (re)load it if needed
					}
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(Podcast15926.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// Menu repeat choices pass no message, so setRepeatMode shows no toast.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// handled stays false for both shuffle items, so they are also passed to the
			// superclass.
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode newPlaybackOrder = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = newPlaybackOrder;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = newPlaybackOrder;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode newPlaybackOrder = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = newPlaybackOrder;
				}
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = newPlaybackOrder;
				}
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(Podcast15926.this, PodcastPreferences.class));
				handled = true;
				break;
			// Saves the scroll position and playback state before the playlist is rebuilt.
			case R.id.refresh:
				// Save current playback state before reloading the playlist
				savePlaybackState();
				expandPlaylist();
				final String eventName = Podcast15926.getEventName();
				final String label = getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast15926");
				handled = true;
				break;
			// Prefers the service's now-playing text plus the current item's URI while it is
			// active; otherwise describes the local current item; falls back to the app name.
			// Example: now playing "T" gives listening_to("T") followed by a space and the URI.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isActive()) {
					final String trackTitle = audioService.getNowPlayingText();
					// The placeholder no_track text is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainedOnConfigChange = false;
	}

	/**
	 * For id 2, fills the track info view; for id 3, starts the metadata lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each of the artist, album, year, server and description sections is hidden when
				// its value is empty. applyTrackInfo sets artist, album and year to empty strings,
				// so those three are hidden for results it produces.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
								// Posted so the scroll runs after the dialog's layout, once the
								// content height is known and the offset can be applied.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
				break;
			case 3: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// For live streams, a Downloader fetches the stream's server data unless the
					// URI matches lastBadHtml, in which case the dialog opens with an empty
					// result.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							final Downloader task = new Downloader(new Podcast15926TrackDownloadListener(this, item));
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
							return;
						}
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					trackInfoItem = item;
					// Receives the metadata read from an asset or a stream
					final Podcast15926TrackInfoListener listener = new Podcast15926TrackInfoListener(this, item);
					// Asset tracks are read through a file descriptor, with the playlist folder
					// prefixed. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String audioTrack = item.uri;
							final String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioTrack = audioFolder + "/" + audioTrack;
							}
							final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioTrack);
							task.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast15926ShowTrackInfoTask(this, item));
							}
						}
						return;
					}
					// Any other track is probed by a StreamInfoTask on its URI; every branch
					// stores its task so cancelling dialog 3 can stop it.
					final StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{ item.uri });
					return;
				}
				// With no item to look up, the progress dialog is removed with an error toast.
				if (handler != null) {
					handler.post(new Podcast15926ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service holds this playlist and its current
		// index is not -1.
		final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentTrack && currentIndex != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission result for the ringtone chain; the request code picks the ringtone type
	 * and pendingTrackIndex supplies the row. The pending values are cleared for every code, the
	 * superclass ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads the
	 * file if no older than one day, and any other status leaves the list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast15926_PlaylistManager.readStatus(Podcast15926.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that this instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match those read in onCreate; the dialog's scroll offset is captured
	 * only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the broadcast
	 * receivers; each step is guarded so repeated onStart calls do not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds, so downloads can continue.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound && audioCacheService != null) {
				// Already bound, so onServiceConnected won't load the cache files; load them now
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast15926_cache.dat");
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels reconciliation, unbinds both services
	 * and unregisters all receivers, undoing what onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Podcast15926_PlaylistManager.isSavingOrExpanding(Podcast15926.this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter's snapshot is cleared before the cache service reference is dropped below.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot((CacheSnapshot) null);
		}
		// The cache save is requested before unbinding, while audioCacheService may still be set.
		AudioCacheService.requestSaveCache(Podcast15926.this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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
		stopRefreshAnimation();
	}

	/**
	 * Brings cache records into line with files on disk and the player's state on a background
	 * thread; it returns true when any record changed, and onPostExecute then redraws the list on
	 * the UI thread.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected final Object doInBackground(Object[] params) {
			final AudioCacheService audioCacheService = Podcast15926.this.audioCacheService;
			Boolean result = false;
			if (playlist != null && audioCacheService != null) {
				// See if we should keep any cached items
				final boolean useExternal = StorageUtils.isStorageAvailable();
				final boolean allowDownloads = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					final boolean isItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item in the comparisons below.
					final AudioItem playingItem = isItemPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = playlist.size();
					// The loop also ends early once the task is cancelled, as onStop does.
					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							final boolean isPlayingItem = item.isSameAs(playingItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned record whose file is missing is unpinned.
								if (cacheItem.pinned) {
									// The item is supposed to be kept, but is it there?
									boolean pinIt = useExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!pinIt) {
										audioCacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The item is supposed to have been downloaded, but is it there?
									boolean pinIt = useExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									pinIt = pinIt && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (pinIt) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued remote, non-live item restarts its download when
								// storage is available.
								if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
									// Item is queued, so start its download
									if (item.isRemote() && !item.type.isLiveStream()) audioCacheService.downloadFile(item.uri, false);
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isItemPlaying || !isPlayingItem) {
										// The player isn't playing it, so mark it stopped
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The item the player is on gets STREAMING, PLAYING or PAUSED to match
							// the service's actual state.
							if (isItemPlaying && isPlayingItem) {
								// Check play/pause status of the playing item and update cache state accordingly
								if (audioService.isPlaying()) {
									// Is it streaming or playing?
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playing states are left
					// unchanged.
					final int itemCount = playlist.size();
					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// The item is supposed to be kept, but is it there?
									boolean pinIt = useExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									pinIt = pinIt && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!pinIt) {
										audioCacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The item is supposed to have been downloaded, but is it there?
									boolean pinIt = useExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									pinIt = pinIt && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (pinIt) {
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
			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean b = (Boolean) result;
			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && b) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced; it is also true when the service
				// holds no playlist.
				final boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// A loaded playlist gets repeat OFF and the default order, whatever it was saved
				// with.
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist newPlaylist = Podcast15926_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// The loaded playlist is saved back, which renews the file used by the age
					// check in loadPlaylist.
					savePlaylist();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is expanded from its resources.
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist newPlaylist = Podcast15926_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Same steps as for a loaded playlist, without the save, since the expand
					// request already asks the manager to save; the refresh animation stops here.
					syncPlaylistWithService(playlist);
					refreshList();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // Do nothing
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string must name a PlaylistStatus constant, as valueOf throws for
					// any other value.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

		/**
		 * Hands the new playlist to the service while keeping its current track. A service playing
		 * a different playlist is left unchanged. Otherwise the index is kept if that row still
		 * holds the playing item, else the item is searched by identity and then by URI. Example:
		 * playing index 4, new list gained a track at the top, so the item is found at 5 and 5
		 * becomes current.
		 */
		private void syncPlaylistWithService(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepareComparison();
					// Callers assign playlist = newPlaylist first, so this compares the service's
					// list with the new one.
					if (!servicePlaylist.isIdenticalTo(playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						// Find the service's current track in the new playlist
						int index = servicePlaylist.getCurrentIndex();
						if (! newPlaylist.isValidIndex(index) || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = newPlaylist.indexOf(item);
								if (index == -1) {
									index = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing rows, showing toasts or re-running
	 * reconciliation.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				// The deletion toast appears only for URIs that belong to this playlist.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast15926.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// Only loads of the two cache files this screen uses start a new reconciliation
				// and redraw.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15926_cache.dat"))) {
					cacheTask = new CacheStatusTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {	// Do nothing at the moment
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// Show error message in toast
					Toast.makeText(Podcast15926.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Player broadcasts are ignored unless the service is playing this playlist.
			if (!isPlayingThisPlaylist()) return;
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the seek bar and time label to the broadcast position.
					final int seconds = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seconds));
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {   // Do nothing
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// The error text goes into the track title area and into statusText so it survives
				// recreation.
				final String title = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (title != null) {
					showStatusText(title);
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarTitleColor, int originalColor) {
		if (toolbarTitleColor != -1) {
			this.toolbarColor = toolbarTitleColor;
		}
	}

	/**
	 * Clears the lookup state at once, then on the main thread replaces progress dialog 3 with the
	 * filled-in dialog 2, opening it scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and, if available, the server metadata
	private void applyTrackInfo(AudioItem item, DownloadResult result) {
		// Compared by identity with the empty result, which is the one passed when no server data
		// was fetched.
		if (result != null && result != DownloadResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// With a song title from the server, the item title and song title are joined by a
				// blank line. Example: "T" and "S" give "T", an empty line, then "S".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds one line each for online status (status other than 0 means online), current
			// and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Dialog to ask the user for permission
		new android.support.v7.app.AlertDialog.Builder(Podcast15926.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml; null gives false. Example:
	 * lastBadHtml "x" and URI "y" give true.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNewBadHtml = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNewBadHtml = true;
		}
		return isNewBadHtml;
	}

	/**
	 * Keeps the text so onCreate can put it back after recreation.
	 */
	private void showStatusText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * First step of the ringtone chain: stores the action and row, then offers the system
	 * write-settings page for this package, whose result returns to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Start appropriate screen for this package in Settings
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
						// Start the write settings permission screen and return here to continue saving the file
						startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets the local current index, then needs both the adapter's item at that index and the
	 * service before sending a play intent. Without the service nothing plays; pending auto-play
	 * is handled when the service connects.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
				// Resume from the saved position of the cached file, if any
				if (audioCacheService != null) {
					final int seconds = audioCacheService.getProgress(item.uri);
					// A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes
					// there. Example: 125 saved for the URI gives SEEK_TO 125.
					if (seconds >= 0) {
						playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seconds);
					}
				}
				startService(playIntent);
				// Forces the title view to be looked up again on next use.
				trackTitleView = null;
				// When unbound, the play intent also binds the service so later commands reach it.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid row that is not a live stream;
	 * ringtones also need telephony, while notification and alarm sounds do not. The file is then
	 * handed to SetRingtoneService with the item, folder and type.
	 */
	private void setRingtone(final int index, int ringtoneOrNotification) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast15926.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneOrNotification)), Toast.LENGTH_LONG).show();
					} else {
						final boolean phone = isPhoneCapable();
						if (!phone && ringtoneOrNotification == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Podcast15926.this, getString(R.string.unable_to_set_ringtone_on_wifi),
									Toast.LENGTH_LONG).show();
						} else {
							final Intent setRingtoneIntent = new Intent(Podcast15926.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneOrNotification);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(Podcast15926.this, getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast15926.this, getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast15926.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneOrNotification)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneOrNotification) {
		int nameId;
		switch (ringtoneOrNotification) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are expected here.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneOrNotification)));
		}
		return getString(nameId);
	}

	private static String getEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15926_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneCapable() {
		final String serviceName = Context.TELEPHONY_SERVICE;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(serviceName);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE counts as not
		// capable.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
		// Write-settings access became a user grant in API 23; before that it needs no runtime
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// The playback order is currently always sequential
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * "REPEAT_MODE" with commit, which writes synchronously; a toast shows only for a non-empty
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * Puts a new playlist with the fixed id and modes in the shared slot, then asks the manager to
	 * expand from the resource array ids and save the result; the reply is PLAYLIST_EXPANDED, or
	 * ERROR with ERROR_EXPANDING, and both stop the animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15926_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Podcast15926.this);
		builder.id = "Podcast15926/podcast_playlist_1";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15926_Episode";
		Podcast15926_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15926_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15926_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15926_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15926_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast15926_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with the cache service if bound, and otherwise gives it
	 * the current playlist; then restores the scroll position and runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Podcast15926.this, this, Podcast15926.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15926));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
				final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so playback already under way is not cut off; the flags are cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				final boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when no position was saved.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void startRefreshAnimation() {
		boolean animationPending = true;
		if (refreshMenuItem != null) {
			// Swaps the refresh item's icon for the progress layout.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			animationPending = false;
		}
		// If the refresh button isn't ready yet, remember to start animating once it is
		refreshInProgress = animationPending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void savePlaylist() {
		// Save the playlist to file
		final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15926.PlaylistManager.action.SAVE", null, this, Podcast15926_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast15926_playlist.json");
		// The manager reads the playlist to save from the shared slot, so it is set before the
		// SAVE intent.
		Podcast15926_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example on an empty list or when no row is fully visible, is stored
			// as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playback state name and current index are stored along with the scroll
					// position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
