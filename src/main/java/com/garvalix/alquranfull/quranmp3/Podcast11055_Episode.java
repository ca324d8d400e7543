/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, rewind, stream,
 * download, cancel, delete and share it. The playlist and trackIndex fields choose the shown item,
 * and that item's uri (from getCurrentFileName) is the key for every cache call and for filtering
 * incoming broadcasts. onStart binds an audio service for playback and a cache service for
 * downloads, saved positions and cache states, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters all of them. loadTrack fills the views and then
 * syncs with the service. refreshSeekBar and progressUpdater keep the seek bar and time labels in
 * step with playback.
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

/**
 * Detail screen for one episode. Commands go straight to a bound service when one is connected;
 * otherwise they are sent as startService intents, so they still reach an unbound service.
 */
public class Podcast11055_Episode extends AndromoActivity {
	// Context menu items
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * The context menu ids run from 11 to 19. onContextItemSelected dispatches on them, and
	 * addMenuItem uses them to keep each entry from being added twice.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

	// Constants
	private static final String EXTRA_PLAYLIST = "Track";
	/**
	 * The cache service first selects this shared cache file and then merges the podcast's own
	 * file into it. A LOADED broadcast naming either file refreshes the menu items.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Podcast-specific cache file, merged on top of the default one each time the cache service
	 * connects or the activity restarts while bound.
	 */
	private static final String CACHE_FILENAME = "Podcast11055_cache.dat";
	/**
	 * Tag sent with every start and play intent and set on the service. State broadcasts of any
	 * other type are treated as not belonging to this screen, and a service playlist is adopted
	 * only when the service reports this type.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Delay in milliseconds between progressUpdater runs. The updater posts itself again only
	 * while the service is playing.
	 */
	private static final int POSITION_UPDATE_INTERVAL = 1000; // 1 second

	/**
	 * Static switch for the download, cancel and delete entries. When it is false,
	 * onPrepareOptionsMenu hides all three and the context menu offers no download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Resolved once in onCreate. loadTrack uses it to name the activity in its analytics event.
	 */
	int themeIndex = -1;
	/**
	 * Index of the shown track, or -1 when none is shown. Only loadTrack assigns it from a found
	 * item. It is saved and restored under the EXTRA_PLAYLIST key.
	 */
	private int trackIndex = -1;
	private int toolbarColor = 0;
	private boolean shareEnabled = true;
	/**
	 * May become the service's own Playlist instance after connecting, so the current index that
	 * the service moves shows up here as well.
	 */
	private Playlist playlist = null;

	/**
	 * Starts as STREAM and is replaced in onStart from preferences. For a remote item that is not
	 * cached, any other mode starts a download instead of streaming.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Toggled on every blink tick so that the current-time view alternates between shown and
	 * hidden.
	 */
	private boolean blinkVisible;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, so every
	 * visibility update checks them for null first.
	 */
	private MenuItem goToCurrentTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	/**
	 * Looked up lazily the first time progress must be shown or hidden.
	 */
	private ProgressBar downloadProgress = null;

	/**
	 * View caches filled on first use. onStop clears seekBar and statusView, so after a restart
	 * they are looked up again.
	 */
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView statusView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	private View buttonsView = null;

	private LocalBroadcastManager broadcastManager = null;

	private final Handler handler = new Handler();

	private AudioService audioService = null;
	private AudioServiceReceiver audioReceiver = null;
	/**
	 * Set only once the binder yields a service. Cleared by onServiceDisconnected and in onStop.
	 */
	private boolean audioServiceConnected = false;
	/**
	 * Set before bindService, so that a second onStart during a pending bind does not bind again.
	 * Reset in onStop.
	 */
	private boolean audioServiceBinding = false;

	private FileDownloaderReceiver fileDownloaderReceiver = null;

	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheReceiver = null;
	/**
	 * Same guard role for the cache service as audioServiceBinding has for the audio service.
	 */
	private boolean cacheServiceBinding = false;
	/**
	 * Set as soon as the cache connection fires, even if the binder yields no service object.
	 * onStop uses it to decide whether to unbind.
	 */
	private boolean cacheServiceBound = false;

	/**
	 * Tint used for the buttons and texts. applyColor overwrites it with the theme-derived or
	 * toolbar-supplied color.
	 */
	private int filterColor = 0xdfffffff;

	/**
	 * Single listener instances. updatePlayPauseButtons swaps which one is attached to the buttons
	 * view, so a tap on that area plays or pauses to match the state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the service's playlist on connect: adopt it, replace
	 * it, leave it alone, or take it over when this screen has none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's serviceRef. If that yields null, the activity
			// stays not connected and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null)
				return;
			audioServiceConnected = true;
			// update progress bar
			refreshSeekBar();
			if (playlist != null) {
				// check the playlist in the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same list: switch to the service's instance so that track changes made by
					// the service show up in this field.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// we're playing the playlist that we'd like!
						playlist = servicePlaylist;
					} else {
						// different playlist
						AudioService.PlaybackState state = servicePlaylist.playbackState;
						// The service is busy with another list, so it is not interrupted. This
						// screen keeps its own playlist, and later playback commands will replace
						// the service's list.
						if (state == AudioService.PlaybackState.Preparing
								|| state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Paused) {
							// we're in the middle of playing a different list
							// don't touch it
						} else {
							// set the service to our playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = PLAYER_TYPE_PODCAST;
						}
					}
				} else {
					// set the service to our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
				}
				// Menu entries depend on the service's list, so the options menu is rebuilt after
				// the reconciliation.
				supportInvalidateOptionsMenu();
				// If the shown track is the current one and the service is paused on the same
				// item, the time label starts blinking, just as on a Paused broadcast.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						// the shown track is paused, so blink the time
						startTimeBlink();
					}
				}
			} else {
				// take over the service's playlist if it belongs to this
				// podcast and the service plays podcasts
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of our own, the service's list is adopted only if it is a
				// non-empty podcast list whose className equals this class, or whose classNameFragment
				// occurs in this class name. Its current track is then shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
					// Example: with className null, the list is still adopted when
					// classNameFragment occurs within this class's fully qualified name.
					String name = getClass().getName();
					if (name.equals(servicePlaylist.className)
							|| name.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						// Shows the service's current track, which also syncs the buttons and the
						// seek bar.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears only the connection state. The receivers stay registered until onStop.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, loads the cache files and then shows the shown track's cache state and its saved
	 * position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
				audioCacheService.loadAndMerge(CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the service is not on this
						// exact track, because otherwise refreshSeekBar takes the position from
						// the service. Example: the service plays index 3 of the same list; shown
						// track 3 is skipped, shown track 5 is restored.
						if (audioService == null
								|| (playlist.isSamePlaylist(audioService.getPlaylist()) == false
								|| audioService.trackIndex != trackIndex)) {
							restoreCachedProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility can only be decided once the cache
					// service is known.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// toggles the current time view while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows the view when blinkVisible is true and hides it otherwise, then flips
		// the flag, so the label alternates on and off.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Title reported to analytics, taken from the podcast's string resource.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11055_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names that count as parents of this screen, read from a string-array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		// Reachability check shared through the static parentChecker, with the "material"
		// argument.
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes before the default back handling runs, so the screen closes even if the superclass
	 * would navigate elsewhere.
	 */
	public void onBackPressed() {
		this.finish();

		super.onBackPressed();
	}

	/**
	 * Most cases return true right away. Only PLAY_STREAM, PLAY, and DOWNLOAD_AND_PLAY with a
	 * found item break out of the switch to reach the analytics log at the end. Unknown ids go to
	 * the superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		default:
			// unknown item selected
			// maybe the parent class has a handler?
			return super.onContextItemSelected(item);
		case MENU_PLAY_STREAM:
			// Streams regardless of the preferred mode, because STREAM never takes the download
			// branch in playWithMode.
			playWithMode(PlayerType.STREAM);
			break;
		case MENU_PLAY:
			playWithMode(playerMode);
			break;
		case MENU_STOP:
			// Stop applies only when the service holds this playlist, so another podcast's
			// playback is never stopped from here.
			if (isPlaylistActive() == false)
				return true;
			// Issue a STOP intent to the audio service.
			intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(intent);
			return true;
		case MENU_PAUSE:
			// Pause applies only when the shown track is the one the service is on.
			if (isCurrentTrackActive() == false)
				return true;
			pausePlayback();
			return true;
		case MENU_RESET:
			// isPlaylistActive guarantees a bound service, so the seekTo call below cannot run
			// without one.
			if (isPlaylistActive() == false)
				return true;
			// seek to 0 in service
			audioService.seekTo(0);
			// set position to 0 in the cache
			if (audioCacheService != null && playlist != null) {
				// Resets the saved position of the playlist's current item, which is the item the
				// service plays, and that may differ from the shown track.
				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem != null) {
					audioCacheService.setProgress(currentItem.uri, 0);
				}
			}
			// reset seek bar in UI
			if (getSeekBar() != null && isCurrentTrackActive()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			return true;
		case MENU_DOWNLOAD: {
			if (audioCacheService != null) {
				// Bound: direct download call with autoplay off. Unbound: the same request goes as
				// a DOWNLOAD intent carrying FROM_URI and AUTOPLAY=false, which also starts the
				// cache service.
				audioCacheService.downloadFile(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case MENU_CANCEL_DOWNLOAD:
			// Cancel works only through a bound cache service. There is no intent fallback.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case MENU_DELETE:
			if (audioCacheService != null) {
				// Delete uses the bound service if there is one, and otherwise a DELETE intent
				// with the uri.
				audioCacheService.deleteCachedFile(getCurrentFileName());
			} else {
				// Issue a DELETE intent to the cache service.
				intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		// Builds a PendingIntent that plays this track once the download finishes. It gets a
		// request code from RequestCodes.next, so pending intents for different requests stay
		// distinct.
		case MENU_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast11055.createPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						// Bound path: hand the pending intent to downloadFile. Unbound path: send
						// it as the AUTOPLAY_INTENT extra alongside AUTOPLAY=true.
						audioCacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
					} else {
						intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
								getCurrentFileName());
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		}
		} // switch

		// Reached only by the play cases listed above, so only play actions are logged as a Play
		// event.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast11055");
		return true;
	}

	/**
	 * Inflates the episode controls, wires the buttons, resolves the theme index and the track,
	 * loads the ad, and applies the initial tint.
	 */
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the title
		setToolbarTitle(R.string.Podcast11055_activity_title);
		// stub in the episode controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// Inflates episode_controls into the stub. With NO_ID as the inflated id, the inflated
			// root keeps the id declared in its own layout.
			controlStub.setLayoutResource(R.layout.episode_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			View music_controls = controlStub.inflate();
			if (music_controls == null) {
				// If nothing was inflated, the stub is hidden so it takes no space.
				controlStub.setVisibility(View.GONE);
			}
		}
		// find the play buttons and register for context menu
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		// register buttons view for context menu
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// set default index
		if (themeIndex == -1)
			themeIndex = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast11055");
		// try to restore the track from saved state
		if (savedState != null) {
			// onSaveInstanceState always writes this key, so the restored value is a track index
			// or -1.
			trackIndex = savedState.getInt(EXTRA_PLAYLIST);
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		// did we get an intent with a track index value?
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// An absent TRACK_INDEX extra yields -1, and loadTrack then finds no item and
				// leaves the views unchanged.
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11055_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		// load the ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// make VOLUME KEYS control the music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set initial controls color
		applyColor(-1);
	}

	/**
	 * Builds entries from the current state. A remote item not yet cached gets download, cancel,
	 * stream, pause and stop entries; a local or cached item gets play, pause and stop. Rewind and
	 * delete are added for both. addMenuItem skips ids that are already present.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or playlist, only the header title is shown.
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isRemote()
				&& audioCacheService.isCached(getCurrentFileName()) == false) {
			// Download entries need the global switch and a cache state that allows downloading;
			// see canDownload.
			if (downloadEnabled && canDownload(getCurrentFileName())) {
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			String cacheItemPath = getCurrentFileName();
			CacheItem.CacheState state;

			// Stream is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused. Example: NONE or QUEUED offers stream; DOWNLOADING does not.
			boolean streamState =
					audioCacheService != null
							&& (state = audioCacheService.getStatus(cacheItemPath)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
			if(streamState) {
				addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
			}

			// The remote-uncached branch never adds a PLAY entry; playback starts through stream
			// or download-and-play instead.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (isCurrentTrackActive() == false
					|| audioService.isPlaying() == false) {
				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
		} else {
			if (isCurrentTrackActive() == false
					|| audioService.isPlaying() == false) {
				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the bar shows a position beyond 0.
		if (seekBar == null || seekBar.getProgress() <= 0) {
			// nothing to rewind
		} else {
			addMenuItem(menu, MENU_RESET, R.string.audio_context_menu_rewind);
		}
		// The early return above guarantees a non-null cache service at this point.
		if (audioCacheService.isCached(getCurrentFileName())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Captures the four dynamic items for later visibility updates. Share is either always shown
	 * as an action with its icon or removed from the menu.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Reloads the banner when the superclass asks for a delayed ad load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new launch can switch playlist or track. A null manager playlist keeps the current one,
	 * and a missing TRACK_INDEX keeps the shown track.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast11055_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				loadTrack(track);
		}
	}

	/**
	 * Preferences and share break out of the switch to start their activity. Every other handled
	 * case returns directly.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		// Jumps to the playlist's current index. -1 means nothing is current, which brings up a
		// toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1)
					loadTrack(track);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.stop:
			if (isPlaylistActive() == false)
				return true;
			// Issue a STOP intent to the audio service.
			intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(intent);
			return true;
		// Same rewind as the context menu: seek the service, zero the saved position, then reset
		// the bar if it shows the active track.
		case R.id.rewind:
			// if its the current track in the active playlist
			if (isPlaylistActive() == false)
				return true;
			// seek to 0 in service
			audioService.seekTo(0);
			// cache seek position of 0
			if (audioCacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem != null) {
					audioCacheService.setProgress(currentItem.uri, 0);
				}
			}
			// reset seek bar in UI
			if (getSeekBar() != null && isCurrentTrackActive()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			return true;
		// Same download logic as the context menu: a direct call when bound, otherwise a DOWNLOAD
		// intent with AUTOPLAY=false.
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileName(), false);
			} else {
				intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileName());
			} else {
				// Issue a DELETE intent to the cache service.
				intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		// Builds "title (artist, album, date) uri" from the parts that are present. A date that
		// does not parse is left out. Example: title "Ep 1" with only album "B" gives "Ep 1 (B) "
		// followed by the uri.
		case R.id.share:
			String shareText = "";
			// The activity title is the fallback fragment when there is no playlist.
			String episodeFragment = getTitle().toString();
			if (playlist != null) {
				AudioItem sharedItem = playlist.getItem(trackIndex);
				if (sharedItem != null) {
					String title = sharedItem.title;
					String artist = sharedItem.artist;
					String album = sharedItem.album;
					String date = sharedItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					String url = sharedItem.uri;
					shareText = title + " " + url;
				}
				episodeFragment = shareText;
			}
			// create share intent
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The fragment is inserted into the listening_to format string as plain-text share
			// content.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeFragment));
			break;
		} // switch

		// Only preferences and share reach this point, both with a non-null intent.
		startActivity(intent);
		return true;
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every item's visibility from scratch before the menu is shown. updateMenuItems
	 * does the same work incrementally.
	 */
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToCurrentTrackItem.setVisible(false);
			} else {
				// if this is our playlist and its not the current episode
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (visible) {
					if (currentIndex == -1
							|| currentIndex == trackIndex)
						visible = false;
				}
				goToCurrentTrackItem.setVisible(visible);
			}
		}
		if (downloadEnabled) {
			if (audioCacheService != null && playlist != null) {
				String cacheFileName = getCurrentFileName();
				AudioItem item = playlist.getItem(trackIndex);
				// A streaming item is remote and not yet in the cache. Only such items can be
				// downloaded or have a download cancelled.
				boolean isStreamingItem = (item != null && item.isRemote() && !audioCacheService
						.isCached(cacheFileName));
				if (downloadItem != null) {
					downloadItem.setVisible(isStreamingItem
							&& canDownload(cacheFileName));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(isStreamingItem
							&& isQueuedOrDownloading(cacheFileName));
				}
				if (deleteItem != null) {
					// Delete applies only to remote items that are already cached.
					deleteItem.setVisible(item != null && item.isRemote()
							&& audioCacheService.isCached(getCurrentFileName()));
				}
			} else {
				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(false);
				}
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);

		// remember the track
		outState.putInt(EXTRA_PLAYLIST, trackIndex);
	}

	/**
	 * Restores the playlist and track, reads the play mode, binds both services if needed,
	 * registers the receivers, then refreshes the seek bar.
	 */
	public void onStart() {
		super.onStart();

		// This local shadows the field; loadTrack sets the field itself.
		int trackIndex = -1;
		if (playlist == null) {
			// Restore playlist from current playlist.
			playlist = Podcast11055_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already chosen earlier in this instance wins over the launch intent's extra.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				// try getting a TRACK_INDEX extra from the intent
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}
		// restore play mode from preferences
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// bind to the audio service
		if (audioServiceConnected == false && audioServiceBinding == false) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bind to the cache service
		if (cacheServiceBound == false && cacheServiceBinding == false) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it, for example while a download continues.
			cacheServiceBinding = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Make sure the cache service is started
			startService(intent);
			// bind to service
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME);
		}
		// register for audio service broadcasts
		if (audioReceiver == null) {
			/* register a receiver for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
			 * POSITION_CHANGED, TRACK_CHANGED and ERROR messages from the AudioService. */
			IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create receiver
			audioReceiver = new AudioServiceReceiver();
			// register receiver
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			/* register a receiver for DOWNLOADED, PROGRESS, CANCELLED and ERROR
			 * messages from the file downloader. */
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// create receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			// register receiver
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			/* register a receiver for messages from the AudioCacheService. */
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// create receiver
			audioCacheReceiver = new AudioCacheServiceReceiver();
			// register receiver
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// Runs even before a service connects; without one it only looks up the view.
		refreshSeekBar();
	}

	public void onStop() {
		super.onStop();

		// Cache data is saved before the reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinds only a completed connection and resets both flags, so the next onStart binds
		// again.
		if(audioServiceConnected) { // If connected to the audio service...
			// Detach our existing connection.
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if(cacheServiceBound) { // If connected to the cache service...
			// Detach our existing connection.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// These view caches are dropped, so the next use looks them up fresh.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Tints the control and header backgrounds when a toolbar color is known (-1 means none). Text
	 * and icons are always retinted; a -1 text color falls back to the theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int secondaryTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColor(secondaryTextColor);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Applies audio service broadcasts to the screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				// get the state from the intent
				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				// get the player type from the intent
				int type = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				// get the current item (passed with state change intents)
				AudioItem currentItem = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				// check if the state change is current to the UI
				if (type == PLAYER_TYPE_PODCAST
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// create the audio service state enum value from the state string
					AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
					// update button images to match the audio service state
					updatePlayPauseButtons(audioServiceState == AudioService.PlaybackState.Playing);
					CacheItem.CacheState cacheState;
					// update UI element state based on the state enum value
					if (audioServiceState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopTimeBlink();
						// PLAYING is used only when the cache has no state (NONE) for the file; a
						// known cache state such as DOWNLOADED takes priority.
						cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
					} else if (audioServiceState == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					} else if (audioServiceState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
						cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
					} else if (audioServiceState == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist == null)
							return;
						AudioItem item = playlist.getItem(trackIndex);
						if (item == null)
							return;
						if (item.isRemote()) {
							if (audioCacheService == null || audioCacheService.isCached(item.uri) == false) {
								String status = getString(R.string.buffering);
								setStatusText(status);
							}
						}
						return;
					} else {
						// nothing to be done for other states
						return;
					}
					showCacheStatus(cacheState);
					/* Update the GotoCurrentTrackItem,
					 * but only when in the PLAYING state. */
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// the intent is not for this UI -> just use the basic state
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				// Positions are applied only to the shown file. They are also saved as that file's
				// progress so it can be resumed later.
				if(isCurrentFile(filePath)) {
					// get the position from the intent
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					// update UI elements with current position
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					// if present, update the cache with current seek progress info
					if(audioCacheService != null) {
						audioCacheService.setProgress(filePath, position);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/* nothing to do */
			} else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it plays this playlist and the
				// index differs from the shown one.
				if(index != trackIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// show the error state
				if(audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts whose FROM_URI equals the shown item's uri; all others are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String currentFileName = getCurrentFileName();
					if (url.equals(currentFileName)) {
						// we're downloading our current file
						// produce status text
						long bytesWritten = intent.getLongExtra(
								"com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra(
								"com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
						String status;
						// With a known length, the text shows written and total amounts and the
						// bar works in the units returned by TimeFormatter.toKilobytes. Example:
						// values 512 of 2048 give max 2048 and progress 512, visible; 2048 of 2048
						// hides the bar.
						if (contentLength > 0) {
							// fill status with both written and total bytes
							status = TimeFormatter.formatByteProgress(context, bytesWritten,
									contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
							int pg = TimeFormatter.toKilobytes(bytesWritten);
							int ptotal = TimeFormatter.toKilobytes(contentLength);
							if(downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if(downloadProgress != null) {
								// init progress bar
								downloadProgress.setMax(ptotal);
								downloadProgress.setProgress(pg);
								downloadProgress.setVisibility((pg < ptotal) ? View.VISIBLE : View.GONE);
							}
						} else {
							// only fill status with bytes
							status = TimeFormatter.formatByteProgress(context, bytesWritten,
									context.getString(R.string.downloading_x_bytesize));
						}
						setStatusText(status);
						updateMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String currentFileName = getCurrentFileName();
					if (url.equals(currentFileName)) {
						// The bar is hidden and the menus are refreshed so that Download is
						// offered again.
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String currentFileName = getCurrentFileName();
					if (url.equals(currentFileName)) {
						String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						// A supplied message is shown in the error_message format. Otherwise the
						// generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts concerning the shown file or the two cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null
						&& (filename.equals(DEFAULT_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (from_uri.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now local.
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String cacheFileName = getCurrentFileName();
					if (url.equals(cacheFileName)) {
						// stop the progress bar
						hideDownloadProgress();
						// update cache state
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						// save cached status
						if (url != null) {
							// mark the file in the cache as completed
							if (audioCacheService != null && playlist != null) {
								// If the service is on this track, its current position is stored
								// together with the DOWNLOADED state, so that position survives.
								// Otherwise -1 and only the state is stored.
								int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
								if (position != -1) {
									// set the position and cached state
									audioCacheService.setProgressAndStatus(url, position,
											CacheItem.CacheState.DOWNLOADED);
								} else {
									// set the cache status to downloaded
									audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String cacheFileName = getCurrentFileName();
					if (url.equals(cacheFileName)) {
						setStatusText(context.getString(R.string.status_deleted));
						// Shows "deleted" for 4500 ms, then replaces it with the playing or paused
						// state, or with the cache's state for the file.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									// update state display
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
										}
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast comes on top of the status line, so the deletion is visible
						// even if the status view is off screen.
						Toast.makeText(Podcast11055_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String cacheFileName = getCurrentFileName();
					if (url.equals(cacheFileName)) {
						// Unlike the downloader's CANCELLED event, this one leaves the progress
						// bar as it is.
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					String cacheFileName = getCurrentFileName();
					if (url.equals(cacheFileName)) {
						String errorMessage = intent
								.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						updateMenuItems();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names its file in the FILE extra rather than FROM_URI.
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					String cacheFileName = getCurrentFileName();
					if (fileName.equals(cacheFileName)) {
						String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
						if (status != null) {
							// The status string must be a CacheState name, because valueOf throws
							// for any other value.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							showCacheStatus(state);
							updateMenuItems();
						}
					} else {
						// Entry for another file is ignored.
					}
				}
			}
		}
	}

	/**
	 * Pause affects only the track the service is on; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public final void onClick(View view) {
			// Plays in the mode read from preferences in onStart, then logs the Play event.
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast11055");
		}
	}

	/**
	 * Updates the bar once per interval while the service is prepared, playing or paused. It
	 * updates the bar only when the service is on the shown track, and it posts itself again only
	 * while playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentSong = ((playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()))
						&& audioService.trackIndex == trackIndex);
				if (isCurrentSong) {
					int pos = audioService.getPosition();
					// Positions of 0 or below are shown as 0 and "0:00".
					if(pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
				}
			}
		}
	};

	/**
	 * Cached lookup; null when the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache's state for the file, or fallbackState when that state is NONE or the
	 * cache service is missing. Example: no cache service with fallback STOPPED returns STOPPED.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(filename);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = fallbackState;
		}
		return cacheState;
	}

	/**
	 * textColor -1 means derive the color from the toolbar_theme attribute. If that attribute
	 * resolves to 0, filterColor keeps its previous value. Every control that exists in the layout
	 * is then tinted.
	 */
	private void applyColor(int textColor) {
		int color = textColor;
		if (color == -1) {
			// derive the text color from the toolbar theme
			int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resid));
				filterColor = color;
			}
		} else {
			filterColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(filterColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(filterColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(filterColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(filterColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(filterColor);
		}
	}

	/**
	 * Starts the service with the intent, then binds if not yet connected so that the connection
	 * callback reconciles the playlist. When already bound, only the bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (audioServiceConnected == false) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// we are already bound to the audio service --> update progress bar
			refreshSeekBar();
		}
	}

	/**
	 * Adds the entry only if its id is not present yet, so entries added by several branches
	 * appear once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				// In stopped or ready state, there is nothing special
				// to be shown. Thus, we just clear the status text.
				statusView.setText("");
			} else {
				/* Other cache states are displayed
				 * as readable messages. */
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Needs a valid shown track. Local and asset items always play. Remote non-live items play
	 * from the cache if they are cached; otherwise they stream in STREAM mode or are downloaded in
	 * any other mode.
	 */
	private void playWithMode(PlayerType mode) {
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;
		if (audioService != null) {
			// set the service to our playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setCacheEnabled(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			// Playback starts at the bar's position, which may come from saved progress. The same
			// value is also stored in the cache.
			int position = getSeekPosition();
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
			// Remember cache position.
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, position);
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		} else if (item.isLiveStream() == false && item.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
				.show();
			} else {
				// We can play this file.
				if (audioCacheService.isCached(item.uri)) {
					// The file is already in the cache.
					// So play from file.
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					int position = getSeekPosition();
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
					// Remember cache position.
					audioCacheService.setProgress(item.uri, position);
					// The label starts as PLAYING. If the service already holds this file and
					// streams it, it is shown as STREAMING instead.
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					if(audioService != null) {
						if(isCurrentFile(audioService.getCurrentItem().uri)) {
							if(audioService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
							} else if(audioService.isLocalPlayback()) {
								state = CacheItem.CacheState.PLAYING;
							}
						}
					}
					showCacheStatus(state);
					startAudioService(intent);
				} else {
					// The file is not yet in the cache.
					// So play from url.
					if (mode == PlayerType.STREAM) {
						Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
						int position = getSeekPosition();
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
						// Remember cache position.
						audioCacheService.setProgress(item.uri, position);
						// Streaming an uncached file is labeled STREAMING, unless the service
						// already plays this file locally.
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						if(audioService != null) {
							if(isCurrentFile(audioService.getCurrentItem().uri)) {
								if(audioService.isLocalPlayback()) {
									state = CacheItem.CacheState.PLAYING;
								} // else nothing to do
							}
						}
						showCacheStatus(state);
						startAudioService(intent);
					} else {
						// No new download while the file is queued, downloading, downloaded or
						// playing.
						if (canDownload(item.uri) == false)
							return;
						// Start a download to cache for playback later.
						String filename = item.uri;
						if (filename != null && filename.length() > 0) {
							// Make sure we have the SDCARD present and usable.
							if (StorageUtils.isStorageAvailable()) {
								// Issue a DOWNLOAD request to the cache service.
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// A false return means that the download was not scheduled, and
								// the user is told with a toast.
								if (audioCacheService.downloadFile(filename, true) == false) {
									// file download was not scheduled
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								// SDCARD is not present or not usable.
								Toast
								.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points a tap on the buttons area at the matching
	 * listener.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a cache service. Otherwise true unless the file is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING.
	 */
	private boolean canDownload(String cacheFileName) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(cacheFileName);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Makes track the shown one and fills every detail view for it. An index with no item leaves
	 * everything unchanged, including trackIndex. It ends by restoring progress, updating the
	 * menus and syncing with the service.
	 */
	private void loadTrack(int track) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(track);
		if (item == null)
			return;
		trackIndex = track;
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				// A parsed date is shown relative to now with minute resolution. Text that does
				// not parse is shown as given.
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				// use the date text that came with the item
				date = item.date;
			}
		}
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown one-based. Example: index 0 in a 12-item list gives x_of_y with 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced by the no_description string. An empty one is shown
			// as it is.
			if (description == null)
				description = getString(R.string.no_description);
			textView.setText(description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// show the current cache status
		updateCacheStatus(item.uri);
		// The download bar stays visible only while the file is DOWNLOADING.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// init duration
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// restore cached position
		restoreCachedProgress(item.uri);
		updateGoToTrackItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.logEvent(
				"Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")",
				"Show Track", title);
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String cacheFileName) {
		if (audioCacheService==null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(cacheFileName);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the playlist's current index is the shown track; the service is not checked.
	 */
	private boolean isAtCurrentTrack() {
		return (playlist != null
				&& playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * QUEUED counts here, unlike isDownloading.
	 */
	private boolean isQueuedOrDownloading(String cacheFileName) {
		if(audioCacheService==null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(cacheFileName);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Like isPlaylistActive, but it also requires the service to be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	/**
	 * Empty names never match, so an empty uri from getCurrentFileName (no shown item) matches
	 * nothing.
	 */
	private boolean isCurrentFile(String otherFileName) {
		return otherFileName != null
				&& otherFileName.length() > 0
				&& otherFileName.equals(getCurrentFileName());
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Pauses only when the service is on the shown track of this playlist. The cache is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService == null) {
			return;
		}
		if (playlist == null
				|| playlist.isSamePlaylist(audioService.getPlaylist()) == false
				|| audioService.trackIndex != trackIndex) {
			return;
		}
		// Set status to PAUSED for current file.
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
		}
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int position = 0;
		if(getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void setStatusText(String status) {
		if (statusView==null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView!=null)
			statusView.setText(status);
	}

	/**
	 * The shown item's uri, or "" when there is no playlist or item.
	 */
	private String getCurrentFileName() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Without a cache service, the status text is left as it was.
	 */
	private void updateCacheStatus(String cacheFileName) {
		if(audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(cacheFileName);
			showCacheStatus(status);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only a saved position above 0 moves the bar; 0 leaves it as it is.
	 */
	private void restoreCachedProgress(String fileName) {
		// get the position of the item
		if(audioCacheService != null) {
			int position = audioCacheService.getProgress(fileName);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * Visible when the service plays this playlist but not the shown track. The menu is rebuilt
	 * only when the visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean oldVisibility = goToCurrentTrackItem.isVisible();
			boolean newVisibility = (audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& isAtCurrentTrack() == false);
			if(oldVisibility != newVisibility) {
				goToCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView==null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView!=null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Incremental version of onPrepareOptionsMenu: it changes only items whose visibility differs
	 * and rebuilds the menu once if any changed. Here cancel depends on DOWNLOADING alone.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreamingItem = (item!=null && item.isRemote()
					&& audioCacheService.isCached(filename) == false);
			if (downloadItem != null) {
				boolean oldVisibility = downloadItem.isVisible();
				boolean newVisibility = (isStreamingItem
						&& canDownload(filename));
				if (oldVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = (isStreamingItem
						&& isDownloading(filename));
				if (oldVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisibility = deleteItem.isVisible();
				boolean newVisibility = (item != null && item.isRemote()
						&& audioCacheService
						.isCached(getCurrentFileName() ));
				if (oldVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView==null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView!=null)
			currentTimeView.setText(text);
	}

	/**
	 * Applies the service's playback state to the buttons, bar, blinking and status text, using
	 * the same mapping as the STATE_CHANGED handler.
	 */
	private void syncWithService() {
		if(audioService==null)
			return;
		updatePlayPauseButtons(audioService.isPlaying());
		CacheItem.CacheState cacheState;
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if(state == AudioService.PlaybackState.Playing) {
			refreshSeekBar();
			stopTimeBlink();
			cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
		} else if(state == AudioService.PlaybackState.Paused) {
			startTimeBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopTimeBlink();
			cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopTimeBlink();
			if(playlist == null)
				return;
			AudioItem item = playlist.getItem(trackIndex);
			if(item == null) {
				return;
			}
			if(item.isRemote()) {
				if(audioCacheService == null || audioCacheService.isCached(item.uri) == false) {
					String status = getString(R.string.buffering);
					setStatusText(status);
				}
			}
			return;
		} else {
			// nothing to be done for other states
			return;
		}
		showCacheStatus(cacheState);
	}

	/**
	 * Sets the bar to 0 and the label to "0:00", looking up the bar first if needed.
	 */
	private void resetProgress() {
		if (seekBar==null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		// reset progress to 0
		if (seekBar!=null)
			seekBar.setProgress(0);
		// reset to 0:00
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the bar each call. If the service is prepared on the shown track, it takes the
	 * duration and position from the service and starts the updater while playing; otherwise it
	 * shows the saved progress. It also reinstalls the drag listener and syncs the buttons.
	 */
	private void refreshSeekBar() {
		// retrieve view
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if(audioService != null) {
			boolean isCurrentSong = ((playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
					&& audioService.trackIndex == trackIndex);
			// update seek bar
			if (audioService.isPrepared() && isCurrentSong) {
				seekBar.setMax(audioService.getDuration());
				// sync with audio service
				int current = audioService.getPosition();
				String time;
				if (current > 0) {
					seekBar.setProgress(current);
					time = TimeFormatter.formatMillis(current);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				// The total time label is set only on this path; the other path keeps the label
				// loadTrack set from the item's duration.
				int total = audioService.getDuration();
				if (total > 0) {
					time = TimeFormatter.formatMillis(total);
				} else {
					time = "0:00";
				}
				setTotalTime(time);
				// start update thread
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
			} else {
				// retrieve progress from data
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if(audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					String time;
					if(progress > 0) {
						seekBar.setProgress(progress);
						time = TimeFormatter.formatMillis(progress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the service only when it is on this track, but the label
					// and the saved progress are always updated, so a drag on a track that is not
					// playing sets its resume point.
					if(fromUser && audioService != null) {
						boolean isCurrentSong =
								((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
								&& audioService.trackIndex == trackIndex);
						if(isCurrentSong) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if(audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// enable/disable pause/play buttons
			updatePlayPauseButtons((audioService.isPlaying() && isCurrentSong));
		}
	}

	/**
	 * Starts the blink ticks that toggle the current-time label.
	 */
	private void startTimeBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stops the ticks and forces the label visible, so it never stays hidden mid-blink. Nothing
	 * happens if the label has not been looked up yet.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
