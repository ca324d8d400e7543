/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * it through a bound AudioCacheService. onCreate either asks Podcast11061_PlaylistManager to load
 * the saved JSON playlist or builds the playlist straight from string-array resources.
 * PlaylistManagerReceiver later takes up any loaded or expanded playlist, and setupAdapter binds
 * it to the list. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves state and undoes each of these. Context-menu entries, player buttons and
 * options-menu items end as intents to the services or direct calls on them, which share the
 * playlist field with this screen.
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
 * The activity is the view click listener for the player buttons and the adapter's row-click and
 * context-menu listener. All three paths act on the same playlist and service fields, so a change
 * made through one is seen by the others.
 */
public class Podcast11061 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Context menu groups.
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Group ids are the switch keys in onContextItemSelected, while the item id of every entry is
     * the list position it was built for, so one group id serves every row.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Details is added for every valid row, whatever its cache or playback state, and leads to
     * progress dialog 3 and then the track-info dialog 2.
     */
    private static final int MENU_GROUP_DETAILS = 6;
    /**
     * The download-and-play, download, cancel-download and stream groups are offered only for
     * remote items that are not yet cached; play and delete come from the other branch of
     * onCreateItemContextMenu.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    // Permission request codes, one per kind of sound to set.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each request code also names the kind of sound. setRingtoneWithPermission passes the kind as
     * the permission request code, and onRequestPermissionsResult maps the code back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Static, so every instance of this activity shares the flag. When it is false,
     * onCreateItemContextMenu offers no download or download-and-play entries, though stream and
     * cancel-download can still appear.
     */
    private static boolean offlineDownloadsEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the "material" key
     * each time it is called.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog from the trackInfo
     * fields below. Those fields, and the scroll offset, are written to the saved-state bundle so
     * the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track-info dialog; it is reset to 0 for each
     * newly fetched track and captured in onSaveInstanceState while the dialog is up.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while progress dialog 3 is shown. The Details menu
     * entry sets it, onSaveInstanceState stores it as GettingTrackInfo, and showTrackInfo or a
     * cancel clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed, and cleared again when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailure: a live stream whose URL equals this value gets no new Downloader
     * fetch and shows empty info at once. Being volatile, each read sees the latest write from any
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track-type and file arrays let the manager expand the playlist; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the audio service are ready;
     * onServiceConnected and setupAdapter clear it after acting on it.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set true when the activity is torn down for a configuration change and reset to false in
     * onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so no refresh can be started from
     * the menu.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track-info dialog is open. Its OK button and its cancel both clear it, and
     * onCreate uses it to pick a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the list. It can be replaced by the manager's loaded or expanded copy,
     * or by the service's own instance when isSamePlaylist matches, so other code reads it fresh
     * each time instead of keeping a copy.
     */
    private Playlist playlist;

    /**
     * Both service references are set in the connection callbacks. audioService is cleared only in
     * onDestroy, and cacheService in onStop after unbinding, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only while it is registered; onStart registers when the
     * field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSnapshot currentCacheListener;

    /**
     * The latest cache-reconciling pass. Each service connect and each LOADED broadcast starts a
     * new one, and onStop cancels the current one.
     */
    private Podcast11061.CacheStatusTask cacheStatusTask;
    /**
     * The seek bar is only read here; the progress updater and POSITION_CHANGED write to it when
     * it is non-null, and onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last status or error text, kept so onSaveInstanceState can store it and onCreate can
     * show it again.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it, and the share fallback
     * passes it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Both pending fields are -1 when no sound request is in progress. They are set together
     * before a permission or settings prompt and reset to -1 once that prompt resolves or is
     * refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the STREAM start value
     * only holds until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, created on first use, shows the shuffle and repeat messages, so each new
     * message reuses the same toast object.
     */
    private Toast toast = null;
    private int uiFlagsA = -536870913;
    private int uiFlagsB = -536870913;
    /**
     * A "requested" flag keeps onStart from binding again while a bind is still pending, and a
     * "bound" flag says the connection has arrived. onStop resets both flags of each pair after
     * unbinding.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each timeBlinker tick, so the time text alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Built while the activity is being constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. onServiceConnected
     * or setupAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the activity hands its playlist to the service when the service has none, or
     * takes up the service's instance when it holds the same playlist. It then starts a cache
     * check and any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives the service through serviceRef. The null check below covers the
            // case where this yields no service, and serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours. A service that already
                // holds a different non-empty playlist is left alone, so playback from another
                // list goes on.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // When the service plays a copy of this same playlist, the service's instance
                    // replaces ours. The list then shows the service's current index and playback
                    // state.
                    boolean same = playlist.isSamePlaylist(currentPlaylist);
                    if (same) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A new task is made on every connect, because an AsyncTask instance can be
                // executed only once.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit track from the launch intent takes priority over autoPlayOnLoad, and
                // both are cleared so the auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The goto_current_track item's visibility depends on the service, so the menu is
            // rebuilt once the service arrives.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected and this playlist's own cache file is merged
     * into it. The adapter then gets the service as its cache snapshot, and the cache state is
     * checked again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before this screen's file is merged in. onStart does the
            // same two calls in the same order when the service is still bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11061_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Caching is turned on for the audio service only when it holds this same
                // playlist, so another screen's playback is not changed.
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    audioService.setCacheEnabled(true);
                }
            }

            // Rows read download and progress state through this snapshot, so they show cache
            // marks only once it is set.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }
            // The LOADED broadcast for either cache file also starts this task, so the check can
            // run twice after a connect.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its snapshot so rows stop reading from a service that is gone.
            cacheServiceBound = false;
            currentCacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Reconciles cache records with files on storage for each track, on a background thread.
     * Pinned entries whose file is gone lose the pin; DOWNLOADED entries become pinned or go back
     * to NONE depending on whether the file exists; PLAYING or STREAMING marks left on non-current
     * tracks become STOPPED. It returns whether any record changed, and onPostExecute redraws the
     * list only then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true on the first record it changes; the result tells onPostExecute whether
            // a redraw is needed.
            boolean anyChanged = false;
            // Read once, since onStop clears the field while this pass may still be running.
            final AudioCacheService cacheService = Podcast11061.this.cacheService;
            if (playlist != null && cacheService != null) {
                // When storage is unavailable, every file check below counts as missing, so pinned
                // marks are removed and DOWNLOADED entries reset to NONE.
                boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                boolean advancedDownloadsEnabled = StorageUtils.isStorageAvailable();

                // With a connected audio service the pass also reconciles playback state; without
                // one, the else branch checks only whether files are present.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean ourPlaylist = playlist.isSamePlaylist(currentPlaylist);
                    // When the service plays another playlist, tracks are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = ourPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int c = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Computed once per track and used both to protect the current track's
                            // PLAYING or STREAMING mark and to copy the live service state onto it
                            // below.
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Pinned entries are only unpinned here when their file is
                                // missing; a pinned entry whose file exists keeps its state.
                                if (cacheItem.pinned) {
                                    boolean fileExists = externalStorageAvailable &&
                                            hasLocalFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        // File doesn't exist. Clear pinned status.
                                        cacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Every DOWNLOADED entry counts as a change whichever way it
                                    // resolves. For example, with the file present it becomes
                                    // pinned, and on the next pass it goes to the pinned branch
                                    // above instead.
                                    boolean fileExists = externalStorageAvailable &&
                                            hasLocalFile(cacheItem.fileName);
                                    if (fileExists) {
                                        // File is cached. Set pinned status to true.
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        // File doesn't exist. Clear downloaded status.
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED remote files start downloading during this pass; live
                                // streams and local items are never downloaded here.
                                if (advancedDownloadsEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued remote files are downloaded now.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Track status shows that it is playing or streaming. This must
                                    // be an old status. Reset it.
                                    if (!ourPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current track's state comes from the service on every pass:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                            // service state leaves the record unchanged.
                            if (ourPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as the branch above, but with no playback-state
                    // handling, since there is no service to ask.
                    int c = playlist.size();
                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = externalStorageAvailable &&
                                            hasLocalFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        // File doesn't exist. Clear pinned status.
                                        cacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable &&
                                            hasLocalFile(cacheItem.fileName);
                                    if (fileExists) {
                                        // File is cached. Set pinned status to true.
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        // File doesn't exist. Clear downloaded status.
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the AsyncTask result type and read in onPostExecute on the
            // UI thread.
            return (Boolean)anyChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is redrawn after a cancel, so a pass stopped by onStop does not touch the
            // list.
            if (!isCancelled() && result) {
                // Something changed. Refresh the display.
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // The timer thread for the updating of the time
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position to the seek bar and time text. It posts itself
            // again one second later only while the service is playing, so the loop ends by itself
            // when playback stops. Nothing runs once onStop has set the seek bar to null.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is none: the bar gets -1 and the time shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);

                    // The time view is found on first use and cached in the field;
                    // POSITION_CHANGED handling finds it the same way.
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // 1000 ms between updates gives a one-second tick while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick sets the time view to the current flag, then flips the flag, so successive ticks
     * make the time text visible, invisible, visible again, and so on. Ticks do nothing while the
     * view is null.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Wraps the play intent for AudioService as a PendingIntent. With flag 0, an existing
     * PendingIntent that matches is returned with its old extras, so callers pass a fresh request
     * code from RequestCodes.next() to keep each track's intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id,
     * manager prefix and an optional title. It adds a nested PendingIntent that the receiver of
     * the intent can fire to have Podcast11061_PlaylistManager load this screen's JSON playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        // With a null playlist the intent carries no PLAYLIST_ID extra, only the index and the
        // other extras.
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11061_PlaylistManager.getActionPrefix());

        // A null or empty title adds no title extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        // The load intent names the same JSON file that loadPlaylist and savePlaylist use, so all
        // three act on one stored playlist.
        Intent loadIntent = Podcast11061_PlaylistManager.createLoadIntent(context, "Podcast11061_playlist.json");
        // A fresh request code keeps this load PendingIntent separate from earlier ones that only
        // differ in extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text: the title, then any album, artist and date in parentheses joined by
     * commas, then a space and the URI, all put into R.string.listening_to. For title "Ep 1",
     * artist "Ann", no album and no date, the name becomes "Ep 1 (Ann) " followed by the uri.
     * Without a title, only the uri is used; with a null track, the name is empty.
     */
    private String buildTrackDescription(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String title = track.title;
            // A title is needed before album, artist or date are shown; an untitled track falls to
            // the else branch and shares only its URI.
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackName = title;
                // The parentheses appear only when at least one of album, artist or date is
                // present. With only a date there is no leading comma, because the date goes first
                // inside them.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackName += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackName += ")";
                }

                // The title is non-empty on this path, so the name always ends with a space before
                // the URI is appended.
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += track.uri;
            } else {
                // An untitled track with an empty or null URI leaves the name empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }
        // The result always goes through the listening_to template, with the built name as its
        // argument.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the kind of sound and the track, then works out the storage-write permission. Without
     * it, a rationale dialog whose OK asks the system is shown, or the system is asked directly,
     * with the kind as request code. With it, the sound is set at once and the pending pair is
     * cleared. onRequestPermissionsResult finishes the permission path using pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int ringtoneType, int pageId) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = pageId;
        // Setting a sound needs WRITE_EXTERNAL_STORAGE; this check runs after the write-settings
        // step that onContextItemSelected or onActivityResult has already handled.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system suggests a rationale after an earlier refusal; the OK button then
            // triggers the real request with pendingPermissionType as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask the OS to show the WRITE_EXTERNAL_STORAGE permission dialog.
                                        ActivityCompat.requestPermissions(Podcast11061.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    // Cancel and any other button clear the pending pair, so no
                                    // ringtone is set for this attempt.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside touch clears the pending pair the same way a
                            // Cancel press does.
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed: the system dialog is asked for directly, and its answer
                // arrives in onRequestPermissionsResult with ringtoneType as the code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the kind is mapped to the matching RingtoneManager
            // type and the sound is set now.
            switch (ringtoneType) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(pageId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(pageId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(pageId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path, so a later permission result cannot reuse this track.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load Podcast11061_playlist.json. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.LOAD",
                null, this, Podcast11061_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11061_playlist.json");
        // onCreate passes 0 when track info is showing or being fetched, and 86,400,000 ms (86,400
        // × 1000) otherwise; onRestart passes the same 86,400,000.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when an info fetch is done. It clears the fetch state at once, then on the handler's
     * thread removes progress dialog 3, fills the trackInfo fields and opens dialog 2. A non-empty
     * DownloadResult adds the song title under the track title, after a blank line, and a
     * multi-line summary of listeners and bitrate; otherwise only the title and description are
     * shown.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        // The dialog work is posted to the UI-thread handler, so this method can be called from
        // any thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next Details
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(3);

                    String fullInfo;
                    // The result is compared by reference with DownloadResult.empty(), so only
                    // that exact object counts as no data.
                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status picks the online text and zero picks the offline text.
                        // Each later line takes its values from the result through its format
                        // string.
                        fullInfo = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        fullInfo = "";
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three sections for every fetched track.
                    trackInfoShoutcast = fullInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog, which needs it,
                    // fills the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to our playlist and stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. It shows statusText as a toast when
     * the text is non-empty; options-menu callers pass null, so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, java.lang.String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The shared file name is fixed, so every screen that reads REPEAT_MODE from it sees the
        // last mode set here.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage before it returns, on the calling thread.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String promptText,
                                      DialogInterface.OnClickListener allowListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, allowListener)
                .setNegativeButton(android.R.string.cancel, allowListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for any non-null URL that differs from lastBadUrl, and false for null. For example,
     * with lastBadUrl null, every non-null URL counts as new.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks it exists. It
     * returns false without touching storage when the service is unbound or the name is null or
     * empty.
     */
    private boolean hasLocalFile(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Used when the app cannot write system settings. OK opens the system manage-write-settings
     * screen for this package with request code 50. When that screen returns, onActivityResult
     * goes on with setRingtoneWithPermission if access was granted.
     */
    private void requestPermissionWithSettings(final int ringtoneType, int pageId) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = pageId;

        // The pending pair is set before the dialog, so onActivityResult knows which sound and
        // track to resume.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the OS to show the edit settings dialog.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package, or the settings
                                // screen opens for another app.
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel, or any button other than OK, drops the pending request, and
                            // onActivityResult will then see -1 and do nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a reloaded playlist to the service, keeping its current track when it plays a copy of it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service alone when it plays a different playlist. When its playlist is the
        // same but not identical, the current track is carried over by index, or by finding the
        // playing item and then its URI. The playback state is copied whenever the service has a
        // playlist, and the new playlist then replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // With no playlist in the service, the steps that carry the track and state over are
            // skipped and the new playlist is handed over unchanged.
            if (current != null) {
                Playlist.prepareComparison();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here; an identical playlist keeps its own index.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = current.getCurrentIndex();
                    // The service playlist's index is trusted only when it still points at the
                    // item the service reports. Otherwise the item is looked up in the new list.
                    // For example, index 3 may no longer match after a refresh; if the playing
                    // item now sits at 5, indexOf returns 5.
                    if (currentTrack == -1
                            || !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state, so rows show playing or
                // paused correctly after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The player type is set along with the playlist every time a playlist is handed to
            // the service in this file.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track-title view. The view is
     * found once and cached; onStop and playTrack clear the cached view so the next call finds it
     * again.
     */
    private void setStatusText(String text) {
        statusText = text;
        // The lookup is repeated on each call while the view is still missing, so text set early
        // appears once the layout has the view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks index as current, reads that row's item through the adapter and, if the service is
     * connected, hands it the playlist and starts a PLAY intent for the index. Nothing is played
     * when the adapter has no item there or the service has not connected yet; the index change
     * still stands.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, not the playlist, so it reflects what the row shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                // The play action comes from the connected service, so the intent addresses that
                // running service class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int progress = cacheService.getProgress(track.uri);
                    // A saved progress of 0 or more is sent as SEEK_TO, so playback resumes there.
                    // After a rewind, for example, the progress is 0 and playback starts from the
                    // beginning; a negative value sends nothing.
                    if (progress >= 0) {
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);

                // The title view is cleared here, so the next setStatusText finds it again.
                trackTitleView = null;
                // The same play intent binds the service when this activity is not bound yet, for
                // example after onStop unbound it.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and (for ringtones only) the phone check. When all pass it starts SetRingtoneService with
     * the item, its folder and the type, and SetRingtoneReceiver gets the result. Each failed
     * check shows its own long toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    // Live streams cannot become sounds; the toast names the requested kind
                    // through ringtoneTypeName.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isNotCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers may pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeName = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            // setRingtone is reached only with the three types mapped above, so this throw is not
            // hit from the paths shown in this class.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    /**
     * Lower-cases the prefix and adds a suffix: "Podcast" becomes "podcast_event".
     */
    private static String getEventCategory() {
        String prefix = "Podcast";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Puts a playlist with this screen's id and settings, built with no tracks added here, into
     * the manager's current-playlist slot. It then asks the manager to expand it from the four
     * track arrays and save the result to the JSON file. The result arrives as PLAYLIST_EXPANDED,
     * which also stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11061_PlaylistManager.class);
        // The id matches the one onCreate uses, so isSamePlaylist can tie the expanded list to a
        // playlist the service already holds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11061/podcast_playlist_29";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11061_Episode";
        // The manager reads this slot when it handles EXPAND, so the slot is filled before the
        // service is started.
        Podcast11061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11061_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11061_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11061_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11061_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11061_playlist.json");
        // The expanded list is written to the JSON file, so a later loadPlaylist can find it.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not created yet, the spinner request is remembered in progressWhenReady
        // and shown once onCreateOptionsMenu runs.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the new playlist and cache
     * snapshot. It restores the saved scroll position, then handles pending auto-play. Auto-play
     * starts only when the service is stopped, or paused on a different playlist, so a list that
     * is playing is never interrupted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The new adapter receives the activity three times, as context and as both listeners, and
        // also gets the cache service, which may still be null if the cache service has not
        // connected yet.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Scrolls to the row stored by saveScrollPosition, or to row 0 when none is stored.
        restoreScrollPosition();

        // Without both a playlist and a service, pending auto-play waits; onServiceConnected
        // handles it when the service arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Paused on this same playlist does not count, so a paused episode here is not
                // restarted from another track.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it started playing, so it never
                // fires on a later call.
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset below.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Gives the shuffle mode for freshly built or reloaded playlists and for the shuffle toggle
     * when there is no playlist. The chain of playlist, then service, then SEQUENTIAL applies when
     * the starting mode is null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences (0 when absent) and scrolls there;
     * saveScrollPosition writes the same key.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback-state name and current
     * index, in this activity's preferences. onPause and the refresh item call it, so the list
     * reopens at the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is stored instead of NO_POSITION, which is -1.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The state and index are written only when a playlist exists; the scroll
                    // index is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on storage before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist, whatever its play state. The
     * transport buttons, shuffle changes and AudioServiceReceiver all use it to decide whether to
     * involve the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager, or when its phone type is anything other than
     * PHONE_TYPE_NONE; setRingtone uses it only for ringtones.
     */
    private boolean isNotCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only mounts and other states
     * return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady for
     * onCreateOptionsMenu. Otherwise the item's action view becomes the progress layout at once.
     */
    private void startRefreshProgress() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered request, so a menu rebuilt later
     * does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static slot and starts the SAVE
     * action. The intent carries only the file name, so the slot is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.action.SAVE",
                null, this, Podcast11061_PlaylistManager.class);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11061_playlist.json");
        // The same slot is used for load, expand and episode launch, so the last value stored here
        // is what the manager sees.
        Podcast11061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////////////////////////////////////
    // PLAYLIST ADAPTER METHODS

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0) {
            return;
        }

        // Opens the episode screen for the row. CLEAR_TOP brings an existing episode activity
        // forward and closes the activities above it, instead of stacking a new one.
        Intent intent = new Intent(this, Podcast11061_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11061_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent is started by EpisodeLauncher, which AdLoader runs after any interstitial ad.
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row, and every entry carries the row position as its item
     * id. Remote items not yet cached get download, stream, pause, stop and rewind choices based
     * on the cache state. Local or cached items get play, pause, stop, rewind and delete based on
     * the playlist's playback state. Details, and Share when enabled, follow for any valid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position, or no playlist, leaves the menu empty, without even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only Details and Share are offered.
            if (cacheService != null) {
                // This branch is for items that are remote, not local, and not cached yet.
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                    if (offlineDownloadsEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Downloading is offered unless the state is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; NONE or STOPPED, for example, qualify.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // While STREAMING, only the plain download entry is offered, not
                            // download-and-play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        MENU_GROUP_DOWNLOAD_AND_PLAY,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    MENU_GROUP_DOWNLOAD,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running, even when offline downloads
                    // are off.
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(
                                MENU_GROUP_CANCEL_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; a paused item can be streamed again.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(
                                MENU_GROUP_STREAM,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // True only when the service holds this playlist and this row is its current
                    // index.
                    boolean playingThisEpisode = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    // In this branch pause depends on the service's own isPlaying, not on the
                    // playlist's stored state.
                    if (playingThisEpisode && audioService.isPlaying()) {
                        menu.add(
                                MENU_GROUP_PAUSE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs this episode playing or paused in the service. Rewind then needs
                    // a service position above 0; otherwise a saved progress above 0 is enough.
                    if (playingThisEpisode && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                MENU_GROUP_STOP,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        // At position 0 there is nothing to rewind, so the entry is left out.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                MENU_GROUP_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch covers local items and items already cached.
                    boolean playingThisEpisode = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's recorded playbackState, which the
                    // service-sync code keeps current, instead of asking the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;

                    // Play is offered unless this row is the current one and its state is Playing.
                    if (!playingThisEpisode || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(
                                MENU_GROUP_PLAY,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    // Pause is shown while Playing or Preparing, and stop for any state but
                    // Stopped; rewind still needs a live position above 0.
                    if (playingThisEpisode) {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    MENU_GROUP_PAUSE,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        // Stop appears for any state but Stopped, so a Preparing or Paused episode
                        // can be stopped too.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    MENU_GROUP_STOP,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        // As in the remote branch, rewind needs a service position above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                    MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                MENU_GROUP_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items that have a cached file.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(
                                MENU_GROUP_DELETE_FILE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Choosing Details shows progress dialog 3, whose onPrepareDialog starts the info
            // fetch.
            menu.add(MENU_GROUP_DETAILS, position, Menu.NONE, R.string.track_info);
            // When share is disabled, no share entry is added, and onContextItemSelected ignores
            // the share group.
            if (shareEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result is looked up each time through the shared static checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestPermissionWithSettings. The result
     * code is not read: canWriteSettings decides, and when access was granted and a request is
     * pending, the flow goes on to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight to the superclass below.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending pair must still be set; a cancelled prompt has already reset both to
                // -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Play, pause and stop go to the service as intents.
     * Prev and next go to the service only when it holds this playlist; otherwise they move our
     * own current index and redraw the list. Shuffle and repeat switch modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play/Pause
            int id = view.getId();

            // All buttons except prev, next, shuffle and repeat do nothing until the service is
            // connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this playlist, then plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11061");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop send only the action; the service works on whatever it is
                // playing, even from another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When another playlist is playing, prev only moves our index and leaves playback
                // alone.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            }
            else if (id == R.id.next) {
                // Next moves our index with AdvanceMode.MANUAL when the service is not playing
                // this list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and any other value becomes
                // SEQUENTIAL. Without a playlist the starting value comes from getPlaybackOrder.
                Playlist.ShuffleMode order = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
                String statusText;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = order;
                }
                // The service's playlist is updated only when it is this same list, so another
                // screen's shuffle stays as it is.
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = order;
                }
                // The shared toast is created on first use and then reused for every later
                // message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(statusText);
                toast.show();
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
                // playlist the cycle starts from OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // setRepeatMode also stores the new mode in preferences and shows the given text.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu, with the item id as the playlist
     * index. Details stores pendingTrack and shows progress dialog 3. Known groups return true,
     * while unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the index of the selected list item.
        int index = item.getItemId();

        // An item id of -1 cannot be a row index, so the item goes to the superclass.
        if (index != -1) {
            int groupId = item.getGroupId();
            // Details is handled apart from the switch; onPrepareDialog for dialog 3 picks up
            // pendingTrack and starts the fetch.
            if (groupId == MENU_GROUP_DETAILS) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                    case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // Each download-and-play gets its own request code, so its play
                                // PendingIntent keeps its own track index.
                                int requestCode = RequestCodes.next();
                                // The callback PendingIntent plays this index through
                                // AudioService. A bound cache service gets it directly; otherwise
                                // it travels as AUTOPLAY_INTENT in a DOWNLOAD intent.
                                PendingIntent callback = createPlayPendingIntent(this, playlist, index, track.title, requestCode);
                                if (callback != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(track.uri,
                                                false, true, callback);
                                    } else {
                                        // Without a bound cache service, a DOWNLOAD intent starts
                                        // AudioCacheService with the URI and the autoplay
                                        // callback.
                                        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", callback);
                                        startService(intent);
                                    }
                                    getEventCategory();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast11061");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } break;

                    case MENU_GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            // Only remote, non-live items are downloaded; other choices do
                            // nothing.
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // A bound cache service downloads directly, and the second
                                // argument is false, as in the queued downloads of
                                // CacheStatusTask.
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri,false);
                                } else {
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    } break;

                    case MENU_GROUP_CANCEL_DOWNLOAD: {
                        // Cancelling needs a bound cache service, and there is no intent fallback
                        // as there is for download and delete.
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    } break;

                    case MENU_GROUP_DELETE_FILE: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Deleting goes through the bound service or a DELETE intent;
                                // either way the DELETED broadcast brings a toast when the URI is
                                // in this playlist.
                                if (cacheService != null) {
                                    cacheService.deleteFile(track.uri);
                                } else {
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }
                    } break;

                    case MENU_GROUP_STREAM:
                    // Stream and play both go through playTrack. It starts the service's play
                    // action for the index and sends any saved progress along.
                    case MENU_GROUP_PLAY: {
                        playTrack(index);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast11061");
                    } break;

                    case MENU_GROUP_PAUSE:
                        // Pause applies only when the service holds this playlist and this row is
                        // its current one; otherwise the choice does nothing.
                        if (audioService != null && playlist != null) {
                            boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Stop uses the same test as pause: the service must hold this
                            // playlist with this row current.
                            boolean allowed = ourPlaylist && playlist.isCurrentIndex(index);

                            if (allowed) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null) {
                            boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean allowed = ourPlaylist && playlist.isCurrentIndex(index);

                            if (allowed) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case MENU_GROUP_REWIND:
                        // Rewind zeroes the saved progress for the row. If it is the service's
                        // current track, playback also seeks to 0. Otherwise only the saved value
                        // changes, and the next playTrack then sends SEEK_TO 0.
                        if (audioService != null && playlist != null) {
                            boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean allowed = ourPlaylist && playlist.isCurrentIndex(index);
                            boolean seekDone = false;

                            // Seeking needs the service to be playing this very row; a seek on
                            // another row would move the wrong track.
                            if (allowed) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                seekDone = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                seekDone = true;
                            }

                            // The list redraws only when something was reset, so rows show
                            // progress bars back at zero.
                            if (seekDone) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_SHARE: {
                        Intent intent = null;

                        // A disabled share flag makes this choice do nothing.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    // The share text is built by buildTrackDescription from the
                                    // row's title, album, artist, date and URI.
                                    String msgText = buildTrackDescription(track);

                                    // An empty description falls back to "listening to" plus the
                                    // app name.
                                    if (msgText.length() == 0) {
                                        msgText =
                                                getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                    }

                                    // A plain-text SEND intent lets the user pick any app that
                                    // accepts shared text.
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, msgText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    } break;

                    // Allowed only by the ringtoneAllowed flag. With write-settings access the
                    // flow goes straight to the storage-permission step; without it, the user is
                    // first sent to the system settings screen.
                    case MENU_GROUP_SET_AS_RINGTONE: {
                        if (ringtoneAllowed) {
                            // Notification and alarm choices below follow the same two-step order
                            // with their own request codes.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                            } else {
                                requestPermissionWithSettings(REQUEST_SET_RINGTONE, index);
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(
                                        REQUEST_SET_NOTIFICATION_SOUND, index);
                            } else {
                                requestPermissionWithSettings(
                                        REQUEST_SET_NOTIFICATION_SOUND, index);
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_SET_AS_ALARM_SOUND: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, index);
                            } else {
                                requestPermissionWithSettings(REQUEST_SET_ALARM_SOUND, index);
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and restores track-info and refresh state from the bundle, then reads
     * AutoPlayTrack from the launch intent. If the manager is idle and the track arrays are
     * expandable, it asks the manager to load the saved JSON, which arrives by broadcast. If not
     * expandable, it builds the playlist from the arrays and binds it at once. If the manager is
     * busy, only the refresh flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; onStart registers all four receivers
        // with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11061_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme colour is read only once per instance, while themeId is still -1.
        if (themeId == -1) {
            themeId = AppUtils.getThemeColor(this);
        }
        boolean trackInfoRestored;
        // The keys read here match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending counts as showing track info, so the playlist load below uses
            // a max age of 0.
            if (pendingTrack != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown again at once through setStatusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored spinner and refresh flags let onCreateOptionsMenu rebuild the refresh item
            // as it was.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is played on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is always off at creation; only an explicit AutoPlayTrack
        // triggers playback.
        autoPlayOnLoad = false;
        // Reloading is skipped while the manager is still loading or expanding; that work's
        // broadcast will deliver the playlist.
        if (!Podcast11061_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the manager must build the playlist, so the refresh action is
            // offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11061_track_types, R.array.Podcast11061_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                long maxAge;
                // When track info was showing, a max age of 0 is passed to the load.
                if (showingTrackInfo || trackInfoRestored) {
                    maxAge = 0;
                } else {
                    // 86,400 seconds × 1000 = 86,400,000 ms, one day.
                    maxAge = 86400 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built here from the four arrays, with the same
                // id as the manager's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11061/podcast_playlist_29";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast11061_track_files,
                        R.array.Podcast11061_track_titles, R.array.Podcast11061_track_descriptions,
                        R.array.Podcast11061_track_types);
                loaded.type = Playlist.PlaylistType.MANUAL;
                // Repeat starts OFF and shuffle comes from getPlaybackOrder, the same as for
                // playlists that arrive by broadcast.
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11061_Episode";
                playlist = loaded.build();
                // The list is bound at once; auto-play waits in setupAdapter until the service
                // connects.
                setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out again; after
            // recreation the bundle values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11061_track_types, R.array.Podcast11061_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, or remembers to show it once the menu exists.
            if (Podcast11061_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // container.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView; OK and cancel both clear
     * showingTrackInfo, so it is not restored after recreation. Dialog 3 is an indeterminate
     * progress dialog. Cancelling it while a task runs stops the task and removes the dialog, so a
     * later showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept in the field so onPrepareDialog and onSaveInstanceState can
            // reach its child views.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps onSaveInstanceState from storing the dialog
                            // as open.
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

            // The progress dialog has no buttons; it closes through showTrackInfo's removeDialog
            // or through a user cancel.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only if a task is still running; if the cancel comes
                        // after the fetch is done, nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The dialog is removed rather than kept, so the next Details request
                            // gets a new dialog and a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item, when shown, is forced to stay always visible with a share icon. Refresh is
     * kept only when refreshActionNeeded, and a remembered spinner request starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Without the share action, the item is removed from the menu.
        if (showShareAction) {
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

        // refreshMenuItem is captured here, so startRefreshProgress and stopRefreshProgress can
        // change its action view later.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field makes later spinner requests only set progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops pendingTrack and the service reference; unbinding
     * was already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // audioService is cleared only here, after the activity is stopped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that build an intent start it at the end. processed marks items handled here, and
     * every other item also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Opening the current episode needs the service to hold this playlist with a current
            // index; otherwise the no_current_track toast is shown.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // The break inside the if skips the toast; the intent is started after the
                    // switch.
                    if (ourPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast11061_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast11061_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                // Reached when there is no playlist, no service, a different playlist or no
                // current index.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The scroll position is saved before expanding, so the list reopens at the same row
            // once the new playlist is bound.
            case R.id.refresh:
                // The saved row is restored by setupAdapter when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11061");
                processed = true;
                break;

            // The shuffle items leave processed false, so the superclass also gets the item.
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
            } break;

            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } break;

            // Repeat items change the mode silently; setRepeatMode still stores it in preferences.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
            } break;

            // Stop goes to whatever the service plays, even from another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            // The share text prefers the service's now-playing text (unless it equals the no_track
            // string) followed by its current URI. Next comes the playlist's current track
            // description, and last "listening to" plus the app name.
            case R.id.share: {
                String playingName = "";

                // An active service is used even when it plays another playlist.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        // The no_track string is skipped, so the name becomes just the current
                        // URI.
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            playingName = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    // The URI is added after the text, with a space only when text is already
                    // present.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (playingName.length() > 0) {
                            playingName += " ";
                        }
                        playingName += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With an inactive service, the description of our current track is used
                    // instead.
                    playingName = buildTrackDescription(playlist.getCurrentItem());
                }

                // An empty name falls back to the app name, so the shared text is never blank.
                if (playingName.length() == 0) {
                    playingName =
                            getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingName);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            default:
                break;
        }

        // Any intent built above is started here, and the item counts as handled.
        if (intent != null) {
            processed = true;
            startActivity(intent);
        }

        // Unhandled items go to the superclass, which gives the return value.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saving here lets restoreScrollPosition put the list back after a return or recreation.
        saveScrollPosition();

        // Any configuration-change flag set during the last teardown is cleared here.
        configurationChanging = false;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills each section (title, artist, album,
     * year, stream status, description) and hides the heading, divider and text of any empty
     * section. For dialog 3 it starts the right info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true and the view has been inflated.
        if (id == 2) {
            // If the view is missing or the flag is off, the dialog is shown with whatever its
            // views last held.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // Each section has a heading, a divider line and a text view; all three are shown
                // or hidden together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are set to empty by showTrackInfo, so those sections are
                // hidden for fetched tracks and show only restored values.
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                // The stream-status section shows the listener and bitrate summary built by
                // showTrackInfo for live streams.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // An empty summary, as for non-stream tracks, hides the whole section.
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // The saved scroll offset is put back only when a description is shown,
                        // since only the description makes the dialog long.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; a ScrollView that has
                            // not been laid out yet has no height to scroll within.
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
        } else if (id == 3) {
            // A live stream is queried with Downloader unless its URL is the last failed one, in
            // which case empty info is shown at once. Assets are opened from the playlist folder
            // and read by AssetInfoTask. Other tracks go to StreamInfoTask.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams take the Downloader path; the DownloadResult fields feed the
                // listener and bitrate summary.
                if (track.type.isLiveStream()) {
                    // For the last failed URL, empty info is shown at once without starting a
                    // network fetch.
                    if (isNewFailure(track.uri)) {
                        pendingTrack = track;
                        Downloader task = new Downloader(new Podcast11061TrackDownloadListener(this, track));
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        // An empty result fails the reference check in showTrackInfo, so only the
                        // title and description are shown.
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    Podcast11061TrackInfoListener listener = new Podcast11061TrackInfoListener(this, track);

                    // Assets are read through a file descriptor opened from the app's assets.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = track.uri;
                            String path = playlist.folder;
                            // A non-empty playlist folder is put before the name: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3".
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }

                            // openFd throws IOException when the asset is missing, or when it is
                            // stored compressed and cannot be opened as a descriptor.
                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the info display is posted
                            // for the track without any data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast11061ShowTrackInfoTask(this, track));
                            }
                        }
                    } else
                    {
                        // Non-asset tracks, such as remote URLs, are read by StreamInfoTask from
                        // the track's URI.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending track, as after a process restart that lost it, the error
                // runnable is posted instead.
                handler.post(new Podcast11061ErrorRunnable(this));
            }
        }
    }

    /**
     * goto_current_track is shown under the same test onOptionsItemSelected uses: the service
     * holds this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // -1 as the current index hides the item even when the playlist matches.
                if (ourPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the kind of sound; when the permission is granted, the sound is set for
     * pendingTrackIndex. The pending pair is cleared afterwards in every case, whether the
     * permission was refused or the code was unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty results array, which comes when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes that are not sound kinds go to the superclass, but the pending pair below is
            // still cleared.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clearing after each result means a retry must start again from the menu.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status re-expands from the
     * resources, and a SAVED one reloads the JSON with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlists built from resources in onCreate are not refreshed here.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // The stored manager status decides whether to rebuild or reload.
            PlaylistStatus status = Podcast11061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is the same one-day limit onCreate uses.
                loadPlaylist(86400 * 1000);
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
     * Marks the teardown as a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The dialog's scroll offset is captured only while the
     * track-info dialog is open and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is stored only when a fetch is in progress, so onCreate treats its presence
        // as track info in progress.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Otherwise the last captured scroll value is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text is written even when null; onCreate shows it again only if non-null.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and, separately, starts and binds AudioCacheService.
     * Each bind is guarded by its requested and bound flags, so a second onStart while a bind is
     * pending does not bind twice. Then the four local receivers are registered, each only if not
     * already registered.
     */
    @Override
    public void onStart() {
        Intent startIntent;

        super.onStart();

        // The default play mode is read from preferences on each start, so a change made in
        // PodcastPreferences is seen on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone, without startService, creates the audio service for as long as it stays
        // bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            startIntent = new Intent(
                    "com.garvalix.alquranfull.quranmp3.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, so it keeps running after onStop unbinds until
        // it stops itself.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            startIntent = new Intent(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            // Starting before binding keeps the service alive past the unbind in onStop, for
            // example while it saves the cache.
            startService(startIntent);

            // BIND_IMPORTANT asks the system to treat the cache service as being as important as
            // this activity.
            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Still bound, for example when onStop did not unbind: the cache files are selected
            // and merged again in the same order as in the connect callback.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11061_cache.dat");
        }

        // Registering only when the field is null keeps a receiver from being registered twice;
        // onStop nulls the field after unregistering.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added, so broadcasts must carry that category, or none at all,
            // to match.
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheReceiverFilter);
            }
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        // The ringtone receiver listens for the two result broadcasts that SetRingtoneService may
        // send.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // The playlist receiver gets the results of the load, save and expand requests made
        // through the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, and unbinds the audio service. It then detaches the
     * adapter's snapshot, asks the cache to save, unbinds and nulls the cache service, unregisters
     * the four receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still writing or expanding, so two saves do not
        // overlap.
        if (playlistExpandable && !Podcast11061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache check is cancelled before the cache service is released; the running pass
        // checks isCancelled in its loop.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The requested flag is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter loses its snapshot before the cache service goes away, so rows do not read
        // from it afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The save request gets the service reference before it is set to null below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // cacheService is nulled only after the save request above has been made.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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

        // The cached views are cleared, so the next setStatusText or updater run looks them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped and any remembered request dropped; the next onCreateOptionsMenu
        // starts clean.
        stopRefreshProgress();
    }

    /**
     * -1 means no status-bar colour was found, so the last stored colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor) {
        if (statusBarColor != -1) {
            toolbarColor =  statusBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout inflated here supplies the recycler, track title, time and ad views that other
     * methods look up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * STATUS_CHANGE redraws the list; DELETED shows a toast when the URI belongs to this playlist.
     * LOADED for either cache file runs the cache check again and redraws, and ERROR shows any
     * non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each status change from the cache service redraws every row.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // A missing or empty URI is ignored for DOWNLOADED and ALREADY_IN_CACHE.
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The toast is shown only for URIs found in this playlist, so deletions made
                    // from other screens stay silent here.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast11061.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // The file name tells which cache file finished loading.
                if (filename != null) {
                    // Both the shared file and this playlist's file trigger a new check, since
                    // either can change the records.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast11061_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are dropped without a toast.
                String errorMessage =
                        intent.getStringExtra(
                                "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11061.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter is checked on each broadcast, so events from another playlist's playback
            // never touch this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is null, as it is after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String positionText = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(positionText);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; any other message replaces it and is
                // saved with the activity state.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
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
     * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF and set
     * shuffle from getPlaybackOrder, sync it into the service and rebind the adapter. LOADED also
     * saves it back, and EXPANDED also stops the spinner. NOT_LOADED falls back to expanding from
     * the resources, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A reloaded playlist always starts with repeat OFF, whatever mode was set before.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager leaves the result in its static slot; a null slot leaves the current
                // playlist and adapter unchanged.
                Playlist newPlaylist = Podcast11061_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // The loaded playlist is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();

                    // When the service had no playlist or the same one, it gets the new instance
                    // even after the sync above.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update menu with new track choices.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion uses the same take-over steps as loading, but does not save, since
                // expandPlaylist already asked the manager to save.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast11061_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update menu with new track choices.
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager's slot was empty.
                stopRefreshProgress();
            } else  if ("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra(
                                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                // A missing status extra leaves the spinner running.
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
}
