/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services. onStart binds an audio service and an audio-cache service and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Buttons, the options menu, the context menu and the seek bar become direct service
 * calls while a service is bound, or start-service intents while it is not. Broadcasts from the
 * services update the status text, seek bar, download bar, play/pause buttons and menu items, and
 * most checks compare the shared playlist and trackIndex with the audio service's own playlist and
 * track index.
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

public class Podcast36247_Episode extends AndromoActivity {

	/**
	 * -1 means not yet resolved; onCreate looks the index up once, and showTrack uses it to name
	 * the analytics category.
	 */
	int sourceId = -1;
	/**
	 * Can be swapped for the audio service's own Playlist object when isSamePlaylist holds, so
	 * both then read the same current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. Only showTrack assigns it, and only for an index the playlist
	 * has an item for; it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;

	/**
	 * Non-null only between onServiceConnected and onStop or onServiceDisconnected, so every use
	 * checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceConnected means bound and audioServiceBinding means a bind is pending; onStart binds
	 * only when both are false, so repeated starts do not bind twice.
	 */
	private boolean serviceConnected;
	private boolean audioServiceBinding;
	/**
	 * Same connected/pending pair for the cache service, cleared together in onStop.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean shareEnabled = true;
	/**
	 * Static, so the flag is shared by every instance; when false, the download, cancel and delete
	 * options menu items stay hidden.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Reloaded from preferences on every onStart; play() uses it to choose, for an uncached item,
	 * between streaming and downloading first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created with the activity on the UI thread, so delayed runnables posted here run on that
	 * thread and may touch views.
	 */
	private final Handler handler = new Handler();
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Blink phase for the current-time view; each blink tick applies it and then flips it.
	 */
	private boolean titleVisible;
	private int toolbarColor;
	/**
	 * Tint for the controls and time labels; applyToolbarColor replaces it with the theme or
	 * swatch colour.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Views are found lazily and cached; onStop drops statusView and seekBar so they are found
	 * again on the next start.
	 */
	private ProgressBar downloadProgress;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so every
	 * later toggle checks for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Also set as the click listener of the whole buttons area by updateControls while playback is
	 * not running.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			play(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36247");
		}
	};

	/**
	 * Set on the buttons area by updateControls while this track is playing, so a tap anywhere
	 * there pauses.
	 */
	private View.OnClickListener pauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36247_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36247_activity_title);
		// The controls layout is inflated into the stub; if inflation returns nothing, the stub is
		// hidden so no empty area is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated root's id from its own layout instead of giving it a new one.
			stub.setInflatedId(View.NO_ID);
			View audioControls = stub.inflate();
			if (audioControls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each view is looked up only when the field is still null, the same lazy pattern the
		// other helpers use.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// A long-press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36247");
		}
		// Restores the index saved by onSaveInstanceState; showing it needs a playlist, which
		// onStart loads and then shows the same index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX defaults to -1 when the extra is absent; showTrack then finds no
				// item and changes nothing.
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36247_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// Loads a banner into the content ad area; onDelayedAdLoad repeats this for the same
		// layout.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// While this screen is in front, the volume keys change the music stream the audio service
		// plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to take the tint from the toolbar theme's text colour.
		applyToolbarColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stores the new intent so a later onStart reads its TRACK_INDEX, keeps the old playlist
		// if the manager has none, and ignores an index of -1.
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = Podcast36247_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the shown index is saved; the playlist is fetched again from the playlist manager
		// on the next start.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist comes from the playlist manager only when none is held yet, so a playlist
		// adopted from the audio service survives a stop and restart.
		if (playlist == null) {
			playlist = Podcast36247_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// An index already held, whether restored or shown before, takes precedence over the
			// TRACK_INDEX extra of the launch intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding is skipped while a bind is pending or connected; audioServiceBinding is set
		// first so a second start before the callback does not bind again.
		final boolean canBind = !serviceConnected && !audioServiceBinding;
		if (canBind) {
			audioServiceBinding = true;
			final Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Carries the same player type value 2 that play() and the connection callback assign
			// to the service.
			audioIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		final boolean canBindCache = !cacheServiceBound && !cacheServiceBinding;
		if (canBindCache) {
			cacheServiceBinding = true;
			final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it running after onStop unbinds, so
			// downloads continue off this screen; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast36247_cache.dat");
			}
		}
		// Receivers are created only when null; onStop unregisters them and sets them back to
		// null, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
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
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Does real work only if the audio service is already connected; otherwise the connection
		// callback calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs before unbinding, while audioCacheService still holds the bound reference or null.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Clearing both flags lets the next onStart bind again from scratch.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// With seekBar null, a pending progressUpdater tick finds no bar and stops rescheduling,
		// so the one-second loop ends while the screen is stopped.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept so onPrepareOptionsMenu, updateMenuItems and updateGotoMenuItem can toggle these
		// items without searching the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing enabled the share action always sits in the toolbar; otherwise the item is
		// taken out of the menu.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Go-to-current is shown only when the service plays this same playlist, the playlist has
		// a current index and that index differs from the shown one; for example current 3 and
		// shown 5 shows it, while shown 3 hides it.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playlistMatches && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// getCurrentFile gives "" when no item is shown, and item is then null, so all three items
		// stay hidden in that case.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String fromUri = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			// downloadable means a downloadable item that is not cached yet; download also needs
			// canDownload, and cancel needs a queued or downloading state.
			final boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isCached(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isCached(fromUri));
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

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the episode the playlist marks as current, which is the one the
					// service plays once the playlist is shared with it.
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share: {
				// Builds "title (artist, album, date) uri", leaving out parts that are empty; for
				// example title "Ep 1", artist "A" and no album or date give "Ep 1 (A) uri". A
				// date that DateParser cannot parse is left out.
				String text = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String itemTitle = currentItem.title;
						final String artist = currentItem.artist;
						final String album = currentItem.album;
						final String publishDate = currentItem.date;
						final boolean hasArtist = (artist != null) && (artist.length() > 0);
						final boolean hasAlbum = (album != null) && (album.length() > 0);
						final boolean hasPublishDate = (publishDate != null) && (publishDate.length() > 0);
						// With none of artist, album or date set, the text is just the title, a
						// space and the uri.
						if (hasArtist || hasAlbum || hasPublishDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += artist;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
								if (hasPublishDate) {
									final Date date = DateParser.parse(publishDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasPublishDate) {
									final Date date = DateParser.parse(publishDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPublishDate) {
								final Date date = DateParser.parse(publishDate);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						text = itemTitle + currentItem.uri;
					}
					title = text;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text goes through the listening_to format string as its argument, and
				// the chooser is left to the system via ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			case R.id.download:
				// Calls the bound cache service directly; before it is bound, a DOWNLOAD intent
				// with AUTOPLAY false hands the same request to the service on start.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling needs the bound service; there is no intent fallback, so the tap does
				// nothing before binding.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				// As with download, the DELETE intent is the route used while the cache service is
				// not bound.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Rewinds only when the service plays this playlist. The stored progress is reset
				// for the playlist's current item, which is the one playing and may differ from
				// the shown episode.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// The bar and time label are reset only if the shown episode is the one
					// playing, so another episode's display stays as it is.
					if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				// STOP goes as an intent even while bound, so the service handles it through its
				// start-command path.
				if (isPlaylistActive()) {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist, the context menu has only its header.
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isCached(getCurrentFile());
			if (downloadable) {
				// Download options appear only when downloads are enabled and the file is not
				// queued, downloading, downloaded or playing.
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, AudioMenuItem.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, AudioMenuItem.DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, AudioMenuItem.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				final String filename = getCurrentFile();
				final CacheItem.CacheState status = audioCacheService != null
						? audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
				// Stream is offered only when the file is in none of the active or finished states
				// listed, for example NONE or CANCELLED.
				final boolean playOnly = audioCacheService != null
						&& status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED;
				if (playOnly) {
					addMenuItem(menu, AudioMenuItem.STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, AudioMenuItem.PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, AudioMenuItem.STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, AudioMenuItem.PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, AudioMenuItem.PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, AudioMenuItem.PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AudioMenuItem.STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind needs some progress on the bar; with progress 0 there is nothing to rewind.
			if ((seekBar != null) && seekBar.getProgress() > 0) {
				addMenuItem(menu, AudioMenuItem.REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the file is in the cache, whichever branch ran above.
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, AudioMenuItem.DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		// PLAY, STREAM and a started DOWNLOAD_AND_PLAY break out of the switch to reach the play
		// analytics event below; every other case returns early without logging.
		switch (item.getItemId()) {
			case AudioMenuItem.PLAY:
				play(playbackMode);
				break;
			case AudioMenuItem.PAUSE:
				// Pausing is sent only when the service is on this playlist and track, so another
				// episode's playback is not paused from here.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case AudioMenuItem.STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case AudioMenuItem.DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case AudioMenuItem.DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh request code keeps this PendingIntent from matching and
						// replacing an earlier one with the same intent, because the system treats
						// such pairs as the same pending intent.
						final int playIntentRequestCode = RequestCodes.next();
						final PendingIntent playIntent =
								Podcast36247.createPlayPendingIntent(this, playlist, trackIndex,
										currentItem.title, playIntentRequestCode);
						if (audioCacheService != null) {
							// The pending intent is handed to the cache service so playback can be
							// started from it once the download ends.
							audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
						} else {
							intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
							// AUTOPLAY true with the pending intent is the intent form of the
							// direct downloadFile call above.
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Breaks only when a download was requested; with no playlist or no item
						// the case returns true without logging.
						break;
					}
				}
				return true;
			case AudioMenuItem.STREAM:
				// Streams regardless of playbackMode, unlike PLAY, which follows the preference.
				play(PlayerType.STREAM);
				break;
			case AudioMenuItem.CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case AudioMenuItem.REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case AudioMenuItem.DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast36247");
		return true;
	}

	private void showTrack(final int index) {
		if (playlist != null) {
			// When getItem gives null for the index, nothing changes, trackIndex included.
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				final String title = item.title;
				final String description = item.description;
				final String publishDate = item.date;
				final String relDate;
				// A parseable date shows as an abbreviated relative span at minute resolution,
				// such as "3 min. ago"; an unparseable one shows its raw text, and an empty one
				// hides the date view.
				if (publishDate != null && publishDate.length() > 0) {
					final Date date = DateParser.parse(publishDate);
					final Date currentTime = new Date();
					if (date != null) {
						relDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						relDate = publishDate;
					}
				} else {
					relDate = "";
				}
				final TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				final TextView trackView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// Positions are 1-based on screen: trackIndex 0 in a 12-item playlist reads as
					// "1 of 12" through the x_of_y string.
					final String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackStatus);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				final TextView dateView = (TextView) findViewById(R.id.date_text);
				if ((relDate != null) && (relDate.length() > 0)) {
					if (dateView != null) {
						dateView.setText(relDate);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				final TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description != null ? description : getString(R.string.no_description));
				}
				String artist = "";
				final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				final View artistLineView = findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if ((artist != null) && (artist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				// Cache status is shown before progress is restored; the download bar stays
				// visible only while this file is downloading.
				final String filename = item.uri;
				updateCacheStatus(filename);
				final CacheItem.CacheState status = getCacheStatus(filename);
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The item's duration is in seconds while the bar works in milliseconds, so 95
				// seconds gives a maximum of 95000.
				final int duration = item.duration;
				if (duration > 0) {
					final String totalTime = TimeFormatter.formatSeconds(duration);
					setTotalTime(totalTime);
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				// Saved progress, menus and the play/pause state are refreshed for the new episode
				// before the analytics event.
				restoreProgress(filename);
				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// serviceRef.get() may give null; the connection is then ignored and serviceConnected
			// stays false.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			updateSeekBar();
			// With a playlist of our own: a matching service playlist is adopted so both share its
			// index and state; a different one is replaced only if it is not preparing, playing or
			// paused; and an empty or missing one is replaced outright.
			if (playlist != null) {
				final Playlist theActivePlaylist = audioService.getPlaylist();
				if (theActivePlaylist != null && theActivePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(theActivePlaylist)) {
						playlist = theActivePlaylist;
					} else {
						final AudioService.PlaybackState playbackState = theActivePlaylist.playbackState;
						if (!((playbackState == AudioService.PlaybackState.Preparing)
								|| (playbackState == AudioService.PlaybackState.Playing)
								|| (playbackState == AudioService.PlaybackState.Paused))
								) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, since the go-to and download items depend on the
				// service that just connected.
				supportInvalidateOptionsMenu();
				// Paused on the shown episode starts the time label blinking, matching what a
				// Paused state broadcast would do.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.playbackState == AudioService.PlaybackState.Paused)) {
					final AudioItem theItem = playlist.getCurrentItem();
					if (theItem != null) {
						final AudioItem nowSelectedItem = audioService.getCurrentItem();
						if (theItem.isSameAs(nowSelectedItem)) {
							startBlinking();
						}
					}
				}
			} else {
				// Without a playlist, this screen adopts the service's playlist only if it plays
				// with player type 2 and the playlist names this class exactly or by a fragment it
				// contains.
				final Playlist theActivePlaylist = audioService.getPlaylist();
				if (theActivePlaylist != null && theActivePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						final String className = Podcast36247_Episode.this.getClass().getName();
						if (className.equals(theActivePlaylist.className) || className.contains(theActivePlaylist.classNameFragment)) {
							playlist = theActivePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// Set before the null check, so the flag reflects the binding even if the service
			// reference is gone.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected first and the podcast-specific one merged into
				// it, the same order onStart uses.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast36247_cache.dat");
				if (playlist != null) {
					final AudioItem theItem = playlist.getItem(trackIndex);
					if (theItem != null) {
						updateCacheStatus(theItem.uri);
						// Saved progress is restored only when the service is not on this track;
						// otherwise updateSeekBar already shows the live position.
						if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist())
								|| (audioService.trackIndex != trackIndex)) {
							restoreProgress(theItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private void play(final PlayerType playerType) {
		// Nothing plays without a playlist or with a trackIndex outside it, including -1.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// Each play hands this playlist to the service and turns caching on, so TRACK_INDEX
			// below points into the same playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			// Local files and assets play at once, starting from the bar's position in
			// milliseconds; that position is also stored in the cache service.
			if (item.isLocal() || item.isAsset()) {
				final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
				final int currentProgress = getSeekProgress();
				intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", currentProgress);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, currentProgress);
				}
				showCacheStatus(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			} else if (!item.isLiveStream() && item.isDownloadable()) {
				if (audioCacheService != null) {
					final boolean isCached = audioCacheService.isCached(item.uri);
					// A cached file plays from disk; the status says streaming only if the service
					// is already streaming this same file.
					if (isCached) {
						final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
						final int currentProgress = getSeekProgress();
						intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", currentProgress);
						audioCacheService.setProgress(item.uri, currentProgress);
						final boolean streaming = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
						showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAudioService(intent);
					} else {
						// In stream mode an uncached file plays over the network; the status says
						// playing if the service already plays this file locally.
						if (playerType == PlayerType.STREAM) {
							final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
							final int currentProgress = getSeekProgress();
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", currentProgress);
							audioCacheService.setProgress(item.uri, currentProgress);
							final boolean localPlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback();
							showCacheStatus(localPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioService(intent);
						} else {
							// In download mode the file is fetched with autoplay on, after the
							// current position is saved so playback can resume from it.
							if (canDownload(item.uri)) {
								final String fromUri = item.uri;
								if ((fromUri != null) && (fromUri.length() > 0)) {
									if (StorageUtils.isStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekProgress());
										// downloadFile returning false means the download did not
										// start, and the user is told.
										if (!audioCacheService.downloadFile(fromUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					// Downloadable remote items need the cache service, so before it binds the
					// user only gets an error toast.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void pausePlayback() {
		if (audioService != null) {
			final boolean playlistMatches = (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			// Pauses only when the service is on this playlist and track; the cache status is set
			// to PAUSED before the intent is sent.
			if (playlistMatches && (audioService.trackIndex == trackIndex)) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				final Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void startAudioService(final Intent intent) {
		// The service is started so it outlives this binding; the same intent is then used to bind
		// if no connection exists yet.
		startService(intent);
		if (!serviceConnected) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Already connected, so the bar is refreshed at once instead of waiting for a
			// connection callback.
			updateSeekBar();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// A state change is applied only for player type 2 when the playlist's current index
			// is the shown track and the broadcast item is that item; any other broadcast resets
			// the bar, shows the play button and stops blinking.
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				final int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				final AudioItem playingItem = (AudioItem) intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				if (playerType == 2
						&& (playlist != null)
						&& (playingItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& playingItem.isSameAs(playlist.getCurrentItem())
						) {
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf throws on any other value, null included.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					stopBlinking();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in milliseconds and are applied only to the shown file; they
				// are also stored as that file's saved progress.
				final String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (isCurrentFile(file)) {
					final int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						final String timeString = TimeFormatter.formatMillis(position);
						setCurrentTime(timeString);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if (!"com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
					final int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
					// Follows the service to its new track only while it plays this playlist, and
					// skips the call when the index is already shown.
					if (trackIndex != Podcast36247_Episode.this.trackIndex && isPlaylistActive()) {
						showTrack(trackIndex);
					}
				} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
					if (audioService != null) {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				// Each download broadcast is acted on only for the shown file; getCurrentFile
				// gives "" when none is shown, and an empty uri is rejected.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final long progressBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar use kilobytes and the bar hides once
					// progress reaches the total; with a total of 0, only the downloaded byte
					// count is shown.
					if (totalBytes > 0) {
						final String text = TimeFormatter.formatByteProgress(context, progressBytes,
								totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(text);
						final int p = TimeFormatter.toKilobytes(progressBytes);
						final int t = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(t);
							downloadProgress.setProgress(p);
							downloadProgress.setVisibility((p < t) ? View.VISIBLE : View.GONE);
						}
					} else {
						final String text = TimeFormatter.formatByteProgress(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(text);
					}
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					// A message from the downloader is shown as is; without one, the generic ERROR
					// label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				// Reacts only to the two cache files this screen selects and merges.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast36247_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					// Both DOWNLOADED and ALREADY_IN_CACHE mark the file as downloaded;
					// setProgressAndStatus also stores the live position when this track is
					// playing.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					setProgressAndStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					// The deleted text stays for 4.5 seconds, after which the status falls back to
					// the player state if bound, or else to the cache's state for the file.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The runnable can run after onStop; with both services null, it
								// then only refreshes the menu items.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											final String file = getCurrentFile();
											showCacheStatus(audioCacheService.getStatus(file));
										}
									}
								} else {
									if (audioCacheService != null) {
										final String file = getCurrentFile();
										showCacheStatus(audioCacheService.getStatus(file));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast36247_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					final String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
					if (statusString != null) {
						// STATUS must be the name of a CacheState constant; valueOf throws on any
						// other value.
						final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// -1 means no background colour was found, so the controls and header keep their layout
		// colours; the foreground is still applied.
		if (background != -1) {
			toolbarColor = background;
			final LinearLayout collapsingLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (collapsingLayout != null) {
				collapsingLayout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(foreground);
	}

	private void applyToolbarColor(final int tintColor) {
		// -1 asks for the text colour of the toolbar theme as the tint. If the theme has no
		// toolbar_theme attribute, toolbarTint keeps its previous value, which starts as
		// 0xDFFFFFFF.
		if (tintColor == -1) {
			final int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				final int toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
				toolbarTint = toolbarColor;
			}
		} else {
			toolbarTint = tintColor;
		}
		// SRC_IN keeps each icon's shape and alpha but paints it in the tint colour.
		final ImageView controlPlay = (ImageView) findViewById(R.id.play);
		if (controlPlay != null) {
			controlPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView controlPause = (ImageView) findViewById(R.id.pause);
		if (controlPause != null) {
			controlPause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTint);
		}
		final TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarTint);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarTint);
		}
		final TextView podcastTrack = (TextView) findViewById(R.id.track_text);
		if (podcastTrack != null) {
			podcastTrack.setTextColor(toolbarTint);
		}
		final TextView podcastDate = (TextView) findViewById(R.id.date_text);
		if (podcastDate != null) {
			podcastDate.setTextColor(toolbarTint);
		}
	}

	/**
	 * Item ids for the context menu, used both by addMenuItem and by onContextItemSelected; each
	 * must stay distinct.
	 */
	private class AudioMenuItem {
		private static final int DOWNLOAD_AND_PLAY = 11;
		private static final int DOWNLOAD = 12;
		private static final int CANCEL_DOWNLOAD = 13;
		private static final int STREAM = 14;
		private static final int PLAY = 15;
		private static final int PAUSE = 16;
		private static final int STOP = 17;
		private static final int REWIND = 18;
		private static final int DELETE = 19;
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area does the opposite of
	 * the current state.
	 */
	private void updateControls(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a broadcast state onto the controls. Playing and Stopped prefer the cache's own status
	 * when it is not NONE; Preparing shows buffering only for a downloadable item not yet cached.
	 */
	private void applyPlaybackState(final AudioService.PlaybackState state) {
		updateControls(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			final String file = getCurrentFile();
			final CacheItem.CacheState status = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			final String file = getCurrentFile();
			final CacheItem.CacheState status = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					final boolean waitForDownload = item.isDownloadable() &&
							((audioCacheService == null) || !audioCacheService.isCached(item.uri));
					if (waitForDownload) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Does the same mapping as applyPlaybackState but reads the state from the bound service, for
	 * use after the shown track changes; buttons follow isPlaying().
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			final boolean playing = audioService.isPlaying();
			updateControls(playing);
			final AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				final String file = getCurrentFile();
				final CacheItem.CacheState status = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				final String file = getCurrentFile();
				final CacheItem.CacheState status = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						final boolean waitForDownload = item.isDownloadable() &&
								((audioCacheService == null) || !audioCacheService.isCached(item.uri));
						if (waitForDownload) {
							final String message = getString(R.string.buffering);
							setStatusText(message);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache's status unless it is NONE or the service is unbound; for example a
	 * DOWNLOADED file shows DOWNLOADED rather than the PLAYING fallback.
	 */
	private CacheItem.CacheState resolveCacheStatus(final String file, final CacheItem.CacheState fallback) {
		final CacheItem.CacheState status = (audioCacheService != null)
				? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return fallback;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private int getSeekProgress() {
		// Gives 0 when the bar is missing, so play() then starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void updateSeekBar() {
		// Always looks the bar up again, unlike getSeekBar, so a bar dropped in onStop is found
		// again.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isCurrent = (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.trackIndex == trackIndex);
			// Live values from the service are used only when it is prepared and on this exact
			// track; otherwise the bar shows the progress saved in the cache service for the shown
			// file.
			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					final String timeString = TimeFormatter.formatMillis(position);
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				final String durationString = (duration > 0)
						? TimeFormatter.formatMillis(duration) : "0:00";
				setTotalTime(durationString);
				if (audioService.isPlaying()) {
					// Starts the once-a-second refresh only while playing; progressUpdater keeps
					// rescheduling itself from there.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					final int position = audioCacheService.getProgress(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						final String timeString = TimeFormatter.formatMillis(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call. A user drag seeks the service only when it is
			// on this track, but the label and saved progress always change, so a later play()
			// starts at the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
								&& (audioService.trackIndex == trackIndex)) {
							audioService.seekTo(progressValue);
						}
						final String currentTime = TimeFormatter.formatMillis(progressValue);
						setCurrentTime(currentTime);
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progressValue);
						}
					}
				}
			});
			// Shows the pause button only when the service is playing this shown track.
			updateControls(audioService.isPlaying() && isCurrent);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops silently once onStop has cleared seekBar or the service is gone.
			if (seekBar != null && audioService != null) {
				final boolean playing = audioService.isPlaying();
				final boolean paused = audioService.isPaused();
				if (playing || paused) {
					final boolean playlistMatches = (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					// Another track playing does not move this bar, but the loop keeps running
					// while playback continues.
					if (playlistMatches && (audioService.trackIndex == trackIndex)) {
						final int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							final String timeString = TimeFormatter.formatMillis(position);
							setCurrentTime(timeString);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// Reschedules only while playing, so a paused player gets one final update and
					// the loop stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Toggles the visibility of the current time view on each tick.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// titleVisible starts false, so the first tick hides the label and the next one shows
			// it again.
			final TextView currentTime = currentTimeView;
			if (currentTime != null) {
				currentTime.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Stopping also makes the label visible, so blinking never leaves it hidden; nothing
		// happens before the view has been found.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			// Go-to-current is wanted when the service plays this playlist and the shown track is
			// not the playlist's current one; the menu is rebuilt only when visibility actually
			// changes.
			final boolean shouldBeVisible = (audioService != null) && (trackIndex != -1)
					&& isPlaylistActive() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isPlaylistActive() {
		// True when the bound service holds a playlist this playlist counts as the same; the track
		// may differ.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(
				audioService.getPlaylist());
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's current index, which follows playback once the playlist
		// is shared with the service.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Unbound means false; otherwise a file may be downloaded unless it is queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canDownload(final String file) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = audioCacheService.getStatus(file);
		return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
	}

	private boolean isQueuedOrDownloading(final String file) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheState status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloading(final String file) {
		if (audioCacheService == null) {
			return false;
		}
		return (audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(
				audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}

	private boolean isCurrentFile(final String file) {
		// An empty or null file never matches, so a broadcast cannot match the "" that
		// getCurrentFile gives when nothing is shown.
		return (file != null) && (file.length() > 0) && file.equals(getCurrentFile());
	}

	private CacheItem.CacheState getCacheStatus(final String file) {
		// Reads the field once, so a disconnect between the check and the call cannot turn the
		// call into one on null.
		final AudioCacheService cacheService = audioCacheService;
		return (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
	}

	private void setStatusText(final String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	private void showCacheStatus(final CacheItem.CacheState status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the status line; every other state shows its own label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private String getCurrentFile() {
		// Gives "" when no playlist or no item is shown; the callers treat "" as no file.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateCacheStatus(final String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState status = audioCacheService.getStatus(file);
			showCacheStatus(status);
		}
	}

	private void restoreProgress(final String file) {
		if (audioCacheService != null) {
			final int position = audioCacheService.getProgress(file);
			// Only a positive saved position is applied, so an unsaved file leaves the bar
			// unchanged.
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				final String timeString = TimeFormatter.formatMillis(position);
				setCurrentTime(timeString);
			}
		}
	}

	private void setProgressAndStatus(final String fromUri, final CacheItem.CacheState newStatus) {
		if (fromUri != null && (audioCacheService != null) && (playlist != null)) {
			// The live position is stored only when the service plays this track; otherwise only
			// the status changes.
			final int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
			if (progress != -1) {
				audioCacheService.setProgressAndStatus(fromUri, progress, newStatus);
			} else {
				audioCacheService.setStatus(fromUri, newStatus);
			}
		}
	}

	private static void addMenuItem(final ContextMenu menu, final int menuId, final int resourceId) {
		final MenuItem item = menu.findItem(menuId);
		// Adds an item only if its id is not already there, so a rebuilt menu never gets
		// duplicates.
		if (item == null) {
			menu.add(0, menuId, 0, resourceId);
		}
	}

	private void updateMenuItems() {
		// Each item is changed only when its visibility differs, and the menu is rebuilt once at
		// the end if anything changed.
		boolean invalidateNeeded = false;
		if (audioCacheService != null && playlist != null) {
			final String file = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null) && item.isDownloadable()
					&& !audioCacheService.isCached(file);
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean shouldBeVisible = downloadable && canDownload(file);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidateNeeded = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the file is actually downloading.
				final boolean shouldBeVisible = downloadable && isDownloading(file);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidateNeeded = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean shouldBeVisible = (item != null) && item.isDownloadable() && audioCacheService.isCached(file);
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidateNeeded = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateNeeded = true;
			}
		}
		if (invalidateNeeded) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(final String text) {
		// The label is found lazily; blinking and the seek updates all write through this field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
}
