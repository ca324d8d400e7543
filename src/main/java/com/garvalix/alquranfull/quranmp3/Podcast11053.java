/*
 * Shows one podcast playlist in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays, or asks Podcast11053_PlaylistManager to load or expand it. The manager's
 * answers arrive as local broadcasts in PlaylistManagerReceiver, which installs the new playlist
 * through attachPlaylist and setupAdapter. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the service fields are
 * only filled between those two calls. Long-press menu entries carry the track index as item id
 * and the action as group id, and onContextItemSelected dispatches on that pair. Track info runs
 * through two managed dialogs: dialog 3 shows progress while a background task works, then
 * showTrackInfo replaces it with dialog 2.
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
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's item-click and context-menu callbacks, so a row tap opens the episode
 * screen and a long press builds the per-track menu that onContextItemSelected later handles.
 */
public class Podcast11053 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the "download" and "download and play" context entries; it is static, so it is shared
     * by every instance of this screen.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Used only by isParentReachable, which asks it whether the parent screen for the "material"
     * style can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigationHelper =
            new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it and attaches the spinner once the item is inflated. It is kept across recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on paths where
     * the playlist is expandable from resources, and it is saved across recreation.
     */
    private boolean needRefreshAction;

	// UI State
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    private String statusText;
    private int toolbarColor;
    int themeColor = -1;
    /**
     * Going by the code, this holds the requested sound kind (1 ringtone, 2 notification, 3
     * alarm), which is also used as the permission request code; -1 means no request is pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Going by the code, this holds the track index that the pending ringtone request applies to;
     * onRequestPermissionsResult passes it to setAsRingtone as the index. -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * One Toast is created lazily and reused, so repeated shuffle or repeat taps change the text
     * of the same toast instead of queueing new ones.
     */
    private Toast toast = null;
    private int seekPosition = -536870913;
    private int lastSeekPosition = -536870913;
	/**
	 * cacheBindRequested is set before bindService, so a second onStart while the connection is
	 * still pending does not bind again; onStop clears both flags.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean showShareContextItem = true;
    private boolean showShareMenuItem = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on the main
     * thread; the track-info results use it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed,
	 * and reset to -1, by whichever of onServiceConnected or setupAdapter first has both the
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	// Service connection state
	private AudioService audioService;
	/**
	 * Player binding. The service's playlist is reconciled with this screen's playlist in one of
	 * three ways. An empty or absent service playlist is replaced by ours. A service playlist that
	 * isSamePlaylist matches is adopted here, so both sides share one object. A different,
	 * non-empty playlist is left alone, so playback of another screen's list is not interrupted.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get service
			Podcast11053.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;

			// playlist is still null while the playlist manager is loading; in that case the same
			// reconciliation happens later in PlaylistManagerReceiver through attachPlaylist and
			// setupAdapter.
			if(playlist != null && audioService != null) {
                // Check for existing playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index and playback-state changes
                        // made by the service show up directly in this list, and the adapter is
                        // pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
					audioService.setCacheEnabled(true);
                }

                // Create and start task to update cache state
                updateCacheState();

                // An explicit track from the intent wins over the generic pending flag. Both are
                // cleared, so setupAdapter will not start playback a second time when it runs
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // onPrepareOptionsMenu depends on audioService, so the menu is rebuilt now that the
            // service is known, and "go to current track" can appear.
            supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	/**
	 * Cache binding. It loads the cache records, enables caching in the player when the player is
	 * on this playlist, hands the service to the adapter for row states, and then reconciles the
	 * records with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file first, then merges this screen's own cache file into
			// it. onStart repeats the same pair when the service is already bound, and the LOADED
			// broadcast for either name triggers another updateCacheState.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11053_cache.dat");

			// Caching is switched on in the player only when the player is holding this same
			// playlist, so the settings of another screen's playback are left untouched.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }

			// Create and start task to update cache state
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter drops its snapshot, so rows stop querying a service that is gone.
			cacheBound = false;
			trackInfoEpisode = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent with flags 0. Android treats PendingIntents
	 * whose intents differ only in extras as the same one, so the caller passes a fresh
	 * RequestCodes.next() value. That way each track's autoplay intent keeps its own extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
								  String trackTitle, int newIntendNumber) {
		return PendingIntent.getService(context, newIntendNumber,
				createPlayIntent(context, playlist, trackIndex, trackTitle),
				0);
	}

	/**
	 * Builds the PLAY command for AudioService. It carries the track index, player type 2, the
	 * playlist id when known, the playlist manager prefix and an optional title. It also carries a
	 * nested PendingIntent that runs the playlist manager's load of "Podcast11053_playlist.json",
	 * so the receiver of this intent has a way to obtain the saved playlist without this screen.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
				AudioService.class);

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11053_PlaylistManager.getPrefix());

		// The title extra is added only when it is non-null and non-empty, so the receiver can
		// tell "no title" apart from an empty one.
		if ((trackTitle != null) && !trackTitle.isEmpty()) {
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast11053_PlaylistManager.createLoadIntent(context, "Podcast11053_playlist.json");

		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the share text from a track's metadata, wrapped in R.string.listening_to. With title
	 * "Ep 1", artist "A" and album "B" the inner text is "Ep 1 (A, B) " followed by the uri. With
	 * only a date it is "Ep 1 (" plus the abbreviated formatted date plus ") " and the uri. An
	 * item without a title contributes just its uri, and a null item contributes an empty string.
	 */
	private String getShareMessage(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasDate = ((date != null) && (date.length() > 0));

				// The parenthesised part is added only when at least one of artist, album or date
				// is present. Its first element has no leading comma, and each later element is
				// prefixed with ", ".
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";

					Date pubDate;

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasDate) {
							pubDate = DateParser.parse(date);

							title += ", " + DateUtils.formatDateTime(this,
									pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;

						if (hasDate) {
							pubDate = DateParser.parse(date);

							title += ", " + DateUtils.formatDateTime(this,
									pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						pubDate = DateParser.parse(date);

						title += DateUtils.formatDateTime(this,
								pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					title += ")";
				}

				if (title.length() > 0) {
					message = title + " ";
				}

				message += audioItem.uri;
			} else {
				// Without a title, the message falls back to the bare uri, and stays empty when
				// the uri is empty too.
				String uri = audioItem.uri;

				if ((uri != null) && (uri.length() > 0)) {
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// A negative index means no valid row, so nothing is opened.
		if (itemIndex < 0) {
			return;
		}

		Intent episodeIntent = new Intent(this, Podcast11053_Episode.class);

		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", itemIndex);

        // Save playlist
        Podcast11053_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is first stored as the manager's current playlist, so the episode screen
		// can read the same instance. The launch itself runs through AdLoader, which starts
		// EpisodeLauncher after any interstitial ad.
		AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, episodeIntent));
    }

	/**
	 * Builds the long-press menu for one track. Each entry uses the track index as item id and an
	 * action code as group id, which onContextItemSelected decodes. Download and playback entries
	 * depend on the bound cache service. Track info and share are added for any valid index, even
	 * when the cache service is not bound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (audioCacheService != null) {
                // Two menu shapes are used. Remote items that are neither local nor cached get
                // download, cancel, stream and transport entries. Every other item gets play,
                // pause, stop, rewind and delete.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState;
                        // Download entries appear only when no download or playback of this uri is
                        // queued, running, finished or playing, for example when the status is
                        // NONE or STOPPED.
                        boolean showDownload = (audioCacheService != null)
                                && ((downloadState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED)
                                && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                && (downloadState != CacheItem.CacheState.PLAYING);

                        // While the uri is STREAMING, only the plain download entry (group 12) is
                        // offered, and "download and play" (group 11) is left out.
                        if (showDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showDownloadCancel = ((audioCacheService != null)
                            && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING));

                    if (showDownloadCancel) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming (group 14) is offered unless the uri is already streaming,
                    // downloading, downloaded or playing.
                    boolean showPlay = (audioCacheService != null)
                            && ((streamState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);

                    if (showPlay) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind against the live player need the service to hold this
                    // same playlist, with this row as its current index.
                    boolean isThisPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentIndex = (isThisPlaylist && playlist.isCurrentIndex(itemIndex));

                    if (isCurrentIndex && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, and rewind when the player position
                    // is past 0. For a track that is not current, rewind depends on the progress
                    // saved in the cache service being greater than 0.
                    if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
				} else {
					boolean isThisPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentIndex = (isThisPlaylist && playlist.isCurrentIndex(itemIndex));
					// Read from this screen's playlist, which is the service's own instance once
					// onServiceConnected has adopted it.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered for every row except the current one while it is actually
					// playing.
					if (!isCurrentIndex || (playbackState != AudioService.PlaybackState.Playing)) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentIndex) {
						if ((playbackState == AudioService.PlaybackState.Playing) ||
								(playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when a cached file exists for the item.
					if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
            }

			// Group 6 opens track info and group 4 shares; the share entry also depends on
			// showShareContextItem.
			menu.add(6, itemIndex, 0, R.string.track_info);
			if (showShareContextItem) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context menu choices by group id, with the track index as item id. Handled groups
	 * return true. An unknown group, or item id -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			int itemGroupId = item.getGroupId();

			// Group ids: 1-3 set as ringtone/notification/alarm, 4 share, 6 track info,
			// 11-19 download, play and cache actions
			if (itemGroupId == 6) {
				// Stores the item and shows dialog 3 (progress); onPrepareDialog then starts the
				// background lookup for trackInfoItem.
				Playlist shownPlaylist = playlist;
				if (shownPlaylist != null) {
					AudioItem audioItem = shownPlaylist.getItem(itemIndex);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} else if (itemGroupId == 1) {
				// Sound setting needs two grants. On Android M and later, write-settings access is
				// requested first through the system screen. Storage permission is checked
				// afterwards in checkStoragePermissionThenSet, which sets the sound once both are
				// in place.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(1, itemIndex);
					} else {
						requestWriteSettingsThenSet(1, itemIndex);
					}
				}
			} else if (itemGroupId == 2) {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(2, itemIndex);
					} else {
						requestWriteSettingsThenSet(2, itemIndex);
					}
				}
			} else if (itemGroupId == 3) {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(3, itemIndex);
					} else {
						requestWriteSettingsThenSet(3, itemIndex);
					}
				}
			} else if (itemGroupId == 4) {
				if (showShareContextItem) {
					Intent intent = null;
					int messageId;
					Playlist shownPlaylist = playlist;

					if (shownPlaylist != null) {
						AudioItem audioItem = shownPlaylist.getItem(itemIndex);

						if (audioItem != null) {
							String message = getShareMessage(audioItem);

							// When the built message is empty, the app name is shared instead, so
							// the send intent always has text.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			} else if (itemGroupId == 11) {
				Playlist shownPlaylist = playlist;

				if (shownPlaylist != null) {
					AudioItem audioItem = shownPlaylist.getItem(itemIndex);

					// Download-and-play only applies to remote tracks that are not live streams,
					// since a live stream has no finite file to cache.
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A new request code for each request keeps this PendingIntent separate
						// from earlier ones; see createPlayPendingIntent.
						int newIntendNumber = RequestCodes.next();

						PendingIntent autoplayIntent = createPlayPendingIntent(this, shownPlaylist, itemIndex,
								audioItem.title, newIntendNumber);

						if (autoplayIntent != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent starts the service and carries the same
							// uri, autoplay flag and autoplay PendingIntent as extras.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false,
										true, autoplayIntent);
							} else {
								Intent i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
								i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
										autoplayIntent);

								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast11053");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (itemGroupId == 12) {
				Playlist shownPlaylist = playlist;

				if (shownPlaylist != null) {
					AudioItem audioItem = shownPlaylist.getItem(itemIndex);

					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);

							startService(i);
						}
					}
				}
			} else if (itemGroupId == 13) {
				Playlist shownPlaylist = playlist;

				if ((shownPlaylist != null) && (audioCacheService != null)) {
					AudioItem audioItem = shownPlaylist.getItem(itemIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if ((itemGroupId == 14) ||
					(itemGroupId == 15)) {
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast11053");
			} else if (itemGroupId == 16) {
				// Pause and stop are sent only when the service holds this playlist and the row is
				// its current track; otherwise the choice is ignored.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (itemGroupId == 17) {
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (itemGroupId == 18) {
				// Rewind on the current track seeks the player to 0 and clears the saved progress.
				// On any other track it only clears the saved progress, which needs the cache
				// service. The list is then refreshed so the row's progress display resets.
				if ((audioService != null) && (playlist != null)) {
					boolean updatePosition = false;
					boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex);

					if (isCurrentIndex) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}

						updatePosition = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);

						updatePosition = true;
					}

					if (updatePosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (itemGroupId == 19) {
				Playlist shownPlaylist = playlist;

				if (shownPlaylist != null) {
					AudioItem audioItem = shownPlaylist.getItem(itemIndex);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent i = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);

							startService(i);
						}
					}
				}
			} else {
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before PLAY, so the command's track index
					// refers to this list. Without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", (playlist != null)?
							playlist.getCurrentIndex():0);
					i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11053");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only this playlist's cursor moves and the list is redrawn, so a later
				// play starts from the new track.
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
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
				// Toggles between SEQUENTIAL and SHUFFLE. Without a playlist, the starting mode
				// comes from getShuffleMode, and only the toast changes.
				Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getShuffleMode();
				String message;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}

				// The service's playlist may be a separate object that isSamePlaylist still
				// matches, so it is updated as well.
				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}

				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				toast.setText(message);
				toast.show();
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getRepeatMode();

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				// setRepeatMode applies each step to the service and the playlist, saves it, and
				// shows the given toast.
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Initialize ads
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11053_activity_title);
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
		return parentNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsThenSet. When access was granted, the stored kind and track go on to the
	 * storage-permission step. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the system write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionTrack != -1) && (pendingRingtoneType != -1)) {
					checkStoragePermissionThenSet(pendingPermissionTrack, pendingRingtoneType);
				}
			} else {
				pendingPermissionTrack = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

		if (gotoItem != null) {
			boolean enabled = false;

			// "Go to current track" is visible only when the service holds this playlist and the
			// playlist has a current index other than -1.
			if ((playlist != null) && (audioService != null)) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				enabled = (isThisPlaylist && (currentIndex != -1));
			}

			gotoItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the toolbar as an action with its own icon when sharing is
		// enabled, and removed from the menu otherwise.
		if (showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. When a refresh was started
		// before the menu existed, its spinner is attached now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles the toolbar menu. Repeat entries count as handled only when a playlist exists.
	 * Shuffle entries set the mode on both playlists but leave isItemHandled false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemHandled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Playlist shownPlaylist = playlist;
				Intent episodeIntent = null;

				if ((shownPlaylist != null) && (audioService != null)) {
					boolean isThisPlaylist = shownPlaylist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = shownPlaylist.getCurrentIndex();

					if (isThisPlaylist && (currentIndex != -1)) {
						episodeIntent = new Intent(this, Podcast11053_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentIndex);

						// Save playlist
						Podcast11053_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}

				if (episodeIntent != null) {
					startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				isItemHandled = true;
				break;
			}

			case R.id.preferences: {
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);

				startActivity(settingsIntent);

				isItemHandled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isItemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isItemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isItemHandled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}

				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}

				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}

				if (isPlayingThisPlaylist()) {
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				isItemHandled = true;
				break;
			}

			// Saves the scroll position, then re-expands the playlist from resources. The spinner
			// stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11053");

				isItemHandled = true;
				break;
			}

			case R.id.share: {
				String message = "";

				// An active service is preferred: its now-playing text is used unless it equals
				// the "no track" string, followed by the current item's uri. Otherwise the
				// playlist's current item is described through getShareMessage.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}

						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = getShareMessage(audioItem);
				}

				// With nothing to describe, the app name is shared, so the text is never empty.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);

				isItemHandled = true;
				break;
			}

			default:
				break;
		}

		return isItemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. Managed dialogs are cached by the framework after creation,
	 * so per-show content is filled in onPrepareDialog, and removeDialog is used to force a fresh
	 * instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// 2: track info dialog, 3: progress while getting track info
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState and
					// onCreate from bringing the dialog back after a recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup and forgets its
					// item. The dialog is removed rather than dismissed, so the next lookup gets a
					// freshly created dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);

						trackInfoTask = null;
						trackInfoItem = null;

						removeDialog(3);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, the views are filled from the trackInfo fields, and each section is hidden
	 * when its text is empty. For dialog 3, the lookup that matches the item type is started.
	 * Completion comes back through the listener classes, which are handed this activity.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// The fields are applied only while showingTrackInfo is set; showTrackInfo sets it
			// just before showDialog(2).
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView;

					titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {
						String title = trackInfoTitle;

						if ((title == null) || (title.length() <= 0)) {
							title = getString(R.string.track_has_no_title);
						}

						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description
							// has a height. It restores trackInfoScrollY, which was saved across
							// recreation or reset to 0 by showTrackInfo.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// trackInfoItem was set by the track-info menu entry, or restored from saved state
			// after a recreation.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				// Live streams are queried with Downloader only when their uri differs from
				// lastBadHtml. For the uri stored there, the dialog is shown at once with an empty
				// result.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;

						Podcast11053TrackDownloadListener listener = new Podcast11053TrackDownloadListener(this, audioItem);

						Downloader downloader = new Downloader(listener);

						trackInfoTask = downloader;
						downloader.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					trackInfoItem = audioItem;

					Podcast11053TrackInfoListener listener = new Podcast11053TrackInfoListener(this, audioItem);

					// Assets are read through a file descriptor by AssetInfoTask; any other item
					// is queried by uri with StreamInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;

						try {
							String fileName = audioItem.uri;
							// A playlist folder is prefixed to the asset name; for example, folder
							// "audio" and uri "t1.mp3" open "audio/t1.mp3". A null or empty folder
							// leaves the name as is.
							String assetFolder = playlist.folder;

							if ((assetFolder != null) && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}

							// openFd throws for a missing asset and also for one stored
							// compressed. Both end in the catch below, which shows the info
							// dialog from the item alone.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							// After a failed open, the task and item are cleared, and a runnable
							// showing the info from the item alone is posted to the main thread.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Podcast11053ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);

						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// The removal and its toast are posted so they run after the framework finishes
				// preparing and showing this dialog.
				if (handler != null) {
					handler.post(new Podcast11053ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called when a lookup finishes; the task and item are cleared at once. The dialog swap is
	 * posted to the handler, so it runs on the main thread whichever thread made the call.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTask = null;

		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The order matters. The progress dialog is removed first. The fields are then
					// filled and the scroll reset, and the showing flag is set, because
					// onPrepareDialog for id 2 reads all of them during showDialog.
					removeDialog(3);

					setTrackInfo(audioItem, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from an item and an optional stream result. With a real result, the
	 * title becomes the item title, two line separators and the song title, for example "Station",
	 * a blank line, then "Song". The shoutcast text then gets five lines: status, current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are set to empty, so
	 * those sections are hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
		String shoutcastText;

		if ((result != null) && (result != DownloadResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
						result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			StringBuilder descriptionBuilder = new StringBuilder();

			// A non-zero result status is shown as online and zero as offline.
			descriptionBuilder.append((result.status != 0) ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline));
			descriptionBuilder.append(lineSeparator);
			descriptionBuilder.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners)));
			descriptionBuilder.append(lineSeparator);
			descriptionBuilder.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners)));
			descriptionBuilder.append(lineSeparator);
			descriptionBuilder.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners)));
			descriptionBuilder.append(lineSeparator);
			descriptionBuilder.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate)));

			shoutcastText = descriptionBuilder.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it tests
	 * whether the path that the service resolves for the name exists on disk.
	 */
	private boolean isCacheFilePresent(String fileName) {
		AudioCacheService service = audioCacheService;

		return (service != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True when uri is non-null and differs from lastBadHtml. A null uri gives false, and a uri
	 * equal to the stored one also gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNewBadHtml = ((uri != null) && !uri.equals(lastBadHtml));

		return isNewBadHtml;
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	private boolean canWriteSettings()  {
		// Before Android M, write-settings access did not need a runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the sound kind and the track, then checks the storage permission. When it is missing,
	 * either a rationale dialog or a direct request is shown, with the kind as request code. When
	 * it is already granted, the sound is set immediately and the pending pair is cleared.
	 */
	private void checkStoragePermissionThenSet(int requestParameter, final int trackIndex) {
		pendingPermissionTrack = requestParameter;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button issues the same request. Its cancel button,
			// dismissal or any other button drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast11053.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionTrack);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionTrack = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionTrack = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestParameter);
			}
		} else {
			// Request kind 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// any other value sets nothing.
			switch (requestParameter) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionTrack = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The request code is the sound kind chosen in checkStoragePermissionThenSet, and the track
	 * index comes from pendingRingtoneType. The sound is set only when the first result is a
	 * grant. An empty result array, as on an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every request code, including the ones passed to the
		// superclass.
		pendingPermissionTrack = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * One listener serves both buttons, so callers switch on the button constant they receive;
	 * dismissing without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String messageText,
								   DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(messageText)
				.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending pair and asks before opening the system write-settings screen for this
	 * package. Its result returns to onActivityResult with code 50; declining or cancelling drops
	 * the pending pair.
	 */
	private void requestWriteSettingsThenSet(final int trackIndex, int ringtoneType) {
		pendingPermissionTrack = trackIndex;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionTrack = -1;
								pendingRingtoneType = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionTrack = -1;
						pendingRingtoneType = -1;
					}
				});
	}

    /**
     * Asks the playlist manager to load the saved JSON playlist, with a maximum acceptable age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long acceptableIntervalMilliSecs) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.LOAD", null,
                this, Podcast11053_PlaylistManager.class);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11053_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                acceptableIntervalMilliSecs);

        startService(intent);
    }

	/**
	 * Applies a repeat mode to the service and to this playlist, and saves its enum name under
	 * "REPEAT_MODE". commit writes synchronously. A toast appears only for a non-empty message, so
	 * the menu entries, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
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
	 * Returns OFF, so each playlist delivered through PlaylistManagerReceiver starts with repeat
	 * off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service, carrying over where the service
	 * was. When the service holds a different playlist, the method returns early and touches
	 * nothing. Otherwise the service's playback state is copied onto the new playlist, and the new
	 * playlist replaces the service's.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Carry the current track over to the new playlist, if the audio service
            // is using this playlist
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // The index transfer runs only when the service's playlist is not identical to the
                // one this screen showed before.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                	int currentIndex = servicePlaylist.getCurrentIndex();

                	// When the service's index is -1, or points at a different item than the one
                	// it reports as current, the current item is looked up in the new list. The
                	// lookup tries item equality first and the uri second, and gives -1 when
                	// neither matches.
                	if ((currentIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();

						int mappedIndex = -1;

						if (currentAudioItem != null) {
							mappedIndex = newPlaylist.indexOf(currentAudioItem);

							if (mappedIndex == -1) {
								mappedIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}

						currentIndex = mappedIndex;
					}

					// An index that is not valid in the new list, such as -1, leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Attaches the spinner to the refresh item when it exists. Otherwise startProgressWhenReady is
     * set, and onCreateOptionsMenu attaches the spinner later.
     */
    private void showRefreshProgress() {
        boolean startLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The manager is sent only a file name, so the playlist is first stored as the manager's
     * current playlist; the SAVE request then refers to that instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.SAVE", null,
                this, Podcast11053_PlaylistManager.class);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11053_playlist.json");

        Podcast11053_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Plays one track of this playlist. The current index is set first, so the playlist handed to
     * the service already points at the track. The PLAY command includes the saved progress as
     * SEEK_TO when the cache service has a value of 0 or more. Nothing is sent unless the adapter
     * returns an item and the service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);

                if (progress >= 0) {
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }

            startService(playIntent);
			// The cached title view is dropped, so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// When the service was reached without a binding, a bind is requested with the same
			// intent, so the connection callbacks run again.
			if (!playerBound) {
				playerBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. The checks
	 * run in order: mounted external storage, a playlist, a valid index, a non-live item, and
	 * telephony when the type is TYPE_RINGTONE. Each failure shows its own toast.
	 */
	private void setAsRingtone(int ringtoneTrackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist shownPlaylist = playlist;

            if (shownPlaylist != null) {
                AudioItem audioItem = shownPlaylist.isValidIndex(ringtoneTrackIndex) ?
                        shownPlaylist.getItem(ringtoneTrackIndex) :
                        null;

                if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);

							ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
									shownPlaylist.folder);
							ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(ringtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int title;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				title = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				title = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}

		return getString(title);
	}

	/**
	 * Reports telephony when no TelephonyManager is returned, or when the phone type is anything
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, then save
     * the result as JSON. An empty playlist carrying the id, MANUAL type, shuffle and repeat modes
     * and episode class is stored as the manager's current playlist before the request is sent.
     * The spinner stays until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11053_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Podcast11053/podcast_playlist_21";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11053_Episode";

		Podcast11053_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11053_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11053_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11053_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11053_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11053_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Sets up the list, restores the track-info and refresh state, and reads the autoplay track.
     * It then picks how the playlist arrives. When the manager is already busy, it waits for the
     * broadcast. An expandable playlist is loaded through the manager. Otherwise the playlist is
     * built directly from resources and the adapter is set up at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11053_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a lookup was running at save time, so the local flag is
            // set as if the dialog were showing.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

        // Create playlist
        if (!Podcast11053_PlaylistManager.isLoadingOrExpanding(this)) {
            // A manager that is already loading or expanding is not asked again; its result
            // reaches PlaylistManagerReceiver once onStart registers it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11053_track_types,
                    R.array.Podcast11053_track_files);

        	if (playlistExpandable) {
                // Load playlist, if it is more than a day old, a new playlist will be expanded
                needRefreshAction = true;
                // A saved playlist up to 86,400,000 ms old (24 hours) is accepted. When the
                // track-info dialog was showing, or its lookup was in progress, 0 is passed
                // instead.
                long acceptableInterval = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(acceptableInterval);
			} else {
				// A playlist that is not expandable is built here from the four resource arrays,
				// with MANUAL type and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Podcast11053/podcast_playlist_21";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast11053_track_files,
						R.array.Podcast11053_track_titles,
						R.array.Podcast11053_track_descriptions,
						R.array.Podcast11053_track_types);
				trackExpander.type = Playlist.PlaylistType.MANUAL;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11053_Episode";

				playlist = trackExpander.build();
                setupAdapter();
			}
        } else {
            // On a fresh start the refresh flags are derived here. After a recreation, the values
            // restored from saved state are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Podcast11053_track_types,
                                R.array.Podcast11053_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back, so it stays visible across recreation.
            if (Podcast11053_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Installs the current playlist in the list, then handles pending autoplay. The adapter is
     * created once and updated on later calls. The cache snapshot is passed only when the cache
     * service is bound. The saved scroll position is restored afterwards.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
			this,
            playlist, audioCacheService, R.layout.podcast_list_row_podcast11053));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Autoplay needs both the playlist and the service. Without the service it waits for
        // onServiceConnected, which checks the same fields.
        if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it never interrupts playback.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The intent's track is consumed even when playback was not started, so it cannot
				// fire later.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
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
	 * Scrolls to the first row index stored by saveListState, using 0 when none was saved.
	 */
	private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", with -1 (no fully visible row) stored as
     * 0. With a playlist, its playback state name and current index are stored too, and commit
     * writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Starts a new reconciliation on each call. The field keeps only the latest task, which onStop
     * cancels.
     */
    private void updateCacheState() {
        cacheUpdateTask = new CacheUpdateTask();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * Saves the track-info state and the refresh flags for onCreate. The dialog's scroll offset is
     * read from the live view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint() {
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
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreScrollPosition can return to it.
        saveListState();
        // configChangePending is set in onRetainCustomNonConfigurationInstance and cleared here.
        configChangePending = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. An EXPANDED status starts a new expansion, and
        // SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast11053_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services and registers the four local receivers. The requested
     * flags, and the null checks on the receiver fields, keep a repeated onStart from binding or
     * registering twice before onStop undoes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11053_cache.dat");
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is busy saving or expanding. The
     * cache task is cancelled, both services are unbound, the receivers are unregistered, and the
     * spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast11053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // Called before audioCacheService is cleared below, so the save request still receives the
        // bound service reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // The view references are dropped, so setTrackTitle and setCurrentTimeText look the views
        // up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled, so it does not report to this destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the player position on the seek bar and the time label. Position -1 is shown as
     * "0:00". While playing, the runnable reposts itself through the seek bar every 1000 ms, so
     * the update loop stops by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, using blinkOn for the next
	 * state.
	 */
	private BlinkTimer statusRunnable = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;

				currentTimeView.setVisibility(visibility);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Finds the time label on first use and caches it; onStop clears the reference.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if ((audioService != null) && (playlist != null)) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist:
	 * repeat off, the shuffle mode from getShuffleMode, the service state carried over, and the
	 * adapter refreshed. Only LOADED saves again afterwards. NOT_LOADED starts an expansion, and
	 * an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds the same one, and in that case the service also
                // receives the new playlist.
                boolean isPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast11053_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast11053.this.playlist = playlist;
                    Podcast11053.this.playlist.repeatMode = repeatMode;
                    Podcast11053.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylist(Podcast11053.this.playlist);

                    setupAdapter();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(Podcast11053.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast11053_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast11053.this.playlist = playlist;
                    Podcast11053.this.playlist.repeatMode = repeatMode;
                    Podcast11053.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylist(Podcast11053.this.playlist);

                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(Podcast11053.this.playlist);
                        audioService.playerType = 2;
                    }

					supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Nothing to do once the playlist is saved
			} else if ("com.garvalix.alquranfull.quranmp3.Podcast11053.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned into the enum with valueOf, which throws
				// IllegalArgumentException for a name that matches no PlaylistStatus constant.
				String statusText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of this playlist's tracks with the files on disk and with the
	 * player. doInBackground reads the activity's fields from a worker thread. onPostExecute
	 * redraws the list on the main thread when a record changed and the task was not cancelled.
	 * The loops check isCancelled, so onStop can stop them early.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			AudioCacheService audioCacheService = Podcast11053.this.audioCacheService;
			boolean updated = false;

			// Without a playlist and a bound cache service, nothing is checked and false is
			// returned.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean haveStorageReadPermission = StorageUtils.isStorageAvailable();
				boolean haveStorageWritePermission = StorageUtils.isStorageAvailable();

				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() stands for the
					// current item, so no row of this list is treated as playing.
					AudioItem currentlyPlayedItem = (isThisPlaylist) ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentlyPlayedItem = audioItem.isSameAs(currentlyPlayedItem);

							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A pinned record whose file is gone gets unpinned. An unpinned
								// DOWNLOADED record is pinned when its file exists, or reset to
								// NONE when it does not.
								if (cacheItem.pinned) {
									boolean fileFound = haveStorageReadPermission &&
											isCacheFilePresent(cacheItem.fileName);

									if (!fileFound) {
										audioCacheService.setPinned(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = haveStorageReadPermission &&
											isCacheFilePresent(cacheItem.fileName);

									if (fileFound) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED remote, non-live item is handed to downloadFile again
								// when storage is available. A PLAYING or STREAMING record for a
								// track other than the player's current one becomes STOPPED.
								if (haveStorageWritePermission &&
										(cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isRemote() &&
											!audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isThisPlaylist || !isCurrentlyPlayedItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other player state it is
							// left unchanged.
							if (isThisPlaylist && isCurrentlyPlayedItem) {
								CacheItem.CacheState state;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								audioCacheService.setStatus(uri, state);
								updated = true;
							}
						}
					}
				} else { // audioService == null
					int size = playlist.size();

					// Without the player, only the pin and file checks run. Each record that is
					// not skipped by a continue counts as an update.
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.pinned) {
									boolean fileFound = haveStorageReadPermission &&
											isCacheFilePresent(cacheItem.fileName);

									if (fileFound) {
										continue;
									}

									audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean fileFound = haveStorageReadPermission &&
											isCacheFilePresent(cacheItem.fileName);

									if (fileFound) {
										audioCacheService.setPinned(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			if (!isCancelled() && updated && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Applies player broadcasts to this screen, and ignores every broadcast while the service
	 * holds another playlist. State changes redraw the list, position changes move the seek bar
	 * and time label, and errors replace the track title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			boolean isThisPlaylist = isPlayingThisPlaylist();

			if (!isThisPlaylist) {
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, which resets the bar and shows the
				// formatted 0 position.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies cache-service broadcasts. Status changes redraw the list. Deleting a file that
	 * belongs to this playlist shows a toast. A LOADED broadcast for either cache file reruns the
	 * reconciliation and redraws the list. Errors with a non-empty message are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(uri);
				}

				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
					int itemIndex = playlist.indexOfUri(uri);

					if ((itemIndex != -1)) {
						Toast.makeText(Podcast11053.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

				// Only the two cache files this screen selects in cacheConnection and onStart
				// trigger a reconciliation; loads of other files are ignored.
				if ((fileName != null) &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast11053_cache.dat"))) {
					// Update cache state
					updateCacheState();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}

				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				CharSequence message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast11053.this, message, Toast.LENGTH_LONG).show();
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

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set before a player bindService call, so onStart does not bind again while the connection is
	 * pending; onStop clears it together with playerBound.
	 */
	private boolean playerBindRequested = false;
	private boolean playerBound = false;
	private View trackInfoView;

	private AudioCacheService audioCacheService;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Vertical scroll of the track-info description. It is saved in onSaveInstanceState, reset to
	 * 0 for each new result, and applied by the runnable posted in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings back the track-info dialog. setTrackInfo fills them, onPrepareDialog shows
	 * them, and saved state keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while a lookup is pending, and a
	 * saved non-null value makes onCreate treat the dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live-stream uri compared by isNewBadHtml and saved under "LastBad7Html". It is volatile, so
	 * a write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSnapshot trackInfoEpisode;
	/**
	 * True while dialog 2 should show the track-info fields. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private boolean autoPlayPending;
	private boolean configChangePending;
	/**
	 * Whether the playlist is rebuilt from resources through the playlist manager. It controls
	 * loading in onCreate, status checks in onRestart and saving in onStop, and it is kept in
	 * saved state.
	 */
	private boolean playlistExpandable;
}
