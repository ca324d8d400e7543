/*
 * Shows a podcast's track list and lets the user play, pause, download, share, inspect or set
 * tracks as system sounds. onStart binds AudioService and AudioCacheService and registers local
 * broadcast receivers; onStop saves state, unbinds the services and unregisters the receivers. The
 * two ServiceConnection callbacks reconcile the playlist with the service and start a
 * CacheRefreshTask, which checks cache entries against files on storage. The list is either built
 * in place from resource arrays or, when expandable, loaded, expanded and saved by
 * Podcast11067_PlaylistManager. That manager hands lists over through its static current-playlist
 * slot and reports results that PlaylistManagerReceiver applies. Row context menus carry the
 * action as group id and the row index as item id, and track info runs through two managed dialogs
 * with a background lookup in between.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that displays a list of audio files (for example, voice
 * recordings).
 */
public class Podcast11067 extends AndromoActivity implements View.OnClickListener,
                                                       PlaylistAdapter.ItemClickListener,
                                                       PlaylistAdapter.ContextMenuListener {
    /**
     * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while a lookup runs,
     * and its onPrepareDialog starts that lookup. showTrackInfo removes it and then shows
     * DIALOG_TRACK_INFO with the collected text. Both ids go through the managed showDialog and
     * removeDialog calls, so the activity recreates whichever one is open after a configuration
     * change.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so it holds for every instance. When false, onCreateItemContextMenu offers neither
     * the download item nor the download-and-play item for uncached remote tracks.
     */
    private static boolean downloadsEnabled = true;

    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while needRefresh is true, and reset to null otherwise.
     * startRefreshAnimation and stopRefreshAnimation swap its action view between the progress
     * layout and none.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was asked for before the menu item existed.
     * startRefreshAnimation sets it when refreshItem is null, and onCreateOptionsMenu starts the
     * spinner once the item is found. The flag is saved in the instance state, so the spinner
     * comes back after rotation.
     */
    private boolean refreshProgressActive;

    /**
     * Controls whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists, and it is saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays must be expanded by Podcast11067_PlaylistManager instead of being
     * turned into a playlist in place. Only in this case does onStop save the list and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled by audioConnection when the bind completes and cleared in onDestroy. Every use checks
     * it for null, because clicks, broadcasts and menu callbacks can arrive before the bind or
     * after it is gone.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The list this screen shows. It can be built in onCreate, replaced by the service's own copy
     * on connect, or replaced by a loaded or expanded list from the playlist manager. When the
     * service plays the same list, both references may point to one object.
     */
    private Playlist playlist;

    /**
     * Latest CacheRefreshTask. Each place that starts one overwrites this reference, and onStop
     * cancels whichever task it still holds.
     */
    private CacheRefreshTask cacheTask;
    private CacheSnapshot cacheStatus;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept so that an error message shown in the title
     * survives recreation through the saved instance state.
     */
    private String statusText;

    /**
     * True only between onServiceConnected and either the disconnect callback or the unbind in
     * onStop.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not issue
     * another bind while the first is still pending. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;

    private boolean cacheBound = false;
    /**
     * Same pairing as the audio flags, for the cache service. Both are cleared in onStop after
     * unbinding, so the next onStart binds again.
     */
    private boolean cacheBindRequested = false;

    /**
     * Looked up lazily and cached. onStop drops seekBar and trackTitleView so they are looked up
     * again against the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Toggles the visibility of the current time view.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Without a time view nothing happens and the flag is not flipped, so the blink
                // phase picks up where it left off once the view is found.
                if (currentTimeView != null) {
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // The flag names the state to apply on the next tick. Starting at false, the
                    // first tick hides the time, the second shows it, and so on.
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    private boolean titleBlinkVisible = false;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. So at most one instance of each is registered between a
     * start and the next stop.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean pendingAutoPlay;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either when the audio service connects or when setupAdapter runs with the service
     * bound. It is then reset to -1, so a reconnect does not play the track again.
     */
    private int autoPlayTrack = -1;

    // Permission-request related data. When we request permission to
    // set the ringtone, we'll save the request type and track index
    // here.

    private int pendingPermissionType = -1;
    /**
     * Both values are -1 when nothing is pending. startSetTrackAs or requestWriteSettings sets
     * them, and they are carried through the permission or settings screen. They are cleared on
     * denial, on cancel, or once the request is finished.
     */
    private int pendingPermissionTrack = -1;

    // Whether setting a track as ringtone, notification sound or alarm
    // is enabled.

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    /**
     * Groups 1 to 3 in onContextItemSelected do nothing unless the matching flag is true.
     */
    private boolean canSetAlarm = false;

    /**
     * shareEnabled gates the share entry of the row context menu and its handling. showShareAction
     * decides whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Theme colors.

    private int currentSwatch;

    private int primaryColor = -536870913;
    private int primaryColorDark = -536870913;
    /**
     * -1 means the color has not been read yet; onCreate fills it from the theme. It is passed to
     * AppUtils.getAppName when a share text falls back to the app name.
     */
    int accentColor = -1;

    // Track info dialog control.

    private View infoDialogView;
    /**
     * True while the info dialog should be on screen. The OK button and cancel clear it, and it is
     * saved so onPrepareDialog refills the fields after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for a new track.
     */
    int infoScrollY;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state so the lookup
     * restarts after recreation, and it is cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingInfoTrack;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask infoTask;

    // Member variables used to keep track of the bad HTML that we see
    // from a Shoutcast server (if applicable) and prevent constant
    // hitting of that server if it's known to be bad.

    volatile String lastBadHtml;

    /**
     * One Toast reused for the shuffle and repeat messages, so quick repeated taps replace the
     * text on screen instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. It defers
     * dialog changes until the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * available.
     */
    private int initialRotation = -1;
    /**
     * Static, so all instances share one checker. isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the literal and appends the suffix, giving podcast_event.
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts named in its filter.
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
     * Applies the results of Podcast11067_PlaylistManager. Playlists come through the manager's
     * static current-playlist slot rather than in the intent, so each handler reads
     * getCurrentPlaylist when the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. The service gets the new list only if it is
                // bound and either has no list or plays the one currently shown. If it plays some
                // other playlist, updateService is false and the loaded list is only displayed, so
                // playback of that other list is left alone.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // The loaded list always gets repeat OFF and the shuffle mode from getShuffleMode,
                // whatever the stored file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null means the manager had nothing to hand over, and the screen keeps its
                // current list unchanged.
                Playlist loadedPlaylist = Podcast11067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist runs before setupAdapter, so the rows are bound with the
                    // current index and playback state already copied from the service.
                    attachPlaylist(playlist);

                    setupAdapter();
                    // Writes the list back to Podcast11067_playlist.json through the manager's
                    // SAVE action. The EXPANDED branch does not call this; expands started by
                    // refreshPlaylist carry SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the visibility of the go-to-current-track item
                    // is recomputed for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so an expand from the resource arrays is
                // started. Its result comes back as PLAYLIST_EXPANDED.
                refreshPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast11067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    setupAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist was handed over, ending the spinner that
                // refreshPlaylist started.
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException when the extra is not the exact
                    // name of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Only an expand failure ends the spinner; other error statuses leave the
                    // refresh state as it is.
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

    /**
     * Mirrors playback broadcasts from the audio service into the rows, seek bar, time label and
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's list. This keeps
            // another playlist's progress from moving this seek bar or redrawing these rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // A state change can affect any row's play or pause indicator, so all rows are
                // rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position, 0 when the extra is missing, drives the seek bar. Formatted by
                    // TimeFormatter.formatMillis, it also drives the time label, which is looked
                    // up only on first use.
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Shown in the title field. setTrackTitle also stores it in statusText, so it
                // survives recreation.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps rows in step with the download cache service and reports deletions and errors to the
     * user.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any cache status change may alter a row's download indicator, so the whole list
                // is rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                       "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // A -1 index means the URI is not in this list, so only deletions of this
                    // playlist's files produce the toast.
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast11067.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Reacts only to the two cache files this screen selects and merges; loads of
                // other files are ignored. A fresh CacheRefreshTask then checks the loaded entries
                // against files on storage, and the rows are rebound at once with the loaded
                // state.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast11067_cache.dat"))) {

                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11067.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through serviceRef, and the result is checked for null
            // before any playlist work.
            audioService = (AudioService)binder.serviceRef.get();

            audioBound = true;

            // Three cases. A service with no list or an empty one takes ours. A service playing
            // the same list keeps it, and its copy replaces ours, so both share one current index
            // and playback state. A service playing another list is left untouched, and this
            // screen only watches.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();

                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // The existing playlist is null or empty;
                    // give the service our playlist.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(existingPlaylist)) {
                    // The existing playlist is the same as ours;
                    // use the service's copy.

                    playlist = existingPlaylist;
                    // In both attached cases playerType is set to 2 and caching is enabled,
                    // matching the PLAYER_TYPE extra that play intents from this screen carry.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // Reconciles cache entries now that the list and the service's current track are
                // known.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // If the auto-play track is set to a valid
                // track, play it.

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Both markers are cleared, so a later reconnect, for example after onStop and
                    // onStart, does not start the track again.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // An auto-play request without a specific track starts from the first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Called even when no playlist exists yet, so the menu reflects the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService, loads this screen's cache data and wires it into the
     * adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // Selects the shared cache file and merges this screen's own file into it. LOADED
            // broadcasts for these two names make the cache receiver start another refresh.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11067_cache.dat");

            // Caching is switched on only when the service is playing this screen's list.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Running the current playlist
                    audioService.setCacheEnabled(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // The service itself is passed as the cache snapshot, so rows read live cache
                // state.
                adapter.setCacheSnapshot(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears every link to the lost cache service, so rows stop querying it.
            cacheBound = false;

            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot)null);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings reported for analytics.
        return getString(R.string.Podcast11067_activity_title);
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
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses to open the system write-settings
        // screen. canWriteSettings is queried again rather than relying on resultCode. If access
        // now exists, the saved type and track go on to startSetTrackAs, which still has to pass
        // the storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    startSetTrackAs(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Without write access the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // super is called for every request code, including 50, so the base class still sees all
        // results.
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
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so pressing play takes
                    // over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   Podcast11067.this,
                                                   audioService.getClass());
                    // Starts from the list's current index, or 0 when there is no list. The action
                    // goes out through startService, so playback is not tied to this screen's
                    // binding.
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11067");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    Podcast11067.this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Podcast11067.this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service moves the track itself. Otherwise
                // only the local cursor moves and the rows are redrawn, which changes the
                // highlighted track without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null,
                                                   Podcast11067.this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast11067.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null,
                                                   Podcast11067.this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast11067.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and anything else becomes
                // SEQUENTIAL. With no playlist, the starting mode comes from getShuffleMode.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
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
                // The service's copy is updated too while it plays this list. When both references
                // point to one object, this writes the same field twice.
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A null mode counts as OFF. Each tap steps OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, and setRepeatMode also stores the choice and shows the message.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // INVALID_POSITION is -1; such items are not row actions and go to super.
        if (id == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // Groups 1 to 3 share one flow. Without system write-settings access the user is first
            // sent to that screen; otherwise startSetTrackAs checks storage permission. The group
            // number is reused as the permission request code, which onRequestPermissionsResult
            // maps back to a ringtone type.
            if (canSetRingtone) {
                // Set as ringtone.
                if (canWriteSettings()) {
                    startSetTrackAs(1, id);
                } else {
                    requestWriteSettings(1, id);
                }
            }
            break;
        case 2:
            if (canSetNotification) {
                // Set as notification sound.
                if (canWriteSettings()) {
                    startSetTrackAs(2, id);
                } else {
                    requestWriteSettings(2, id);
                }
            }
            break;
        case 3:
            if (canSetAlarm) {
                // Set as alarm.
                if (canWriteSettings()) {
                    startSetTrackAs(3, id);
                } else {
                    requestWriteSettings(3, id);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                // Share audio.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(id);
                    if (selectedTrack != null) {
                        // The share text comes from describeTrack, which formats the track and
                        // wraps it in the listening_to string.
                        String trackInfo = describeTrack(selectedTrack);
                        if (trackInfo.length() == 0) {
                            trackInfo =
                                getString(R.string.listening_to,
                                          AppUtils.getAppName(this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6:
            // Show info.
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(id);
                if (selectedTrack != null) {
                    // The track is stored before the progress dialog is shown, because
                    // onPrepareDialog reads pendingInfoTrack to start the lookup.
                    pendingInfoTrack = selectedTrack;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: {
            // Download and play
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(id);
                // Downloads are offered only for remote tracks that are not live streams.
                if (selectedTrack != null && selectedTrack.isRemote() &&
                        !selectedTrack.type.isLiveStream()) {
                    // A fresh request code per download keeps each PendingIntent distinct.
                    // PendingIntent treats intents that differ only in extras as equal, so a
                    // shared code could hand back an earlier PendingIntent carrying another
                    // track's extras.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoplayIntent =
                            buildPlayPendingIntent(this,
                                                   playlist,
                                                   id,
                                                   selectedTrack.title,
                                                   requestCode);
                    // A null PendingIntent means the play request could not be built, and the user
                    // is told the audio service could not start.
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same URI and autoplay target travel in a DOWNLOAD intent that starts
                            // the service.
                            audioCacheService.downloadFile(
                                selectedTrack.uri,
                                false,
                                true,
                                autoplayIntent);
                        } else {
                            Intent intent =
                                    new Intent(
                                        "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                            selectedTrack.uri);
                            intent.putExtra(
                                "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                                true);
                            intent.putExtra(
                                "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                autoplayIntent);

                            startService(intent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast11067");
                    } else {
                        Toast.makeText(Podcast11067.this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12: {
            // Download
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(id);
                if (selectedTrack != null && selectedTrack.isRemote() &&
                        !selectedTrack.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        // Same two paths as above, without an autoplay target.
                        audioCacheService.downloadFile(selectedTrack.uri, false);
                    } else {
                        Intent intent =
                                new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        selectedTrack.uri);
                        intent.putExtra(
                            "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                            false);

                        startService(intent);
                    }
                }
            }
            break;
        }
        case 13: {
            // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedTrack = playlist.getItem(id);
                if (selectedTrack != null) {
                    // Cancelling needs the bound cache service; without it the item does nothing.
                    audioCacheService.cancelDownload(selectedTrack.uri);
                }
            }
            break;
        }
        case 14:
        case 15: {
            // Stream or play
            playTrack(id);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast11067");
            break;
        }
        case 16: {
            // Pause
            boolean haveTrack = false;
            // Pause and stop act only when the row is the service's current track of this list.
            // Otherwise the item is consumed without effect.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(
                        audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(id)) {
                    haveTrack = true;
                }
            }
            if (haveTrack) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                   Podcast11067.this,
                                   audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }
        case 17: {
            // Stop
            boolean haveTrack = false;
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(
                        audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(id)) {
                    haveTrack = true;
                }
            }
            if (haveTrack) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                   Podcast11067.this,
                                   audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        case 18: {
            // Rewind
            boolean handled = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // For the track the service is on, playback seeks to 0 and the saved progress
                    // is reset. For any other track only the saved progress is reset, so playTrack
                    // later reads 0 as its resume point.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getUri(id), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(
                        playlist.getUri(id), 0);
                    handled = true;
                }

                // Rows are redrawn only if something was reset, so progress indicators update.
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case 19: {
            // Delete from cache
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(id);
                if (selectedTrack != null) {
                    if (audioCacheService != null) {
                        // Deletion goes directly to a bound cache service or through a DELETE
                        // intent. The cache receiver shows a toast when a DELETED broadcast for a
                        // URI in this list arrives.
                        audioCacheService.deleteCachedFile(selectedTrack.uri);
                    } else {
                        Intent intent =
                                new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        selectedTrack.uri);

                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            // Unknown groups go to super. Every group handled above returns true, even when its
            // conditions stopped it from acting.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11067_activity_title);

        pendingAutoPlay = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, and the layout manager is kept so saveListState can read the
        // first fully visible row.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor(this);
        }

        // True when a track info dialog or lookup was active before recreation. Further down, it
        // lowers the playlist's maximum age to 0.
        boolean trackInfoGotten = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoGotten = showingTrackInfo;
            // The key spelling LastBad7Html must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoTrack != null) {
                trackInfoGotten = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Re-applies the saved status text, so an earlier error message stays in the
                // title.
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent carries no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading this list, no second load starts. A fresh launch then
        // only recomputes whether the list is expandable, and the spinner resumes when an expand
        // is underway.
        if (!Podcast11067_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11067_track_types,
                    R.array.Podcast11067_track_files);

            if (playlistExpandable) {
                // Load the saved playlist.

                needRefresh = true;
                // Passes 0 ms instead of 86,400,000 ms (24 h) as MAX_AGE_MILLISECS when info was
                // being shown. The list then arrives through PLAYLIST_LOADED, or through
                // PLAYLIST_NOT_LOADED, which starts an expand.
                long maxAgeMillisecs = (trackInfoGotten || showingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // We can make the playlist from the track arrays
                // defined in the string resources file.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built with the same id, type, repeat mode and episode class that refreshPlaylist
                // gives its expander.
                expander.id = "Podcast11067/podcast_playlist_35";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Podcast11067_track_files,
                        R.array.Podcast11067_track_titles,
                        R.array.Podcast11067_track_descriptions,
                        R.array.Podcast11067_track_types);
                tracks.type = Playlist.PlaylistType.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11067_Episode";
                // This path is synchronous: the list exists before onCreate returns, and the
                // adapter is set at once.
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // After recreation the restored flags are kept; they are only recomputed on a fresh
            // launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast11067_track_types,
                        R.array.Podcast11067_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast11067_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
     * matching the same request code and intent is returned as it was, which is why callers pass a
     * fresh code from RequestCodes.next.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int index,
                                                String title,
                                                int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a list is given, the manager's action prefix and the title when non-empty.
     * It also carries a PendingIntent that asks the playlist manager to load
     * Podcast11067_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null,
                                   context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast11067_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast11067_PlaylistManager.createLoadIntent(context, "Podcast11067_playlist.json");

        // Its own request code from RequestCodes.next keeps the load PendingIntent separate from
        // the play PendingIntent built around this intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(),
                loadIntent, 0);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        Context context = this;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated without a parent and kept in infoDialogView, so onPrepareDialog can fill
            // the fields and onSaveInstanceState can read the scroll offset.
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the dialog is not rebuilt
                            // after the next recreation.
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
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup with interruption, drops the pending
                        // track and removes the dialog. The next showDialog therefore creates a
                        // new dialog and starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is pinned as an action with its icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable lists. refreshItem is then captured for the spinner,
        // and a deferred spinner is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class reports a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.preferences: {
            Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(settingsIntent);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                   Podcast11067.this,
                                   audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.share:
            // While the service is active, the share text is listening_to with the now-playing
            // text, unless that text is empty or the no_track placeholder, followed by a space and
            // the current URI. For text T and URI U this gives the listening_to string of T, a
            // space, then U.
            String trackInfo = "";
            if (audioService != null && audioService.isActive()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 &&
                        !name.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, name);
                }

                AudioItem track = audioService.getCurrentItem();
                if (track != null) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                trackInfo = describeTrack(track);
            }

            // With nothing to describe, the text falls back to listening_to with the app name.
            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

            startActivity(shareIntent);
            break;
        case R.id.refresh: {
            // The scroll position is stored first, so setupAdapter can restore it when the
            // expanded list arrives.
            saveListState();
            refreshPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast11067");
            break;
        }
        case R.id.goto_current_track: {
            boolean gotCurrentTrack = false;
            // Opens the episode screen only when the service plays this list and the list has a
            // current index. The list is handed over through the manager's static slot.
            if (playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (matchingPlaylist && currentIndex != -1) {
                    gotCurrentTrack = true;

                    Intent intent = new Intent(this, Podcast11067_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast11067_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }
            if (!gotCurrentTrack) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            // handled stays false, so super also sees the shuffle items.
            handled = false;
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
            handled = false;
            break;
        }
        case R.id.repeat_mode_all:
            // Repeat items count as handled only with a playlist, and the null message skips the
            // toast.
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_single:
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_off:
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the list's playback state and index each time the screen
        // leaves the foreground.
        saveListState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled only while showingTrackInfo is true. For each section, the
            // heading, rule and text are shown when its text is non-empty and set to GONE
            // otherwise, so empty sections take no space.
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    // Title
                    TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                          trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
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

                    // Album
                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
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

                    // Year
                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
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

                    // Shoutcast
                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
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

                    // Description
                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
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

                            final ScrollView scrollView =
                                (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the restored text has been
                                // laid out; scrolling before layout would stop at 0.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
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
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            // Copies the pending track and starts the lookup that fits it: stream metadata for
            // live streams, asset info for packaged files, and stream info for other URIs.
            final AudioItem pendingTrack = pendingInfoTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (isNewBadHtml(pendingTrack.uri)) {
                        // Streams already known to return bad HTML are
                        // not queried again.

                        pendingInfoTrack = pendingTrack;
                        // A failed query marks this stream URI as bad, so the next info request for
                        // it skips the network.
                        Downloader downloader = new Downloader(new Podcast11067TrackDownloadListener(this, pendingTrack));
                        // Kept in infoTask, so the progress dialog's cancel can stop it.
                        infoTask = downloader;
                        downloader.execute(new String[]{pendingTrack.uri});
                    } else {
                        // No network call is made. An empty result is handed on at once, so the
                        // dialog shows only the item's own title and description.
                        showTrackInfo(pendingTrack, DownloadResult.empty());
                    }
                } else {
                    pendingInfoTrack = pendingTrack;
                    TrackInfoListener listener = new Podcast11067TrackInfoListener(this, pendingTrack);

                    // Asset paths get the playlist folder as a prefix when it is non-empty. Folder
                    // audio and file a.mp3 give audio/a.mp3; an empty folder leaves a.mp3.
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            final String filename = pendingTrack.uri;
                            String assetPath = playlist.folder;
                            String fullFilename = assetPath != null && !"".equals(assetPath) ?
                                                      assetPath + "/" + filename :
                                                      filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the dialog
                            // shows the item alone. The post defers it until this prepare call has
                            // returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast11067ShowTrackInfoTask(this, pendingTrack));
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{pendingTrack.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track, for example after a cancel during recreation, the
                // progress dialog is removed with an error toast once the current showDialog call
                // finishes.
                handler.post(new Podcast11067ErrorRunnable(this));
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matchingPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus =
                    Podcast11067_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoTrack);
        }
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind is skipped when already bound or already requested, and the PLAYER_TYPE extra
        // travels with the bind intent.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioStartIntent =
                    new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START",
                               null,
                               this,
                               AudioService.class);
            audioStartIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheStartIntent =
                    new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
                               null,
                               getApplicationContext(),
                               AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // When already bound, the same two cache files are selected and merged again, as on
            // first connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11067_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter audioCacheFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT; intents sent without categories still
            // match it.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding this list.
            if (!Podcast11067_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter is cut off from the cache service before unbinding.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }

        // Runs before audioCacheService is nulled below, so the save request still receives the
        // bound instance when there is one.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedSwatch, int colorScheme) {
        // -1 means no swatch, and the previous value is kept.
        if (mutedSwatch != -1) {
            currentSwatch = mutedSwatch;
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
     * Stores the text for the saved state and shows it in the title view, which is found on first
     * use.
     */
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
     * Sets the list's current index and fetches the item from the adapter. When both the item and
     * the service exist, it hands the list to the service and sends a PLAY intent. Without an
     * adapter or a bound service, the index still moves but nothing plays.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playTrack = adapter != null ?
                adapter.getItem(trackPosition) :
                null;

        if (playTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Podcast11067.this,
                                           audioService.getClass());
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackPosition);

            if (audioCacheService != null) {
                // Resume point from the cache. A progress of 42000 adds SEEK_TO 42000; a negative
                // value adds no extra and leaves the start position to the service.
                int playPosition = audioCacheService.getProgress(playTrack.uri);
                if (playPosition >= 0) {
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", playPosition);
                }
            }

            startService(playIntent);

            // The title view is dropped so it is looked up again.
            trackTitleView = null;

            // When the service is not bound yet, the play intent is also used to bind, so the
            // connection callback later attaches the list.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds "title (album, artist, date) URI", leaving out empty parts, and drops the brackets
     * when all three are empty; the result is then wrapped in the listening_to string. Title Ep,
     * artist A and date D give Ep (A, D') followed by a space and the URI, where D' is D formatted
     * with an abbreviated month. Without a title only the URI is used.
     */
    private String describeTrack(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String dateString = track.date;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = dateString != null && dateString.length() > 0;
            if (hasTitle) {
                String noFileTrackInfo = title;

                if (hasAlbum || hasArtist || hasDate) {
                    noFileTrackInfo += " (";
                    if (hasAlbum) {
                        noFileTrackInfo += album;

                        if (hasArtist) {
                            noFileTrackInfo += ", " + artist;
                        }

                        if (hasDate) {
                            // DateParser turns the stored date string into a Date, which DateUtils
                            // formats as a date with an abbreviated month.
                            Date date = DateParser.parse(dateString);
                            noFileTrackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                               DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        noFileTrackInfo += artist;
                        if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            noFileTrackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                               DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        noFileTrackInfo += DateUtils.formatDateTime(this, date.getTime(),
                                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    noFileTrackInfo += ")";
                }

                // The title is non-empty here, so a space always separates it from the URI.
                if (noFileTrackInfo.length() > 0) {
                    noFileTrackInfo += " ";
                }
                noFileTrackInfo += track.uri;
                trackInfo = noFileTrackInfo;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }
        // Even an empty description is wrapped, so the returned text is the listening_to string in
        // every case.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request, then checks storage permission. With it the track is set at once.
     * Without it the user may first see an explanation, and requestPermissions is called with the
     * type as request code so onRequestPermissionsResult can finish the job.
     */
    private void startSetTrackAs(int requestType, int track) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = track;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(Podcast11067.this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast11067.this, permission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is read when the button is pressed; it
                                    // equals requestType unless another request replaced it in the
                                    // meantime.
                                    ActivityCompat.requestPermissions(
                                            Podcast11067.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // The negative button, or any other, drops the pending
                                    // request.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{permission},
                                                  requestType);
            }
        } else {
            switch (requestType) {
            case 1:
                setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the request and asks whether to open the system screen that grants write access to
     * settings. The result returns to onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestType, int track) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = track;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the screen on this app's own toggle.
                            intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and switches on which one was pressed; the cancel listener
     * covers the dialog being cancelled.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream. A ringtone also needs telephony. Each failure shows its
     * toast and stops; otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void setTrackAs(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without telephony; notification and alarm
                    // sounds pass this check.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item itself goes into the intent, along with the playlist folder that
                    // asset paths are built from.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                    startService(intent);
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
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Applies the mode to the service and the list and stores its name under REPEAT_MODE with a
     * synchronous commit. The message is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences =
                getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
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

    // Hands a freshly loaded playlist to the service, keeping the
    // service's current track and player state when it plays the same
    // playlist.
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list is the one already shown, there is nothing to reconcile
                // and only the playback state is copied. If it is a different playlist altogether,
                // the method returns before attaching anything.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the item there is the track the service is
                    // on. Otherwise the track is searched for in the new list, first by item
                    // equality and then by URI, giving -1 if it is not found. For example, if the
                    // item at the service's index 4 is not its current track, and that track sits
                    // at index 6 of the new list, the new index becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                               audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid for the new list, including -1, leaves the list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the rows show the service's play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load Podcast11067_playlist.json with the given maximum age. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.LOAD", null,
                                   this, Podcast11067_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11067_playlist.json");
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Copies the service position to the seek bar and time label and reschedules itself every 1000
     * ms while the service is playing. Once playback stops, no further run is posted and the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int playPosition = audioService.getPosition();
                        // A position of -1 shows 0:00; the seek bar receives -1, which SeekBar
                        // clamps to its minimum.
                        if (playPosition != -1) {
                            seekBar.setProgress(playPosition);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatMillis(playPosition));
                            }
                        } else {
                            seekBar.setProgress(playPosition);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties each run to that view's message queue.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Creates the adapter on first use, or gives the existing one the current list and cache. It
     * then restores the scroll position and consumes a pending auto-play if the service is bound.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, audioCacheService, R.layout.podcast_list_row_podcast11067));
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

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The auto-play track starts only when the service is stopped, or paused on
                // another list, so playback already going on is not cut into. The markers are
                // cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, so lists built, loaded or expanded here start unshuffled.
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
     * Scrolls to the row index that saveListState stored in this activity's private preferences,
     * or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and the current index are stored together with
                        // the scroll position in one commit.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }

            }
        }
    }

    /**
     * True only when the service is bound and reports the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item is not there yet, the request is stored in refreshProgressActive and
     * started by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressActive = false;
    }

    /**
     * Places a list built from an expander with no tracks added into the manager's static slot. It
     * then sends EXPAND with the four resource array ids, the playlist file name and
     * SAVE_AFTER_EXPANDING. The expanded list comes back through PLAYLIST_EXPANDED, which also
     * stops the spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast11067_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11067/podcast_playlist_35";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11067_Episode";

        Podcast11067_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast11067_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast11067_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast11067_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast11067_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                        "Podcast11067_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The list goes into the manager's static slot before SAVE is sent, the same hand-off used for
     * expanding and for opening episodes.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11067.PlaylistManager.action.SAVE", null,
                                   this, Podcast11067_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11067_playlist.json");

        Podcast11067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int currentRow) {
        if (currentRow < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast11067_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", currentRow);
        Podcast11067_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int currentRow) {
        if (playlist != null && playlist.isValidIndex(currentRow)) {
            AudioItem item = playlist.getItem(currentRow);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean playing = true;

                if (item != null && item.isRemote() && !item.isLocal()
                        && !audioCacheService.isCached(item.uri)) {
                    if (downloadsEnabled) {
                        boolean showPlayDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                            // Download items are hidden while the track is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while it is
                            // streaming.
                            showPlayDownload = cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (showPlayDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, currentRow, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, currentRow, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, currentRow, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, currentRow, 0, R.string.audio_context_menu_stream);
                    }

                    // playing ends up true only when this row is the service's current track of
                    // this list.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(currentRow)) {
                        playing = false;
                    }

                    if (playing && audioService.isPlaying()) {
                        menu.add(16, currentRow, 0, R.string.audio_context_menu_pause);
                    }

                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, currentRow, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a position above 0 for the active track, or saved cache
                        // progress above 0 for any other track.
                        if (audioService != null && (audioService.getPosition() > 0)) {
                            menu.add(18, currentRow, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, currentRow, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(currentRow)) {
                        playing = false;
                    }

                    // The state comes from the list. attachPlaylist copies it from the service,
                    // and on connect the service's own copy may replace the list.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playing || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, currentRow, 0, R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, currentRow, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, currentRow, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && (audioService.getPosition() > 0)) {
                            menu.add(18, currentRow, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, currentRow, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, currentRow, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(6, currentRow, 0, R.string.track_info);
            if (shareEnabled) {
                menu.add(4, currentRow, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clears the lookup fields at once, then posts the UI work so it runs after the current
     * callback. The posted work removes the progress dialog, fills the info fields from the result
     * or from the item alone, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem pendingTrack,
                               final DownloadResult result) {
        infoTask = null;
        pendingInfoTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // A non-empty result adds the song title below the track title after a
                        // blank line. It also builds the server block, one item per line: online
                        // or offline status, listeners, peak, maximum and bitrate.
                        if (result != null && result != DownloadResult.empty()) {
                            String newline = System.getProperty("line.separator");

                            String title = pendingTrack.title;
                            String resultTitle = result.getSongTitle();
                            if (resultTitle.length() > 0) {
                                title += newline + newline + resultTitle;
                            }

                            trackInfoTitle = title;

                            // A status of 0 reads as offline; any other value reads as online.
                            String shoutcast = getString(result.status != 0 ?
                                                                 R.string.metadata_status_online :
                                                                 R.string.metadata_status_offline);

                            shoutcast += newline +
                                    getString(R.string.metadata_current_listeners,
                                              result.currentListeners,
                                              result.uniqueListeners);

                            shoutcast += newline +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners);

                            shoutcast += newline +
                                    getString(R.string.metadata_max_listeners, result.maxListeners);

                            shoutcast += newline +
                                    getString(R.string.metadata_bitrate, result.bitrate);

                            trackInfoShoutcast = shoutcast;
                        } else {
                            trackInfoTitle = pendingTrack.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are cleared, so their sections are hidden in the
                        // dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = pendingTrack.description;

                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(pendingTrack.uri);
                    }
                });
        }
    }

    /** The info dialog that is about to show starts scrolled to the top. */
    void updateTrackInfoView() {
        infoScrollY = 0;
    }

    /** Drops the finished lookup, so the progress dialog's cancel no longer cancels it. */
    void clearPendingTrackState() {
        infoTask = null;
        pendingInfoTrack = null;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null any URI gives
     * true, and the same URI as lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Texts shown by the info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Reconciles this list's cache entries, off the main thread, with files on storage and with
     * the service's play state. A true result means something changed, and the rows are redrawn.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean dirty = false;
            // A local copy is taken because onStop nulls the field on the main thread while the
            // loop may still be running.
            final AudioCacheService audioCacheService = Podcast11067.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean externalstorage = StorageUtils.isStorageAvailable();
                boolean queueCacheDownloads = StorageUtils.isStorageAvailable();

                if (audioService != null) {
                    boolean runningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentTrack = runningPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int numtracks = playlist.size();
                    for (int trackNumber = 0; trackNumber < numtracks; ++trackNumber) {
                        // Cancellation is checked for each track, so onStop's cancel ends the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A pinned entry whose file is gone is unpinned. A downloaded but
                                // unpinned entry is pinned if its file exists and reset to NONE if
                                // not. File checks need storage and a non-empty file name; without
                                // them the file counts as missing.
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (externalstorage &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (externalstorage &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start their download again when storage is
                                // available, for remote tracks that are not live streams.
                                if (queueCacheDownloads &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.downloadFile(track.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on a track that is not the service's
                                    // current one is reset to STOPPED.
                                    if (!runningPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (runningPlaylist) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            dirty = true;
                                        } else {
                                            audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            dirty = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and play states are left
                    // as they are.
                    int numtracks = playlist.size();
                    for (int trackNumber = 0; trackNumber < numtracks; ++trackNumber) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null) {
                            String uri = track.uri;

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (externalstorage &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (externalstorage &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
