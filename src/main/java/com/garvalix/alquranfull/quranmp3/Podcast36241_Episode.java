/*
 * An Android screen for one episode of a podcast playlist. It plays, pauses, seeks, streams,
 * downloads, cancels, deletes and shares that episode. It binds to AudioService for playback and
 * to AudioCacheService for downloads and saved positions, and it redraws itself from local
 * broadcasts sent by the audio service, the file downloader and the cache service. mPlaylist and
 * mTrackIndex choose the episode shown, and getCurrentFile derives its uri, which each broadcast
 * handler checks before touching the screen. onStart binds both services and registers the
 * receivers; onStop saves the cache, unbinds and unregisters them. Playback positions are copied
 * into the cache service so that reopening an episode puts the seek bar back where the listener
 * left off.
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

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * The activity plays the role of a view and controller. All playback and caching go to the two
 * services, either through the bound instances or, when not bound, through intents sent with
 * startService.
 */
public class Podcast36241_Episode extends AndromoActivity {
    /**
     * Key under which mTrackIndex is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_TRACK_INDEX = "Track";

	/**
	 * The cache service first selects this file, then merges the second one into it. The cache
	 * LOADED handler reacts to either name.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILE_2 = "Podcast36241_cache.dat";

	// Player type passed to the audio service for podcast episodes
	private static final int PLAYER_TYPE_CACHE = 2;

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Master switch for the download entries. When it is false, onPrepareOptionsMenu hides
	 * download, cancel and delete, and the context menu leaves out both download entries.
	 */
	private static boolean sDownloadEnabled = true;
	
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	
	private Playlist mPlaylist;
	/**
	 * Index of the shown item in mPlaylist, or -1 before any track is shown. showTrack changes it
	 * only when the playlist has an item at the requested index.
	 */
	private int mTrackIndex = -1;
	
	/**
	 * Resolved once in onCreate and used to build the category name of the "Show Track" analytics
	 * event.
	 */
	int mAnalyticsId = -1;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private View mButtonsView;
	private TextView mStatusTextView;
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private ProgressBar mDownloadProgress;
	private MenuItem mGotoCurrentTrackItem;
	private MenuItem mDownloadItem;
	private MenuItem mCancelDownloadItem;
	private MenuItem mDeleteItem;

	private View.OnClickListener mPlayClickListener = new PlayClickListener();
	private View.OnClickListener mPauseClickListener = new PauseClickListener();
	
	private AudioService mAudioService;
	/**
	 * Chosen again from the preferences on every onStart. The play button and MENU_PLAY pass it to
	 * startPlayback, while MENU_STREAM always passes STREAM.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * mServiceBound becomes true only once onServiceConnected gets a live service.
	 * mAudioBindPending stops onStart from sending a second bind while the first is in flight, and
	 * only onStop clears it.
	 */
	private boolean mServiceBound;
	private boolean mAudioBindPending;
    private AudioServiceReceiver mAudioServiceReceiver;

	private FileDownloaderReceiver mFileDownloaderReceiver;

	private AudioCacheService mAudioCacheService;
	/**
	 * Same pair for the cache service. mCacheStartRequested is set before start and bind and
	 * cleared in onStop, so each visible period sends one request.
	 */
	private boolean mCacheBound;
	private boolean mCacheStartRequested;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	
	/**
	 * When true, the share item is forced into the toolbar with its icon. When false, it is
	 * removed from the menu.
	 */
	private boolean mShareVisible = true;
	
	/**
	 * Posts the delayed status refresh that follows a "deleted" message in the cache receiver.
	 */
	private final Handler mHandler = new Handler();
	
	private int mToolbarColor;
	/**
	 * Color applied by applyToolbarTint to the play and pause icons and the header texts. It is
	 * replaced by the theme color or by the swatch color.
	 */
	private int mToolbarTint = 0xDFFFFFFF;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/**
	 * Decides which playlist the screen and the service share once the audio service connects,
	 * then refreshes the seek bar, the menu and the blink state.
	 */
	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service that can come back empty. In that case
			// the method returns with mServiceBound still false and nothing else changes.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (mAudioService == null) {
				return;
			}
			mServiceBound = true;
			
			updateSeekBar();

			// The screen already has a playlist. Use the service's instance when both are the same
			// list, so the current index and the playback state are shared. Otherwise push ours
			// only if the service is not preparing, playing or paused, so audio from another list
			// keeps running.
			if (mPlaylist != null) {
				// See if we can use AudioService's playlist instead
				Playlist playlist = mAudioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (mPlaylist.isSamePlaylist(playlist)) {
						mPlaylist = playlist;
					} else {
                        AudioService.PlaybackState state = playlist.playbackState;
                        if (state != AudioService.PlaybackState.Preparing &&
                                state != AudioService.PlaybackState.Playing &&
                                state != AudioService.PlaybackState.Paused) {
                            mAudioService.setPlaylist(mPlaylist);
                            mAudioService.playerType = PLAYER_TYPE_CACHE;
                        }
					}
				} else {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = PLAYER_TYPE_CACHE;
				}
				
				// The "go to current track" item depends on the service's playlist, so the menu is
				// rebuilt now.
				supportInvalidateOptionsMenu();

				// Once reconnected to a paused episode that is also the shown one, the elapsed
				// time starts blinking, just as it does when a Paused broadcast arrives.
				if (mAudioService != null && mPlaylist.getCurrentIndex() == mTrackIndex && mAudioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = mPlaylist.getCurrentItem();
					if (item != null && item.isSameAs(mAudioService.getCurrentItem())) {
						// The shown track is paused: blink the elapsed time
						startTimeBlink();
					}
				}
			} else {
				// No playlist yet, for example when the activity comes back with no extras. Adopt
				// the service's playlist if it is a podcast (cache type) list tagged with this
				// activity's class name, then show its current track.
				Playlist playlist = mAudioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && mAudioService.getPlayerType() == PLAYER_TYPE_CACHE) {
					String className = Podcast36241_Episode.this.getClass().getName();
					if (className.equals(playlist.className) || className.contains(playlist.classNameFragment)) {
						mPlaylist = playlist;
						showTrack(mPlaylist.getCurrentIndex());
					}
				}
			}
		}
		
		// Called when the service process goes away. Clearing the reference makes every
		// mAudioService check fall back to the no-service paths.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			mAudioService = null;
		}
	};
	
	/**
	 * Loads the cache files and then fills in the status, the saved position and the menu for the
	 * shown track once the cache service is bound.
	 */
	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			mCacheBound = true;
			
			if (mAudioCacheService != null) {
				// The same select-then-merge order runs in onStart when the service is already
				// bound, so both files' entries are present before statuses are read.
				mAudioCacheService.selectFile(AUDIO_CACHE_FILE);
				mAudioCacheService.loadAndMerge(AUDIO_CACHE_FILE_2);
				
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(mTrackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// If the service is on this very track, updateSeekBar draws its live
						// position. The stored position would be stale, so it is not restored.
						boolean sameTrackPlaying = mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.trackIndex == mTrackIndex;
						if (!sameTrackPlaying) {
							restoreProgress(item.uri);
						}
					}
					
					// Download, cancel and delete depend on the cache state, which is only known
					// from this point on.
					updateMenuVisibility();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCacheBound = false;
			mAudioCacheService = null;
		}
	};
	
	/**
	 * Turns audio service broadcasts into screen updates. It handles state, position, track and
	 * error. NOW_PLAYING_TEXT_CHANGED is in the filter but matches no branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
				// React only when the broadcast comes from the podcast (cache) player, the
				// playlist's current index is the shown track and the broadcast item is that same
				// item. Any other case falls to the else branch, which makes the screen look
				// stopped.
				if (playerType == PLAYER_TYPE_CACHE && 
						mPlaylist != null && 
						item != null && 
						mPlaylist.getCurrentIndex() == mTrackIndex && 
						item.isSameAs(mPlaylist.getCurrentItem())) {
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						// Shows the stored cache status, such as DOWNLOADED, and uses PLAYING only
						// when the cache reports NONE.
						updateStatusView(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						updateStatusView(CacheItem.CacheState.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						updateStatusView(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						// While preparing, "buffering" is shown only for a downloadable item that
						// is not cached yet. Local, asset and cached items keep their current
						// status text.
						stopTimeBlink();
						
						if (mPlaylist != null) {
							AudioItem playingItem = mPlaylist.getItem(mTrackIndex);
							if (playingItem != null && playingItem.isDownloadable()) {
								boolean cached = false;
								if (mAudioCacheService != null) {
									cached = mAudioCacheService.isCached(playingItem.uri);
								}
								if (!cached) {
									// streaming an uncached file
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// When playback starts, the shown track may or may not be the playlist's
					// current one, so the goto item is re-checked.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// The state belongs to another player, another item or a different track, so
					// this episode is shown as idle: seek bar at zero, play button visible, no
					// blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position ticks are for the shown file only. Besides moving the seek bar, the
				// position (milliseconds) is stored in the cache service so a later visit can
				// restore it.
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
					// elapsed time
					if (getSeekBar() != null) {
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(fromUri, position);
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while the service holds this
				// screen's playlist.
				int trackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
				if (trackIndex != mTrackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				// The error label is shown only while a service is bound; otherwise the broadcast
				// is ignored.
				if (mAudioService != null) {
					updateStatusView(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the shown file. The DOWNLOADED action
	 * is registered in the filter, but this handler has no branch for it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
						// With a known total, both the text and the bar are updated. ProgressBar
						// takes int values, so the long byte counts go through toKilobytes first.
						// The bar hides itself once progressKb reaches totalKb.
						if (total > 0) {
							setStatusText(TimeFormatter.formatByteProgress(context, progress, total, 
									context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressKb = TimeFormatter.toKilobytes(progress);
							int totalKb = TimeFormatter.toKilobytes(total);
							if (mDownloadProgress == null) {
								mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (mDownloadProgress != null) {
								mDownloadProgress.setMax(totalKb);
								mDownloadProgress.setProgress(progressKb);
								mDownloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
							}
						} else {
							// The server gave no length, so only the bytes received so far are
							// shown. The progress bar is left as it was.
							setStatusText(TimeFormatter.formatByteProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						// Called on every progress tick, but updateMenuVisibility rebuilds the
						// menu only when an item's visibility actually changes.
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatusView(CacheItem.CacheState.CANCELLED);
						
						hideDownloadProgress();
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							// A non-empty message from the downloader takes priority over the
							// generic error label.
							setStatusText(context.getString(R.string.error_message, msg));
						} else {
							updateStatusView(CacheItem.CacheState.ERROR);
						}
						
						hideDownloadProgress();
						updateMenuVisibility();
					}
				}
			}
		}
	}
	
	/**
	 * Each tick shows or hides the elapsed time and flips mTimeVisible, so a paused position
	 * blinks. startTimeBlink and stopTimeBlink drive it.
	 */
	private BlinkTimer mTimeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeView != null) {
				mCurrentTimeView.setVisibility(mTimeVisible ? View.VISIBLE : View.INVISIBLE);
				mTimeVisible = !mTimeVisible;
			}
		}
	});
	private boolean mTimeVisible;
	
	/**
	 * Keeps the status text and the menu in line with the cache service's view of the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(AUDIO_CACHE_FILE) || filename.equals(AUDIO_CACHE_FILE_2)) {
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuVisibility();
						updateStatusView(CacheItem.CacheState.DOWNLOADED);
						
						// The finished download is recorded as DOWNLOADED. When the service is on
						// this track, its current position is saved too, so a later play of the
						// local file resumes there. -1 marks that there is no position to save.
						if (mAudioCacheService != null && mPlaylist != null) {
							int position = -1;
							if (isCurrentTrackPlaying()) {
								position = mAudioService.getPosition();
							}
							if (position != -1) {
								mAudioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A "deleted" message replaces the status, then after 4500 ms it gives way
						// to PLAYING or PAUSED from the service, or to the cache status when
						// neither applies.
						setStatusText(context.getString(R.string.status_deleted));
						if (mHandler != null) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mAudioService != null) {
										if (mAudioService.isPlaying()) {
											updateStatusView(CacheItem.CacheState.PLAYING);
										} else if (mAudioService.isPaused()) {
											updateStatusView(CacheItem.CacheState.PAUSED);
										} else if (mAudioCacheService != null) {
											updateStatusView(mAudioCacheService.getStatus(getCurrentFile()));
										}
									} else if (mAudioCacheService != null) {
										updateStatusView(mAudioCacheService.getStatus(getCurrentFile()));
									}
									
									updateMenuVisibility();
								}
							}, 4500L);
						}
						
						Toast.makeText(Podcast36241_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();						
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatusView(CacheItem.CacheState.CANCELLED);
						
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String msg = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusText(context.getString(R.string.error_message, msg));
						} else {
							updateStatusView(CacheItem.CacheState.ERROR);
						}
						
						updateMenuVisibility();
					}
				}
			} else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
						if (status != null) {
							// The status extra carries an enum constant name, which valueOf turns
							// back into a CacheState.
							CacheState state = CacheItem.CacheState.valueOf(status);	
							updateStatusView(state);
							
							updateMenuVisibility();
						}
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens treated as parents of this one, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36241_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
    protected boolean isParentReachable() {
        // Reachability of the parent is cached in the static checker and queried under the
        // "material" key.
        return sParentChecker.isReachable(this, "material");
	}
	
	/**
	 * Builds the controls, hooks up the buttons and context menus, and reads any saved track
	 * index. The track itself is drawn later by showTrack from onStart once a playlist is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36241_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// If inflation produced no view, the stub is hidden so its placeholder takes no
				// space.
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mPlayClickListener);
			
			// A long press on play, pause or the buttons row opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(mPlayButton);
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mPauseClickListener);
			
			registerForContextMenu(mPauseButton);
		}
		
		// Register the whole layout for context menu
		if (mButtonsView == null) {
			mButtonsView = findViewById(R.id.buttons);
		}
		if (mButtonsView != null) {
			registerForContextMenu(mButtonsView);
		}
		
		if (mAnalyticsId == -1) {
			mAnalyticsId = AppUtils.getActivityIndex(this, "com.garvalix.alquranfull.quranmp3.Podcast36241");			
		}
		
		if (savedInstanceState != null) {
			// The restored index stays in mTrackIndex. onStart calls showTrack with it whenever
			// the playlist is available.
			mTrackIndex = savedInstanceState.getInt(BUNDLE_TRACK_INDEX);
			if (mPlaylist != null && mTrackIndex != -1) {
				showTrack(mTrackIndex);
			}
		}
		
		if (mPlaylist != null && mTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
       			mPlaylist = Podcast36241_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyToolbarTint to take the color from the toolbar theme. A swatch may replace
		// it later through onToolbarSwatchReady.
		applyToolbarTint(-1);
	}

	/**
	 * Handles a reused activity. setIntent makes later getIntent calls, including the one in
	 * onStart, see the new TRACK_INDEX. The latest playlist from the manager replaces ours only
	 * when there is one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast36241_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				mPlaylist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	
	}

	@Override
	public void onBackPressed() {
		// The activity is finished first, then the normal back handling runs.
		finish();
		
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Recomputes item visibility at each menu rebuild. Goto shows when the service holds this
	 * playlist, its current index is set and differs from the shown track. Download needs a
	 * downloadable, uncached item whose status permits a download. Cancel needs it queued or
	 * downloading. Delete needs it cached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mGotoCurrentTrackItem != null) {
			if (mPlaylist != null && mAudioService != null) {
				boolean sameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				int currentIndex = mPlaylist.getCurrentIndex();
				mGotoCurrentTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != mTrackIndex);
			} else {
				mGotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (sDownloadEnabled && mAudioCacheService != null && mPlaylist != null) {
			String file = getCurrentFile();
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			boolean downloadable = audioItem != null && audioItem.isDownloadable() && !mAudioCacheService.isCached(file);
			if (mDownloadItem != null) {
				mDownloadItem.setVisible(downloadable && canDownload(file));
			}
			if (mCancelDownloadItem != null) {
				mCancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
			}
			if (mDeleteItem != null) {
				mDeleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && mAudioCacheService.isCached(file));
			}
		} else {
			if (mDownloadItem != null) {
				mDownloadItem.setVisible(false);
			}
			if (mCancelDownloadItem != null) {
				mCancelDownloadItem.setVisible(false);
			}
			if (mDeleteItem != null) {
				mDeleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Keeps references to the items that the update methods toggle. Until this runs they are null,
     * and those methods skip them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the options menu options items
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		mGotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		mDownloadItem = menu.findItem(R.id.download);
		mCancelDownloadItem = menu.findItem(R.id.cancel_download);
		mDeleteItem = menu.findItem(R.id.delete);
		
		if (mShareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
    
    final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button uses the play mode from the preferences, read in onStart.
			startPlayback(mPlayerType);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36241");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Looks the view up lazily, because onStop clears mStatusTextView and it must be found again
	 * after a restart.
	 */
	private void setStatusText(String status) {
		if (mStatusTextView == null) {
			mStatusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (mStatusTextView != null) {
			mStatusTextView.setText(status);
		}
	}
	
	private void updateCacheStatus(String fromUri) {
		if (mAudioCacheService != null) {
			CacheItem.CacheState status = mAudioCacheService.getStatus(fromUri);
			updateStatusView(status);
		}
	}
	
	/**
	 * STOPPED and READY show an empty status line; every other state shows its own label.
	 */
	private void updateStatusView(CacheState state) {
		if (mStatusTextView == null) {
			mStatusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (mStatusTextView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				mStatusTextView.setText("");
			} else {
				mStatusTextView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Prefers the cache service's status for the file and falls back to the given state only when
	 * that status is NONE or no cache service is bound. Example: a cache status of DOWNLOADED with
	 * fallback PLAYING returns DOWNLOADED, while NONE with fallback PLAYING returns PLAYING.
	 */
	private CacheState resolveCacheState(String fromUri, CacheState state) {
		CacheState resolvedState;
		if (mAudioCacheService != null) {
			 resolvedState = mAudioCacheService.getStatus(fromUri);
		} else {
			resolvedState = CacheItem.CacheState.NONE;
		}
		if (resolvedState == CacheItem.CacheState.NONE) {
			resolvedState = state;
		}
		return resolvedState;
	}
	
	private void hideDownloadProgress() {
		if (mDownloadProgress == null) {
			mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (mDownloadProgress != null) {
			mDownloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and this track. It marks the file PAUSED in
	 * the cache before sending PAUSE, so the status is already stored when the state broadcast
	 * arrives.
	 */
	private void pausePlayback() {
		if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.trackIndex == mTrackIndex) {
			if (mAudioCacheService != null) {
				mAudioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Chooses how to play the shown item. Local or asset items play directly. Remote,
	 * downloadable, non-live items play the cached copy if there is one, otherwise stream when
	 * STREAM is asked for, otherwise start a download if the status permits. Remote items that are
	 * live streams or not downloadable go through no branch below.
	 */
	private void startPlayback(PlayerType playerType) {
		if (mPlaylist != null && mPlaylist.isValidIndex(mTrackIndex)) {
			// The playlist must be in the service before the PLAY intent, because TRACK_INDEX in
			// that intent is an index into this list.
			if (mAudioService != null) {
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = PLAYER_TYPE_CACHE;
				mAudioService.setCacheEnabled(true);
			}
			
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			if (audioItem != null) {
				if (!audioItem.isLocal() && !audioItem.isAsset()) {
					if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
						if (mAudioCacheService != null) {
							if (mAudioCacheService.isCached(audioItem.uri)) {
								// Download complete, play the local file
								// Launch the audio service
								Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", mTrackIndex);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_CACHE);
								// The play starts from the seek bar position, which may be a
								// restored value, and the same position is written back to the
								// cache.
								int position = getSeekPosition();
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
								mAudioCacheService.setProgress(audioItem.uri, position);
								
								// STREAMING is shown if the service is already streaming this same
								// file; otherwise the cached copy is reported as PLAYING.
								updateStatusView((mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								
								startAudioService(intent);
							} else if (playerType == PlayerType.STREAM) {
								// Play Stream: start playing from the remote server
								// Launch the audio service
								Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", mTrackIndex);
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_CACHE);
								int position = getSeekPosition();
								intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
								mAudioCacheService.setProgress(audioItem.uri, position);
								
								// If the service already plays this file from local storage the
								// status is PLAYING; otherwise it is STREAMING.
								updateStatusView((mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isLocalPlayback()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								
								startAudioService(intent);
							} else if (canDownload(audioItem.uri)) {
								// User requested a download
								String fileUri = audioItem.uri;
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isStorageAvailable()) {
										// The current seek position is stored before the download
										// starts. A failed start (false) or missing external
										// storage ends with a toast and no playback.
										mAudioCacheService.setProgress(audioItem.uri, getSeekPosition());
										if (!mAudioCacheService.downloadFile(fileUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Play directly, without the cache
					// Launch the audio service
					Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", mTrackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_CACHE);
					int position = getSeekPosition();
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
					if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(audioItem.uri, position);
					}
					
					updateStatusView(CacheItem.CacheState.PLAYING);
					
					startAudioService(intent);
				}
			}
		}
	}
	
	/**
	 * startService keeps the service running beyond the binding, and the intent carries the PLAY
	 * action. If not yet bound, onServiceConnected refreshes the seek bar later; if bound, it is
	 * refreshed now.
	 */
	private void startAudioService(Intent intent) {
		// Launch the audio service
		startService(intent);
				
		if (!mServiceBound) {
			mAudioBindPending = true;
			bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Seek bar progress is in milliseconds, because showTrack and updateSeekBar set its max from
	 * millisecond durations. Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return mSeekBar.getProgress();
		}
		return 0;
	}
	
	private void setCurrentTime(String time) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(time);
		}
	}
	
	/**
	 * Draws the service's current playback state when a track is shown, applying the same rules
	 * per state as the STATE_CHANGED handler, but reading the service directly instead of a
	 * broadcast.
	 */
	private void refreshPlaybackState() {
		if (mAudioService != null) {
			updatePlayPauseButtons(mAudioService.isPlaying());
			PlaybackState state = mAudioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopTimeBlink();
				updateStatusView(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTimeBlink();
				updateStatusView(CacheItem.CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				updateStatusView(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopTimeBlink();
				if (mPlaylist != null) {
					AudioItem playingItem = mPlaylist.getItem(mTrackIndex);
					if (playingItem != null && playingItem.isDownloadable()) {
						boolean cached = false;
						if (mAudioCacheService != null) {
							cached = mAudioCacheService.isCached(playingItem.uri);
						}
						if (!cached) {
							// streaming an uncached file
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Puts the bar and the elapsed time at the start. The total time is left as it is.
	 */
	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Only a positive stored position is applied. Zero leaves the bar where it was, which is at
	 * the start after resetSeekBar.
	 */
	private void restoreProgress(String file) {
		if (mAudioCacheService != null) {
			int progress = mAudioCacheService.getProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					mSeekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Same rules as onPrepareOptionsMenu, except that cancel here follows DOWNLOADING only. Items
	 * change, and the menu is invalidated, only when a visibility really differs, so frequent
	 * progress broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuVisibility() {
		boolean menuChanged = false;
		if (mAudioCacheService != null && mPlaylist != null) {
			String file = getCurrentFile();
			AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
			boolean downloadable = audioItem != null && audioItem.isDownloadable() && !mAudioCacheService.isCached(file);
			if (mDownloadItem != null) {
				boolean visible = mDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(file);
				if (visible != shouldBeVisible) {
					mDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (mCancelDownloadItem != null) {
				boolean visible = mCancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(file);
				if (visible != shouldBeVisible) {
					mCancelDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (mDeleteItem != null) {
				boolean visible = mDeleteItem.isVisible();
				boolean shouldBeVisible = audioItem != null && audioItem.isDownloadable() && mAudioCacheService.isCached(file);
				if (visible != shouldBeVisible) {
					mDeleteItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
		} else {
			if (mDownloadItem != null && mDownloadItem.isVisible()) {
				mDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (mCancelDownloadItem != null && mCancelDownloadItem.isVisible()) {
				mCancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (mDeleteItem != null && mDeleteItem.isVisible()) {
				mDeleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			// Invalidation makes the framework call onPrepareOptionsMenu, which recomputes these
			// flags.
			supportInvalidateOptionsMenu();
		}
	}
	
	private void updateGotoTrackVisibility() {
		if (mGotoCurrentTrackItem != null) {
			boolean visible = mGotoCurrentTrackItem.isVisible();
			// Visible when the service holds this playlist and the shown track is not the
			// playlist's current index.
			boolean shouldBeVisible = mAudioService != null && mTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				mGotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True only for the DOWNLOADING status; false when no cache service is bound.
	 */
	private boolean isDownloading(String fromUri) {
		boolean downloading = false;
		if (mAudioCacheService != null) {
			CacheItem.CacheState status = mAudioCacheService.getStatus(fromUri);
			downloading = status == CacheItem.CacheState.DOWNLOADING;
		}
		return downloading;
	}
	
	private boolean isQueuedOrDownloading(String fromUri) {
		if (mAudioCacheService == null) return false;
		CacheItem.CacheState status = mAudioCacheService.getStatus(fromUri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * A download is allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
	 * for example NONE, CANCELLED or ERROR. With no cache service it is not allowed.
	 */
	private boolean canDownload(String fromUri) {
		boolean can = false;
		if (mAudioCacheService != null) {
			CacheItem.CacheState status = mAudioCacheService.getStatus(fromUri);
			can = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
		}
		return can;
	}
	
	/**
	 * Compares against the playlist's current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return mPlaylist != null && mPlaylist.getCurrentIndex() == mTrackIndex;
	}
	
	/**
	 * True when the service holds this playlist at the shown index, whether it is playing, paused
	 * or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.trackIndex == mTrackIndex;
	}

	/**
	 * True when the service is bound and holds a playlist that isSamePlaylist matches with ours.
	 */
	private boolean isPlaylistActive() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}
	
	/**
	 * NONE stands in when no cache service is bound.
	 */
	private CacheItem.CacheState getCacheStatus(String fromUri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (mAudioCacheService != null) {
			status = mAudioCacheService.getStatus(fromUri);
		}
		return status;
	}
	
	/**
	 * Rejects null and empty uris before comparing, so an empty getCurrentFile cannot match.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	/**
	 * Returns an empty string when there is no playlist or no item at mTrackIndex. Every broadcast
	 * handler drops an empty uri before comparing with this value.
	 */
	private String getCurrentFile() {
		String file = "";
		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(mTrackIndex);
			file = item != null ? item.uri : "";
		}
		return file;
	}
	
	/**
	 * Draws one episode. The title, index, date and description come first, then the cache status,
	 * duration, saved position, menus and playback state, and finally an analytics event. An index
	 * with no item leaves everything, including mTrackIndex, unchanged.
	 */
	private void showTrack(int trackIndex) {
		String dateText = "";
		
		if (mPlaylist != null) {
			AudioItem audioItem = mPlaylist.getItem(trackIndex);
			if (audioItem != null) {
				mTrackIndex = trackIndex;
				
				String title = audioItem.title;
				String description = audioItem.description;
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date trackDate = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					if (trackDate != null) {
						// Relative dates to minute precision, such as a short "x minutes ago"
						// text. A date string DateParser cannot parse is shown as is.
						dateText = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = audioItem.date;
					}
				} else {
					dateText = "";
				}
				
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (mTrackIndex != -1 && mPlaylist != null) {
					// One-based position: index 0 in a 12-item list gives the arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, mTrackIndex + 1, mPlaylist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					tv.setText(description);
				}
				
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				final String artist = "";
				if (artist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(audioItem.uri);
				// Hides a progress bar left from an earlier episode unless this file is
				// downloading right now.
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The item's duration is in seconds and the seek bar in milliseconds, so 90 s
				// gives a max of 90000. updateSeekBar later replaces this with the service's own
				// duration when the service is on this track.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						mSeekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Restores the stored position after the max is set, so a position near the end is
				// not cut down to the old max.
				restoreProgress(audioItem.uri);
				
				updateGotoTrackVisibility();
				updateMenuVisibility();
				refreshPlaybackState();
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, mAnalyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Several branches may try to add the same id, such as pause or stop, so an item is added only
	 * when the menu does not already have it.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	/**
	 * Fills the long-press menu from the current state. Uncached downloadable items get download,
	 * cancel, stream, pause and stop; all other items get play, pause and stop. Rewind and delete
	 * are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (mAudioCacheService != null && mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(mTrackIndex);
			if (item != null && item.isDownloadable() && !mAudioCacheService.isCached(getCurrentFile())) {
    			if (sDownloadEnabled && canDownload(getCurrentFile())) {
    				addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
    				addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
    			}
    			if (isQueuedOrDownloading(getCurrentFile())) {
    				addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    			}
    			
    			String file = getCurrentFile();
				boolean inMemoryBeforePlay = false;
				
				if (mAudioCacheService != null) {
					CacheState cacheState = mAudioCacheService.getStatus(file);
					// In these five statuses the file is already streaming, loading, stored or
					// active, so the "stream" entry is left out.
					if (cacheState == CacheState.STREAMING || 
							cacheState == CacheState.DOWNLOADING || 
							cacheState == CacheState.DOWNLOADED || 
							cacheState == CacheState.PLAYING || 
							cacheState == CacheState.PAUSED) {
						inMemoryBeforePlay = true;
					}
				}
				
				// Otherwise the listener can choose to stream instead of downloading.
				if (!inMemoryBeforePlay) {
					addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && mAudioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() &&
						(mAudioService.isPlaying() || 
						mAudioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isCurrentTrackPlaying is false, so the condition short-circuits
				// to true before touching the service, and play is offered.
				if (mAudioService == null) {
					if (!isCurrentTrackPlaying() || !mAudioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !mAudioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && mAudioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() &&
							(mAudioService.isPlaying() || 
							mAudioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the seek bar is past zero. mSeekBar is read directly and
			// may still be null after a restart.
			if (mSeekBar != null && mSeekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears for a cached copy, whether or not the item counts as downloadable.
			if (mAudioCacheService.isCached(getCurrentFile())) {
				addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
	   		// Jumps to the playlist's current index, or shows a toast when the playlist has no
	   		// current item or there is no playlist.
	   		int trackIndex = -1;
			if (mPlaylist != null) {
				trackIndex = mPlaylist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			
		case R.id.download:
			// Download the current track
	 		if (mAudioCacheService != null) { 			
	   			// When bound, the service is called directly. Otherwise a DOWNLOAD intent with
	   			// AUTOPLAY false starts it, and the download then runs in the started service.
	   			mAudioCacheService.downloadFile(getCurrentFile(), false);
	   		} else {
 				Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	 			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
    			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
	   			startService(intent);
	 		}
	   		return true;
	   		
		case R.id.cancel_download:
			if (mAudioCacheService != null) {
				// Cancel works only through a bound service; with none, nothing happens.
				mAudioCacheService.cancelDownload(getCurrentFile());
			}
	   		return true;
	   		
		case R.id.delete:
			// Delete file cache
			if (mAudioCacheService != null) {
				mAudioCacheService.deleteFile(getCurrentFile());
			} else {
	 			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	 			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
	   			startService(intent);
			}
	   		return true;
	   		
		case R.id.share:
			// Share file
			String sharedText = "";
			String listeningTo = getTitle().toString();
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						String text = title + " (";
						if (hasArtist) {
							text += artist;
							if (hasAlbum) {
								text += ", " + album;
							}
							if (hasDate) {
								Date trackDate = DateParser.parse(date);
								if (trackDate != null) {
									text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							text += album;
							if (hasDate) {
								Date trackDate = DateParser.parse(date);
								if (trackDate != null) {
									text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date audioItemDate = DateParser.parse(date);
							if (audioItemDate != null) {
								text += DateUtils.formatDateTime(this, audioItemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title = text + ")";
					}
					sharedText = title + " " + audioItem.uri;
				}
				// With a playlist but no item at mTrackIndex, sharedText is still empty and that
				// empty text is shared.
				listeningTo = sharedText;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
			startActivity(shareIntent);
			return true;
			
		// Rewinds the service and clears the stored position of the playlist's current item. The
		// shown seek bar is reset only when the shown track is the one in the service.
		case R.id.rewind:
			if (isPlaylistActive()) {
				mAudioService.seekTo(0);
				if (mAudioCacheService != null && mPlaylist != null) {
					AudioItem currentItem = mPlaylist.getCurrentItem();
					if (currentItem != null) {
						mAudioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					mSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			
		case R.id.stop:
			// STOP is sent through startService only when the service holds this playlist.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
			
		case R.id.preferences:
	   		Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
	   		startActivity(preferencesActivity);
	   		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:
			// Download, then play once the download is complete
			if (mPlaylist != null) {
				AudioItem playingItem = mPlaylist.getItem(mTrackIndex);
				if (playingItem != null) {
					// A fresh request code keeps this PendingIntent separate from earlier ones,
					// which Android would otherwise reuse when request code and intent match.
					int requestCode = RequestCodes.next();
		   			PendingIntent playPendingIntent = Podcast36241.getPlayPendingIntent(this, mPlaylist, mTrackIndex, playingItem.title, requestCode);
			   		if (mAudioCacheService != null) { 			
			   			// The pending intent opens playback of this track once the download
			   			// finishes. When not bound, the same request goes in a DOWNLOAD intent
			   			// with AUTOPLAY true.
			   			mAudioCacheService.downloadFile(getCurrentFile(), false, true, playPendingIntent);
			   		} else {
		     			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			   			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile()); 
    					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
    					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
			   			startService(intent);
			   		}
			   		getActivityTitleForAnalytics();
			   		Analytics.logEvent("Podcast Episode", "Play", "Podcast36241");
		   		}
	   		}
	   		return true;
	   		
		case MENU_DOWNLOAD:
			// Download the current item into cache
			if (mAudioCacheService != null) { 			
   				mAudioCacheService.downloadFile(getCurrentFile(), false);
   			} else {
		   		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		   		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
		   		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
		   		startService(intent);
			}
	   		return true;
	   		
		case MENU_CANCEL_DOWNLOAD:
			if (mAudioCacheService != null) {
				mAudioCacheService.cancelDownload(getCurrentFile());
			}
	   		return true;
	   		
		case MENU_DELETE:
			// Delete the downloaded file and file cache entry
			if (mAudioCacheService != null) {
				mAudioCacheService.deleteFile(getCurrentFile());
			} else {
	   			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	   			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
	   			startService(intent);
			}
    		return true;
    		
		case MENU_STREAM:
			// Forces streaming whatever the preferred play mode is.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36241");
			return true;
			
		case MENU_PLAY:
			startPlayback(mPlayerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast36241");
    		return true;
    		
		case MENU_PAUSE:
			// The extra check lets the pause entry act only when the service is on the shown
			// track.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
    		return true;
    		
		case MENU_STOP:
    		if (isPlaylistActive()) {
    			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
    			startService(intent);
    		}
    		return true;
    		
		case MENU_REWIND:
    		if (isPlaylistActive()) {
    			// Same steps as the toolbar rewind entry.
    			mAudioService.seekTo(0);
    			if (mAudioCacheService != null && mPlaylist != null) {
    				AudioItem currentItem = mPlaylist.getCurrentItem();
    				if (currentItem != null) {
    					mAudioCacheService.setProgress(currentItem.uri, 0);
    				}
    			}
    			if (getSeekBar() != null && isCurrentTrackPlaying()) {
    				mSeekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    		}
    		return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Loads the playlist and shows the track, then binds the audio service and starts and binds
	 * the cache service, registers the three broadcast receivers and draws the seek bar. Each step
	 * is guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (mPlaylist == null) {
   			mPlaylist = Podcast36241_PlaylistManager.getCurrentPlaylist();
		}
		if (mPlaylist != null) {
			if (mTrackIndex != -1) {
				int trackIndex = mTrackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) { 
						showTrack(trackIndex);
					}
				}
			}
		}
		
        // Read on every start, so a change made in the preferences screen applies when the
        // listener comes back.
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // If necessary, bind to the audio service (creating it) so we can talk to it
 		if (!mServiceBound && !mAudioBindPending) {
 			// The audio service is only bound here, not started. startService is sent later by
 			// playback commands through startAudioService.
 			mAudioBindPending = true;
			Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE_CACHE);
   			bindService(audioServiceIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);		
		}
 		
 		// Likewise, start the file cache service if necessary and bind to it so we can talk to it
 		if (!mCacheBound && !mCacheStartRequested) {
 			mCacheStartRequested = true;
 			Intent cacheServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
   			// Started as well as bound, so the cache service and its downloads outlive this
   			// binding. BIND_IMPORTANT asks for the cache service to be treated as being in the
   			// foreground with this screen.
   			startService(cacheServiceIntent);
    		bindService(cacheServiceIntent, mAudioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);   			
   		} else if (mCacheBound && mAudioCacheService != null) {
   			// Already bound (for example, after start requests were reset): reload both cache
   			// files so entries changed while away are seen.
   			mAudioCacheService.selectFile(AUDIO_CACHE_FILE);
   			mAudioCacheService.loadAndMerge(AUDIO_CACHE_FILE_2);
   		}
		
	    // Subscribe to the audio service's broadcasts
	    if (mAudioServiceReceiver == null) {
	    	// Receivers are created only when null. onStop unregisters them and sets them to null,
	    	// so each start registers fresh ones.
	    	IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
            	mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, audioServiceFilter);
            }
		}
		
	    // Subscribe to the file downloader's broadcasts
	    if (mFileDownloaderReceiver == null) {
	    	IntentFilter fileDownloaderFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
	    	fileDownloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
	    	fileDownloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
	    	fileDownloaderFilter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null) {
            	mLocalBroadcastManager.registerReceiver(mFileDownloaderReceiver, fileDownloaderFilter);
            }
		}
		
	    // Subscribe to the audio cache service's broadcasts
	    if (mAudioCacheServiceReceiver == null) {
	    	IntentFilter audioCacheServiceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
	    	audioCacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
	    	audioCacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	audioCacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
	    	audioCacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
	    	audioCacheServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
            	mLocalBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, audioCacheServiceFilter);
            }
		}
		
		// Draws from the service if it is already bound, or from the stored progress otherwise. A
		// later onServiceConnected redraws it.
		updateSeekBar();
	}
	
	/**
	 * Always re-reads the seek bar view. Uses the live service position when the prepared service
	 * holds this playlist at this track, the cached progress when a cache service is bound, and
	 * zero otherwise. It then installs the drag listener and sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null && mAudioService != null) {
			boolean playlistIsLoadedInService = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
			boolean audioServicePlayingIntendedTrack = playlistIsLoadedInService && mAudioService.trackIndex == mTrackIndex;
			if (mAudioService.isPrepared() && playlistIsLoadedInService && audioServicePlayingIntendedTrack) {
				// The service duration is in milliseconds, matching the positions in broadcasts
				// and in the cache.
				mSeekBar.setMax(mAudioService.getDuration());
				int position = mAudioService.getPosition();
				if (position > 0) {
					mSeekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					mSeekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = mAudioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				
				if (mAudioService.isPlaying()) {
					// Starts the once-per-second updater only while audio is playing.
					// mSeekBarUpdater keeps itself going from there.
					mSeekBar.postDelayed(mSeekBarUpdater, 1000);
				}
			} else if (mAudioCacheService != null) {
				AudioItem audioItem = null;
				if (mPlaylist != null) {
					audioItem = mPlaylist.getItem(mTrackIndex);						
				}
				if (audioItem != null) {
					int progress = mAudioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						mSeekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						mSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					mSeekBar.setProgress(0);
				}
			} else {
				mSeekBar.setProgress(0);
			}
			
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && mAudioService != null) {
 						boolean playlistIsLoadedInService = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
 						boolean audioServicePlayingIntendedTrack = playlistIsLoadedInService && mAudioService.trackIndex == mTrackIndex;
 						if (playlistIsLoadedInService && audioServicePlayingIntendedTrack) {
	 						mAudioService.seekTo(progress);
	 					}
 						
						setCurrentTime(TimeFormatter.formatMillis(progress));
						
						if (mAudioCacheService != null) {
							mAudioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
			
			// Shows pause only when the service is playing this very track.
			updatePlayPauseButtons(mAudioService.isPlaying() && audioServicePlayingIntendedTrack);
		}
	}
	
	/**
	 * The blink runs through the timer's own Runnable, which flips mTimeVisible on every tick.
	 */
	private void startTimeBlink() {
		if (mTimeBlinker != null) {
			mTimeBlinker.start();
		}
	}
	
	private void stopTimeBlink() {
		// Visibility is forced back on, so a blink stopped in its hidden phase does not leave the
		// time invisible.
		if (mTimeBlinker != null && mCurrentTimeView != null) {
			mTimeBlinker.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The buttons container takes the same action as the visible button, so tapping anywhere in
	 * the row pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mButtonsView == null) {
			mButtonsView = findViewById(R.id.buttons);
		}
		if (mButtonsView != null) {
			mButtonsView.setOnClickListener(playing ? mPauseClickListener : mPlayClickListener);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Refreshes the elapsed time from the service once a second. It posts itself again only while
	 * playing, so a pause or stop ends the chain, and updateSeekBar starts it again.
	 */
	private Runnable mSeekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (mSeekBar != null && mAudioService != null && 
					(mAudioService.isPlaying() || mAudioService.isPaused())) {
				boolean playlistIsLoadedInService = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				boolean audioServicePlayingIntendedTrack = playlistIsLoadedInService && mAudioService.trackIndex == mTrackIndex;
				
				// elapsed time
				
				if (playlistIsLoadedInService && audioServicePlayingIntendedTrack) {
					int position = mAudioService.getPosition();
					if (position > 0) {
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						mSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (mAudioService.isPlaying()) {
					mSeekBar.postDelayed(mSeekBarUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Lazy lookup, needed because onStop sets mSeekBar to null.
	 */
	private SeekBar getSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return mSeekBar;
	}
	
	/**
	 * Asks for the cache to be saved, unbinds both services and clears their flags so the next
	 * onStart binds again. It also unregisters all three receivers and drops the cached status and
	 * seek bar views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Called before unbinding, while mAudioCacheService may still reference the bound service.
		AudioCacheService.requestSaveCache(this, mAudioCacheService);

		if (mServiceBound) {
			unbindService(mAudioServiceConnection);
			mServiceBound = false;
			mAudioBindPending = false;
			mAudioService = null;
		}
		
		if (mCacheBound) {
 			unbindService(mAudioCacheServiceConnection);
			mCacheBound = false;
			// Cleared so the next onStart starts and binds the cache service again.
			mCacheStartRequested = false;
			mAudioCacheService = null;
		}
		
    	// Unsubscribe from the audio service's broadcasts
    	if (mAudioServiceReceiver != null) {
    		mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
    		mAudioServiceReceiver = null;
    	}
		
    	// Unsubscribe from the file downloader's broadcasts
    	if (mFileDownloaderReceiver != null) {
    		mLocalBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
    		mFileDownloaderReceiver = null;
    	}
		
    	// Unsubscribe from the audio cache service's broadcasts
    	if (mAudioCacheServiceReceiver != null) {
    		mLocalBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
    		mAudioCacheServiceReceiver = null;
    	}
		
		mStatusTextView = null;
		mSeekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the track index is saved. The playlist is fetched again from the playlist manager
		// in onStart.
		outState.putInt(BUNDLE_TRACK_INDEX, mTrackIndex);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A background of -1 leaves the colors as they are. The body text color becomes the tint, with
	 * -1 again meaning the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int bodyText) {
		if (background != -1) {
			mToolbarColor = background;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(mToolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(mToolbarColor);
			}
		}
		
		applyToolbarTint(bodyText);
	}
	
	/**
	 * Sets mToolbarTint and applies it to the play and pause icons and to the time, status, track
	 * and date texts.
	 */
	private void applyToolbarTint(int tint) {
		// -1 means: take the tint from the toolbar theme
		if (tint == -1) {
			int tintId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A theme with no toolbar_theme attribute gives 0, and then the previous tint is kept.
			if (tintId != 0) {
				mToolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tintId));
			}
		} else {
			mToolbarTint = tint;
		}
		
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(mToolbarTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(mToolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(mToolbarTint);
		}
		
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(mToolbarTint);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(mToolbarTint);
		}
		
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(mToolbarTint);
		}
		
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(mToolbarTint);
		}
	}
	
}
