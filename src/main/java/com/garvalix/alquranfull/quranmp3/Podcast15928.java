/*
 * Shows a podcast playlist in a RecyclerView and drives its playback through a bound AudioService
 * and its downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Podcast15928_PlaylistManager, which passes the
 * list back through a static slot (setLoadedPlaylist/getLoadedPlaylist) plus a local broadcast.
 * onStart binds both services and registers four local receivers, and onStop saves state, unbinds
 * and unregisters, so the service fields can be null in between and most code checks them. When a
 * service connects, a CacheStateTask reconciles cache entries with files on storage and with the
 * player's current item, then refreshes the rows.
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

public class Podcast15928 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate under the same
     * constant, so both sides stay in step; changing a literal makes restoration miss values saved
     * under the former key.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Keys for the activity's own getPreferences file: listIndex is written by saveListPosition
     * and read by restoreListPosition, while currentTrack and playerState are only written here.
     * REPEAT_MODE goes into the separate preferences file named inside applyRepeatMode.
     */
    private static final String PREF_KEY_PLAYLIST_INDEX = "listIndex";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Cache index files: cacheConnection and onStart select the first as the cache service's file
     * and then merge the second into it, and AudioCacheServiceReceiver starts a reconcile pass
     * only when a LOADED broadcast names one of these two.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CACHE_FILE_NAME_4 = "Podcast15928_cache.dat";
    /**
     * Name of the saved playlist file; loadPlaylist, expandPlaylist, savePlaylistState and the
     * reload PendingIntent built in playIntent all pass this same name to the playlist manager.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast15928_playlist.json";
    /**
     * -1 marks "no ringtone request pending" in pendingRequestCode and pendingTrackIndex;
     * onActivityResult resumes a request only when both fields differ from it. The three type
     * constants are the RingtoneManager values that setRingtone forwards to SetRingtoneService and
     * describeRingtoneType turns into text.
     */
    private static final int RINGTONE_NONE = -1;
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_SOUND = RingtoneManager.TYPE_ALARM;
    /**
     * Request codes handed to requestPermissions; onRequestPermissionsResult switches on them to
     * pick the ringtone type, and trySetRingtone switches on the same values when the permission
     * is already held.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as group
     * and the row position as item id, and onContextItemSelected dispatches on the group. They
     * share the numbers 1 to 3 with the permission codes above, but are only compared against menu
     * group ids.
     */
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_TYPE_ALARM_SOUND = 3;
    private static final int REQUEST_TYPE_SHARE = 4;
    private static final int REQUEST_TYPE_TRACK_INFO = 6;
    private static final int AUDIO_REQUEST_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_REQUEST_TYPE_DOWNLOAD = 12;
    private static final int AUDIO_REQUEST_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_REQUEST_TYPE_STREAM = 14;
    private static final int AUDIO_REQUEST_TYPE_PLAY = 15;
    private static final int AUDIO_REQUEST_TYPE_PAUSE = 16;
    private static final int AUDIO_REQUEST_TYPE_STOP = 17;
    private static final int AUDIO_REQUEST_TYPE_REWIND = 18;
    private static final int AUDIO_REQUEST_TYPE_DELETE = 19;
    /**
     * Code for the system write-settings screen opened by requestWriteSettingsPermission and
     * checked in onActivityResult; the two dialog ids key the managed dialogs built in
     * onCreateDialog and filled in onPrepareDialog.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Play mode written into audioService.playerType and into PLAYER_TYPE extras at the places
     * where this screen hands the player a playlist or a play request; the preference read into
     * playerType in onStart is not what gets sent.
     */
    private static final int DEFAULT_PLAY_MODE = 2;
    /**
     * Static switch read by onCreateItemContextMenu; when false, the Download and
     * Download-and-play entries are left out while the other entries stay.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; the paths that send intents
     * to the player or read its state check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set before bindService and reset in onStop after unbinding, so an
     * onStart that runs while the first bind is still connecting does not bind twice; cacheBound
     * turns true only in cacheConnection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart registers the four receivers on it and onStop unregisters
     * them, so the receivers only hear broadcasts while the activity is started.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the latest reconcile pass; each start creates a new task because an AsyncTask instance
     * runs only once, and onStop cancels whichever one this field points at.
     */
    private Podcast15928.CacheStateTask cacheStateTask;
    /**
     * Inflated in onCreateDialog for the track info dialog, filled by onPrepareDialog and read in
     * onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog; setTrackInfo fills the strings,
     * onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable, and when onCreate finds it restored it loads the playlist with a max age of 0
     * instead of a day.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored in onCreate and saved in onSaveInstanceState; isNewHtml compares item URIs against
     * it, and a match makes onPrepareDialog show a live stream's info without fetching it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is handled by the playlist manager rather than built straight from
     * resources; it gates the save in onStop and the reload in onRestart, and it is carried in the
     * saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the player are ready; onCreate sets it
     * false, and refreshAdapter and audioConnection clear it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Progress-animation handshake: when startRefreshAnimation runs before the options menu
     * exists, refreshMenuItem is null and startProgressWhenReady records the request, which
     * onCreateOptionsMenu then carries out.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; OK and cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and it survives recreation through
     * the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list; audioConnection may swap in the player's own instance when it holds the
     * same playlist, so both then share one object.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color, which the share
     * fallbacks pass to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Ringtone request carried across the permission and settings round trips; both fields go back
     * to RINGTONE_NONE when a request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by the shuffle and repeat toggles, so quick repeated taps replace its
     * text instead of queueing a toast per tap.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * audioBound is true only between connection and unbind or disconnection; audioBindRequested
     * is set before bindService so onStart does not bind again while a bind is pending, and onStop
     * resets both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to switch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binding completes: it merges this screen's playlist with
     * whatever the player already holds, starts a cache reconcile pass and plays any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final
        IBinder binder) {
            // A null service from the reference skips the playlist work below, but the menu is
            // still invalidated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three outcomes: a player with no or an empty playlist receives ours; a player
                // holding the same playlist wins and its instance replaces ours, so the rows show
                // its current index and playback state; a player holding some other playlist is
                // left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAY_MODE;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = DEFAULT_PLAY_MODE;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A pass started here sees audioService set, so it can mark the playing or paused
                // row.
                cacheStateTask = new Podcast15928.CacheStateTask();
                if (cacheStateTask != null) {
                    cacheStateTask.execute();
                }
                // An explicit track from the launching intent takes precedence over autoPlayFirst,
                // and both are cleared so a later reconnection does not replay. Unlike
                // refreshAdapter, this path plays without checking whether the player is already
                // busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can recompute the go-to-current-track item
            // now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final
        IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The primary cache file is selected first and the second file merged into it; a load
            // ends in a LOADED broadcast that AudioCacheServiceReceiver answers with another
            // reconcile pass.
            audioCacheService.selectFile(CACHE_FILE_NAME);
            audioCacheService.loadAndMerge(CACHE_FILE_NAME_4);
            // Caching is switched on in the player only when it is playing this same playlist, so
            // another screen's playback settings stay untouched.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter reads download states from the cache service directly, so rows can show
            // cached, queued or downloading marks.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            cacheStateTask = new Podcast15928.CacheStateTask();
            if (cacheStateTask != null) {
                cacheStateTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The adapter loses its snapshot so rows stop reading a service that has gone away.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Called by BlinkTimer; each run applies blinkVisible and then flips it, so the time
            // text alternates between shown and hidden from one run to the next.
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the player; a position of -1 means none and
     * shows 0:00, and SeekBar clamps the negative progress to its minimum. It re-posts itself
     * every 1000 ms on the seek bar only while the player is playing, so it stops on its own after
     * a pause or stop and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache index with storage and with the player on a background thread and
     * returns whether any row changed. doInBackground reads activity fields directly, and
     * onPostExecute redraws the adapter only when something changed and the task was not
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        public CacheStateTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean needRefresh = false;
            final AudioCacheService audioCacheService = Podcast15928.this.audioCacheService;
            // Without both the playlist and the cache service there is nothing to reconcile, and
            // false is returned.
            if (playlist != null && audioCacheService != null) {
                // Storage state is read once per pass; queued downloads resume only while storage
                // is available.
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                boolean resumeDownloads = StorageUtils.isStorageAvailable();
                // With a player bound, statuses are also matched to its current item; without one
                // only pins and DOWNLOADED entries are checked.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, isCurrentPlaylist is false and the
                    // checks below treat no row as current.
                    AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
                        // Checked per item so onStop's cancel(true) ends the loop early; AsyncTask
                        // then calls onCancelled instead of onPostExecute.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // Pin rule: a pinned entry whose storage is unmounted or whose
                                // file is gone loses its pin; an unpinned DOWNLOADED entry is
                                // pinned if its file exists and reset to NONE otherwise. Example:
                                // DOWNLOADED with the file present becomes pinned and marks the
                                // list for refresh.
                                if (cacheItem.pinned) {
                                    if (!externalStorageMounted || !isFileCached(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && isFileCached(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // A QUEUED entry left from earlier restarts its download when it
                                // is a remote, non-live item and storage is available.
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING status left on a row the player is
                                    // not on becomes STOPPED, so only the current row shows as
                                    // active.
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state continue skips it without marking a refresh.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(fromUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Player not bound: the same pin rule applies, with continue skipping rows
                    // that need no change so needRefresh is set only for real changes.
                    for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!externalStorageMounted || !isFileCached(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && isFileCached(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast does not meet
            // null.
            boolean needRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (needRefresh) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // The whole list is redrawn because the pass does not track which rows
                            // changed.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * PendingIntents that differ only in extras count as the same one, and flags 0 keeps the first
     * one's extras. Callers therefore pass a fresh request code (RequestCodes.next) for each
     * download-and-play request.
     */
    static PendingIntent playPendingIntent(final Context context, final Playlist playlist, final int position, final String fileName, final int requestCode) {
        Intent intent = playIntent(context, playlist, position, fileName);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }


    /**
     * Builds the explicit PLAY intent for AudioService: track index, play mode, playlist id when a
     * playlist is given, the manager's action prefix, the title when non-empty (callers pass the
     * item's title) and a PendingIntent asking the playlist manager to load PLAYLIST_FILE_NAME.
     */
    private static Intent playIntent(final Context context, final Playlist playlist, final int position, final String fileName) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", position);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", DEFAULT_PLAY_MODE);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast15928_PlaylistManager.getActionPrefix());
        if (fileName != null && !fileName.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", fileName);
        }
        Intent loadIntent = Podcast15928_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // The inner PendingIntent gets its own fresh request code too, so each play intent built
        // here carries a separate load PendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }


    /**
     * Builds share text as the title, an optional parenthesised "artist, album, date" group and
     * then the URI, skipping empty parts; with no title it falls back to the URI alone, or to an
     * empty string if that is empty too. The result is wrapped in the listening_to string.
     * Example: title "T", no artist, album "A", no date and URI "u" give "T (A) u".
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted by DateUtils
                            // as an abbreviated date in the device locale.
                            Date startDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, startDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                Date startDate = DateParser.parse(year);
                                description += ", " + DateUtils.formatDateTime(this, startDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date startDate = DateParser.parse(year);
                                description += DateUtils.formatDateTime(this, startDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }


    /**
     * Second step of setting a sound, after the write-settings check: the request is recorded in
     * the pending fields and WRITE_EXTERNAL_STORAGE is checked. If it is missing, a rationale
     * dialog or the system prompt follows and onRequestPermissionsResult finishes the job; if it
     * is held, setRingtone runs at once and the pending fields are cleared.
     */
    private void trySetRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The listener runs later, so it reads pendingRequestCode
                                        // rather than the parameter; the code it passes comes back
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast15928.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = RINGTONE_NONE;
                                        pendingTrackIndex = RINGTONE_NONE;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = RINGTONE_NONE;
                                        pendingTrackIndex = RINGTONE_NONE;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = RINGTONE_NONE;
                                pendingTrackIndex = RINGTONE_NONE;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission
                        .WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Maps the permission code to a RingtoneManager type; any other code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setRingtone(position, RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(position, NOTIFICATION_SOUND);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setRingtone(position, ALARM_SOUND);
                    break;
                }
                default: {
                }
            }
            pendingRequestCode = RINGTONE_NONE;
            pendingTrackIndex = RINGTONE_NONE;
        }
    }


    /**
     * Asks the playlist manager to load PLAYLIST_FILE_NAME with the given max age in milliseconds;
     * the outcome returns as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist. onCreate passes 0 while track info was showing or being
     * fetched and a day otherwise, and onRestart passes a day.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.action.LOAD", null,
                this, Podcast15928_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }


    /**
     * Clears the fetch markers at once, then posts the dialog swap to the main-thread handler: the
     * progress dialog is removed, the fields filled, the scroll reset to the top and the info
     * dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * Applies a repeat mode to the player, the local playlist and the SharedPreferences file named
     * below, committing synchronously, then shows the toast text if any. The options-menu paths
     * pass null, so they change the mode without a toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        String prefsName = "com.garvalix.alquranfull.quranmp3.SoundBoardActivity";
        SharedPreferences prefs =
                getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = PREF_KEY_REPEAT_MODE;
                String value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        // A null or empty text skips the toast; the cached Toast is created once and reused.
        if (toastText != null && toastText.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", duration);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }


    /**
     * Fills the fields the track info dialog shows. With a real download result the title gets the
     * song title after a blank line, and the shoutcast text lists online or offline status (status
     * != 0 reads as online), current and unique listeners, peak, max and bitrate, one per line;
     * otherwise the title stands alone and the shoutcast text is empty. Artist, album and year are
     * blanked in both cases, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        String description;
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
            description = getString(
                    result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    // true if the cache service has a file with the given name on storage
    private boolean isFileCached(final String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }


    /**
     * True when the sample is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null sample counts as new.
     */
    private boolean isNewHtml(final String contentSample) {
        boolean isNew = contentSample != null && !contentSample.equals(lastBadHtml);
        return isNew;
    }


    /**
     * First step where WRITE_SETTINGS needs a runtime grant: the request is recorded, and on OK
     * the system settings page for this package opens for a result; onActivityResult then checks
     * again and continues with trySetRingtone. Any other outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI makes the settings screen open on this
                                        // app's own entry.
                                        writeSettingsIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = RINGTONE_NONE;
                                        pendingTrackIndex = RINGTONE_NONE;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = RINGTONE_NONE;
                                        pendingTrackIndex = RINGTONE_NONE;
                                        break;
                                    }
                                }
                            }
                        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = RINGTONE_NONE;
                        pendingTrackIndex = RINGTONE_NONE;
                    }
                });
    }


    // keeps the playing position when the service already plays an equal playlist
    private void syncServicePlaylist(final Playlist newList) {
        // Callers assign the field before calling, so playlist and newList are the same object
        // here. If the player's list is neither identical to it nor the same playlist, the player
        // is left alone. Otherwise its current index is kept while it still points at its current
        // item, else that item is looked up in newList by item and then by URI. Example: player
        // index -1 with current item X at position 4 of newList sets index 4. The player then
        // receives newList.
        if (audioService != null && newList != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int playlistIndex = currentPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newList.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(playlistIndex)) {
                        newList.setCurrentIndex(playlistIndex);
                    }
                }
                // The state is copied whenever the service has any playlist, so rows and the
                // context menu, which read playlist.playbackState, show the service's Playing, Paused or
                // Stopped state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = DEFAULT_PLAY_MODE;
        }
    }


    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looked up
     * lazily because playTrack and onStop drop the cached view; if the layout has no such view
     * only the field changes.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }


    /**
     * Selects the index in the local playlist and fetches the item through the adapter, so nothing
     * plays before refreshAdapter has attached one. The player first receives this playlist, the
     * play mode and caching, then a play request for the index; if it is not bound, it is bound
     * with the same intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAY_MODE;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, Podcast15928.this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A negative progress means nothing is saved; otherwise the saved position travels
                // as SEEK_TO so playback resumes where it stopped.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropped so setStatusText looks the view up again.
            trackTitleText = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Validates and hands the job to SetRingtoneService: storage must be mounted, the playlist
     * present, the index valid and the item not a live stream. For the RINGTONE type isOnCellular
     * must also hold, while notification and alarm sounds skip that check. Each failure shows a
     * long toast; the service reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean onCellular = isOnCellular();
                        if (onCellular || ringtoneType != RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Turns a RingtoneManager type into its label for toast texts; any value other than the three
     * types throws IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String describeRingtoneType(final int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case NOTIFICATION_SOUND: {
                id = R.string.notification_sound;
                break;
            }
            case ALARM_SOUND: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }


    /**
     * Returns "podcast_event", built by lowercasing the fixed word.
     */
    private static String getEventName() {
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }


    /**
     * Starts a fresh expansion: an empty manual playlist with the id onCreate uses is placed in
     * the manager's static slot before the EXPAND intent goes out, and the intent carries the
     * resource array ids for files, titles, descriptions and types plus a request to save
     * afterwards. PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING, stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast15928_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Podcast15928/podcast_playlist_3";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15928_Episode";
        Podcast15928_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15928_track_files);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15928_track_titles);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15928_track_descriptions);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15928_track_types);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }


    /**
     * Attaches the adapter on first use, passing this activity for the context and listener roles;
     * later calls swap in the current playlist and, when bound, the cache service. After scrolling
     * back to the saved row it handles pending autoplay, starting a track only when the player is
     * stopped or paused on another playlist, so active playback is not cut off. Example: a player
     * paused on this same playlist clears autoPlayTrack without playing.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this, this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast15928));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }


    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the row saved by saveListPosition, defaulting to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void setCurrentTime(final String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }


    /**
     * Saves the first fully visible row, using 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's playback state name and current index, all committed
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_PLAYLIST_INDEX, lastIndex);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True when the player is bound and holds a playlist isSamePlaylist to ours, whether or not it
     * is actually playing; prev, next, shuffle and the player receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist =
                audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingPlaylist;
    }


    /**
     * From API 23 the WRITE_SETTINGS grant is checked at runtime; older versions have no runtime
     * check here, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }


    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE, so the
     * answer reflects whether the device has a phone radio rather than which network is in use.
     */
    private boolean isOnCellular() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isAGSM = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isAGSM;
    }


    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Swaps a progress view into the refresh item when it exists, otherwise defers the request to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clearing the flag as well keeps a menu built later from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Puts the current list in the manager's static slot before asking it to write
     * PLAYLIST_FILE_NAME; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.action.SAVE", null,
                this, Podcast15928_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast15928_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Opens the episode screen for the tapped row; negative positions, which RecyclerView reports
     * when a row has no position, are ignored. The episode screen reads the list from the
     * manager's static slot, CLEAR_TOP brings an existing episode screen forward and closes
     * screens above it, and the launch waits for AdLoader's interstitial handling.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15928_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15928_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.runAfterInterstitial(this,
                new EpisodeLauncher(this, intent));
    }


    /**
     * Builds the long-press menu with the action as group id and the row position as item id.
     * Remote items not yet cached get download, cancel, stream, pause, stop and rewind choices;
     * local or cached items get play, pause, stop, rewind and delete. Without a bound cache
     * service only track info and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent;
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        String fromUri = item.uri;
                        CacheItem.CacheState state;
                        // Download choices are offered unless the item is queued, downloading,
                        // downloaded or playing, and download-and-play is also hidden while
                        // streaming. Example: STREAMING shows only Download, while NONE shows
                        // both.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(AUDIO_REQUEST_TYPE_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_REQUEST_TYPE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fromUri = item.uri;
                    if (audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(AUDIO_REQUEST_TYPE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Stream is hidden while streaming, downloading, downloaded or playing, so
                    // unlike the download choices it stays available for a QUEUED item.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(AUDIO_REQUEST_TYPE_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the player holds this playlist and the row is its
                    // current index; pause needs it playing, stop needs it playing or paused, and
                    // rewind needs a position above 0. Other rows get rewind when a saved progress
                    // above 0 exists.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(AUDIO_REQUEST_TYPE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_REQUEST_TYPE_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(AUDIO_REQUEST_TYPE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_REQUEST_TYPE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch reads playlist.playbackState, copied from the player by
                    // syncServicePlaylist, instead of asking the player. Play is hidden only on
                    // the current row while Playing; Pause shows for Playing or Preparing, and
                    // Stop shows unless Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(AUDIO_REQUEST_TYPE_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(AUDIO_REQUEST_TYPE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(AUDIO_REQUEST_TYPE_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(AUDIO_REQUEST_TYPE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(AUDIO_REQUEST_TYPE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items that have a cached file.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(AUDIO_REQUEST_TYPE_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is added for every valid row; share only while shareEnabled is set.
            menu.add(REQUEST_TYPE_TRACK_INFO, position, 0, R.string.track_info);
            if (shareEnabled) {
                menu.add(REQUEST_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitleId = getString(R.string.Podcast15928_activity_title);
        return activityTitleId;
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
        // Reads the parent activity class names from a resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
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


    /**
     * Handles the return from the write-settings screen: if the grant is now present and a request
     * is pending, trySetRingtone continues with the storage permission step; if not, the request
     * is dropped. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final
    Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != RINGTONE_NONE && pendingTrackIndex != RINGTONE_NONE) {
                    trySetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = RINGTONE_NONE;
                pendingTrackIndex = RINGTONE_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the player, replacing whatever it held, and asks it to
            // play our current index; a -1 index is sent as it is.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAY_MODE;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, Podcast15928.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", DEFAULT_PLAY_MODE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15928");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the player whatever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, Podcast15928.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, Podcast15928.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the player holds this playlist it moves tracks itself; otherwise only the
                // local selection moves, no playback starts, and the rows are redrawn to show the
                // new selection.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, Podcast15928.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, Podcast15928.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String toastText;
                // Toggles between SEQUENTIAL and SHUFFLE on the local list and, when the player
                // holds the same playlist, on the player's list object; the choice is not written
                // to preferences.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(toastText);
                toast.show();
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing mode counting
                // as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = getString(R.string.repeating_current_song);
                        applyRepeatMode(repeatMode, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String toastText = getString(R.string.repeating_all_songs);
                        applyRepeatMode(repeatMode, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String toastText = getString(R.string.repeat_is_off);
                        applyRepeatMode(repeatMode, toastText);
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 and any group not
        // listed below go to super, while the listed groups return true.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound groups act only when their enabled flag is set; the write-settings grant
                // is checked first, then trySetRingtone handles the storage permission.
                case REQUEST_TYPE_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            trySetRingtone(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            trySetRingtone(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            trySetRingtone(PERMISSION_REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_SHARE: {
                    if (shareEnabled) {
                        // Shares a plain-text description of the row; an empty description falls
                        // back to the app name in the listening_to text.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }
                // Remote non-live items download with autoplay: a fresh request code keeps this
                // PendingIntent apart from earlier ones, and it goes to the cache service directly
                // when bound, or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
                case AUDIO_REQUEST_TYPE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = playPendingIntent(this, playlist, position, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast15928");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download of a remote non-live item, directly or through a DOWNLOAD intent
                // with AUTOPLAY false when the cache service is not bound.
                case AUDIO_REQUEST_TYPE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            Intent intent = null;
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case AUDIO_REQUEST_TYPE_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream and Play both call playTrack for the row in this playlist.
                case AUDIO_REQUEST_TYPE_STREAM:
                case AUDIO_REQUEST_TYPE_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast15928");
                    break;
                }
                // Pause and stop act only when the row is the player's current item in this
                // playlist, so a menu opened on another row cannot pause unrelated playback.
                case AUDIO_REQUEST_TYPE_PAUSE: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = DEFAULT_PLAY_MODE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Podcast15928.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case AUDIO_REQUEST_TYPE_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = DEFAULT_PLAY_MODE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Podcast15928.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind on the current row seeks the player to 0 and clears its saved progress;
                // on other rows only the saved progress is reset. Without a bound cache service a
                // non-current row changes nothing and the list is not redrawn.
                case AUDIO_REQUEST_TYPE_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = DEFAULT_PLAY_MODE;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletion goes to the cache service directly or through a DELETE intent; its
                // DELETED broadcast makes AudioCacheServiceReceiver show a toast.
                case AUDIO_REQUEST_TYPE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                case REQUEST_TYPE_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Sets up the list, restores saved fields, reads the autoplay extra and obtains a playlist. If
     * the manager is not already loading, expandable playlists are loaded from file and arrive
     * later by broadcast, while others are built from the resource arrays and shown at once. If it
     * is loading, for example after a rotation, the broadcast is awaited and the refresh animation
     * resumes while expansion runs.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15928_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when its items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Podcast15928_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15928_track_types,
                    R.array.Podcast15928_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a restored trackInfoItem sets isShowingTrackInfo, so maxAge is 0
                // instead of DateUtils.DAY_IN_MILLIS.
                long maxAge = showingTrackInfo || isShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Podcast15928/podcast_playlist_3";
                expander = expander.addTracks(this, R.array.Podcast15928_track_files,
                        R.array.Podcast15928_track_titles,
                        R.array.Podcast15928_track_descriptions,
                        R.array.Podcast15928_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15928_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Without saved state the flags are recomputed from resources; with it, the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15928_track_types,
                        R.array.Podcast15928_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast15928_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }


    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs before each show. Clearing showingTrackInfo on OK or cancel keeps a recreation from
     * reopening the info dialog; cancelling the progress dialog cancels the fetch and removes the
     * dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }


    /**
     * The share item is forced into the toolbar with its icon when showShareAction is set. Refresh
     * is kept only when needRefreshAction holds, and a deferred animation request is applied now
     * that the item exists; otherwise refresh is removed and refreshMenuItem nulled so later
     * animation calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean isCreated = super.onCreateOptionsMenu(inflater, menu, true);
        return isCreated;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running info fetch with interruption and drops the item and player references as
     * the activity goes away.
     */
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


    /**
     * Handles toolbar and overflow items; anything not marked handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Go to current track needs the player on this playlist with a current index, the
                // same test onPrepareOptionsMenu uses to show the item.
                boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = isPlayingPlaylist ? playlist.getCurrentIndex() : -1;
                if (currentTrack != -1) {
                    Intent intent = new Intent(
                            this, Podcast15928_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast15928_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, Podcast15928.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // Shuffle items update the mode but leave handled false, so super also receives
                // the item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can scroll back
                // once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15928");
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the player's now-playing text, skipping the no_track
                // placeholder, followed by its current item URI; otherwise the local current item
                // is described, and with neither the app name fills the listening_to text.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Saves the scroll position, playback state and current index on each pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section's heading, line and text are shown together when its text is non-empty
            // and hidden together otherwise; an empty title shows the no-title string instead.
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View headingView = null;
                    View lineView = null;
                    String text = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoArtist;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoAlbum;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoYear;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoShoutcast;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoDescription;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; an immediate scrollTo would be clamped
                            // against an unmeasured view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable scrollTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scrollTask);
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the fetcher: a live stream is fetched by Downloader when its URI passes
            // isNewHtml and is shown with an empty result otherwise; an asset is read by
            // AssetInfoTask from folder plus URI, so folder "a" and URI "b.mp3" give "a/b.mp3" and
            // an empty folder gives "b.mp3"; any other item goes to StreamInfoTask. A missing item
            // posts the error runnable.
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Podcast15928TrackDownloadListener listener = new Podcast15928TrackDownloadListener(this, item);
                            Downloader streamInfoTask = new Downloader(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        // The break keeps a live stream out of the asset and URL paths below.
                        break;
                    }
                    trackInfoItem = item;
                    Podcast15928TrackInfoListener listener = new Podcast15928TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast15928ShowTrackInfoTask(this, item));
                            }
                        }
                        break;
                    }
                    StreamInfoTask urlInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[] { item.uri });
                    break;
                }
                if (handler != null) {
                    handler.post(new Podcast15928ErrorRunnable(this));
                }
                break;
            }
        }
    }


    /**
     * The go-to-current-track item is visible only while the player holds this playlist with a
     * current index; the supportInvalidateOptionsMenu calls elsewhere rerun this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            boolean canEnable = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = canEnable ? playlist.getCurrentIndex() : -1;
            canEnable = canEnable && currentTrackIndex != -1;
            gotoCurrentTrackMenuItem.setVisible(canEnable);
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }


    /**
     * Finishes a sound request after the storage prompt using the saved pendingTrackIndex and the
     * first grant result; pending fields are cleared for every code, including ones forwarded to
     * super. setRingtone checks the index, so a -1 index leads to its could-not-get-item toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = RINGTONE_NONE;
        pendingTrackIndex = RINGTONE_NONE;
    }


    /**
     * Only managed playlists refresh on restart: EXPANDED status triggers a new expansion, SAVED a
     * load with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistState = Podcast15928_PlaylistManager.readStatus(this);

            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }


    /**
     * trackInfoItem is saved only while a fetch is pending and the scroll offset only while the
     * info dialog shows, so onCreate's default of 0 applies otherwise.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }


    /**
     * Binds the player and the cache service once per start and registers the four local
     * receivers, each guarded by its field so a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound) {
            if (!audioBindRequested) {
                // The flag is set before bindService so a second onStart during a pending bind
                // does not bind again.
                audioBindRequested = true;

                Intent audioIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                audioIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", DEFAULT_PLAY_MODE);
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds; BIND_IMPORTANT raises its priority while bound.
                Intent audioCacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(audioCacheIntent);
                bindService(audioCacheIntent, cacheConnection,
                        BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        } else {
            // Already bound: the cache files are selected and merged again.
            if (audioCacheService != null) {
                audioCacheService.selectFile(CACHE_FILE_NAME);
                audioCacheService.loadAndMerge(CACHE_FILE_NAME_4);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }


    /**
     * Order matters: the playlist is saved, the reconcile task cancelled and the player unbound;
     * the adapter drops its snapshot and the cache save is requested while audioCacheService still
     * points at the service, and only then is that service unbound and nulled. Receivers are
     * unregistered, and view references dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so no second save request is queued.
        if (playlistExpandable && !Podcast15928_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(final int titleBackground, final int
            statusBarBackground) {
        // -1 means no color, so only a real value is kept.
        if (titleBackground != -1) {
            toolbarSwatch = titleBackground;
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded =
                    "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Computed before playlist is replaced, so it compares against the list the player
                // had been given: true when the player has none or holds the old version of this
                // playlist.
                boolean playPlaylistAfterLoad =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Podcast15928_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    // The new list gets repeat OFF and the current shuffle mode, is synced to the
                    // player and shown, then written back through the manager.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistState();
                    if (playPlaylistAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAY_MODE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else {
                boolean playlistNotLoaded =
                        "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                if (playlistNotLoaded) {
                    // A load that found nothing usable rebuilds the list from resources.
                    expandPlaylist();
                } else {
                    boolean playlistExpanded =
                            "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                    // Expansion mirrors the load path but skips the save, since the expand intent
                    // already asked the manager to save, and stops the refresh animation.
                    if (playlistExpanded) {
                        boolean playPlaylistAfterLoad =
                                audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                        Playlist newList = Podcast15928_PlaylistManager.getLoadedPlaylist();
                        if (newList != null) {
                            playlist = newList;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshAdapter();
                            if (playPlaylistAfterLoad) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = DEFAULT_PLAY_MODE;
                            }
                            supportInvalidateOptionsMenu();
                        }
                        stopRefreshAnimation();
                    } else {
                        boolean playlistSaved =
                                "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                        if (!playlistSaved) {
                            boolean hadError =
                                    "com.garvalix.alquranfull.quranmp3.Podcast15928.PlaylistManager.broadcast.ERROR".equals(action);
                            if (hadError) {
                                // The status name is parsed with valueOf, which throws for a name
                                // PlaylistStatus does not define; only ERROR_EXPANDING has an
                                // effect, stopping the animation.
                                String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                                    switch (errorStatus) {
                                        case ERROR_EXPANDING: {
                                            stopRefreshAnimation();
                                            break;
                                        }
                                        default: {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean statusChanged =
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action);
            // A status change for any item redraws all rows.
            if (statusChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean alreadyInCache =
                        "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                                "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
                if (alreadyInCache) {
                    String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                } else {
                    boolean deleted =
                            "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action);
                    // The toast shows only when the deleted URI belongs to this playlist.
                    if (deleted) {
                        String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                                Toast.makeText(Podcast15928.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        boolean loaded =
                                "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action);
                        // A load of either cache file starts a new reconcile pass, replacing the
                        // field without cancelling an earlier task, and redraws the rows.
                        if (loaded) {
                            String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                            if (filename != null && (filename.equals(CACHE_FILE_NAME) ||
                                    filename.equals(CACHE_FILE_NAME_4))) {
                                cacheStateTask = new Podcast15928.CacheStateTask();
                                if (cacheStateTask != null) {
                                    cacheStateTask.execute();
                                }
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            boolean cancelled =
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action);
                            if (!cancelled) {
                                boolean hadError =
                                        "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action);
                                // Error messages from the cache service show as long toasts when
                                // non-empty.
                                if (hadError) {
                                    String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                                    if (message != null && message.length() > 0) {
                                        Toast.makeText(Podcast15928.this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored while the player does not hold this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            boolean stateChanged = "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action);
            // Rows are redrawn because their marks depend on the player's state.
            if (stateChanged) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean positionChanged = "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action);
                // Position updates move the seek bar and the time text when a seek bar is set.
                if (positionChanged) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(currentTime);
                    }
                } else {
                    boolean textChanged = "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (!textChanged) {
                        boolean trackChanged =
                                "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action);
                        if (!trackChanged) {
                            boolean hadError =
                                    "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action);
                            // Player errors appear in the track title view through setStatusText,
                            // which also keeps them for restoration.
                            if (hadError) {
                                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setStatusText(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
