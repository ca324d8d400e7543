/*
 * Drives a screen that lists audio episodes and controls their playback, download and use as a
 * ringtone. On start it binds AudioService and AudioCacheService and registers four local
 * broadcast receivers; on stop it unbinds both and unregisters the receivers. The playlist is
 * either built in place from resource arrays or obtained from Podcast16229_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts replace the shared playlist field, sync it with the audio service
 * and rebuild the list adapter. Row taps open episode details, while the context and options menus
 * turn into service intents, cache calls, share intents or a two-stage track-info dialog.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The adapter calls back through ItemClickListener and ContextMenuListener, so row taps land in
 * onItemClick and long-press menus are built by onCreateItemContextMenu with the row's index;
 * onClick handles the transport and mode buttons by view id.
 */
public class Podcast16229 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; while true, onCreateItemContextMenu offers the download
     * entries for remote tracks that are not cached yet.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the colour as not yet read; onCreate fills it from the theme, and both share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private String statusText;
    /**
     * Request code of a ringtone request that is waiting on a permission dialog or on the system
     * write-settings screen, or -1 when none is waiting; it is reset to -1 when a dialog is
     * refused or cancelled and when the request completes.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the waiting request, not a sound type; it is paired with
     * pendingRequestCode, and onRequestPermissionsResult passes it to setAsRingtone as the index.
     */
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Created lazily and then reused, so quick repeated taps on repeat or shuffle replace the text
     * of one toast instead of queueing a toast per tap.
     */
    private Toast toast = null;
    private AudioService audioService;
    private int lastFlags = -536870913;
    private int lastFlagsAlt = -536870913;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again only while it is false.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop resets it when it unbinds.
     */
    private boolean audioConnecting = false;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three flags gate the ringtone, notification and alarm cases of onContextItemSelected;
     * while a flag is false its menu choice does nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * Gates both the per-track share entry added in onCreateItemContextMenu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share item in the options menu is shown as an action with an icon; when false
     * it is removed from the menu.
     */
    private boolean showShareAction = true;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Phase of the blink callback: each run shows the time view when this is true, hides it when
     * false, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1; it is consumed at most once,
     * by onServiceConnected or by setupRecyclerAdapter, whichever finds both playlist and service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; its callbacks reconcile the service's playlist with this
     * screen's and run any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the bind succeeds. When the service has no tracks it takes
        // this screen's playlist; when it already holds the same playlist this screen adopts the
        // service's instance, so the current index and playback state match what is playing; a
        // different playlist in the service is left alone. With both playlist and service present
        // it then refreshes cache states and runs a pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object, so the screen can query and
            // configure it directly; play, pause and stop are still sent to it as intents.
            Podcast16229.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast16229.this.audioBound = true;
            if (!(Podcast16229.this.playlist == null || Podcast16229.this.audioService == null)) {
                Playlist audioSourcePlaylist = Podcast16229.this.audioService.getPlaylist();
                if (audioSourcePlaylist == null || audioSourcePlaylist.size() == 0) {
                    Podcast16229.this.audioService.setPlaylist(Podcast16229.this.playlist);
                    Podcast16229.this.audioService.playerType = 2;
                    Podcast16229.this.audioService.setCacheEnabled(true);
                } else if (Podcast16229.this.playlist.isSamePlaylist(audioSourcePlaylist)) {
                    // From here the screen and the service share one playlist object, and the
                    // adapter is switched to that object as well.
                    Podcast16229.this.playlist = audioSourcePlaylist;
                    Podcast16229.this.audioService.playerType = 2;
                    Podcast16229.this.audioService.setCacheEnabled(true);
                    PlaylistAdapter audioAdapter = (PlaylistAdapter) Podcast16229.this.recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(audioSourcePlaylist);
                    }
                }
                // Once the cache service is bound, this rechecks cache states now that the service
                // is known; rows marked playing or streaming that are not the service's current
                // track in this playlist become STOPPED.
                Podcast16229.this.startCacheUpdate();
                // An explicit track from the launching intent wins over autoStartPending; both are
                // cleared so a later reconnection does not start playback again.
                if (Podcast16229.this.autoPlayTrack >= 0) {
                    Podcast16229.this.playTrack(Podcast16229.this.autoPlayTrack);
                    Podcast16229.this.autoPlayTrack = -1;
                    Podcast16229.this.autoStartPending = false;
                } else if (Podcast16229.this.autoStartPending) {
                    Podcast16229.this.playTrack(0);
                    Podcast16229.this.autoStartPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            Podcast16229.this.supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast16229.this.audioBound = false;
        }
    };
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService, which the rest of the class queries for download, streaming
     * and progress state by track URI.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on the main thread once the cache service is bound. Its cache files are selected
        // and merged before anything else reads from it; it is then handed to the adapter, and a
        // CacheUpdateTask reconciles the stored states with the files on disk.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast16229.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast16229.this.cacheBound = true;
            // Order matters: the shared cache file is selected first and this screen's own cache
            // file is merged afterwards; a LOADED broadcast naming either file later triggers
            // another cache update.
            Podcast16229.this.cacheService.selectFile("audio_cache.dat");
            Podcast16229.this.cacheService.loadAndMerge("Podcast16229_cache.dat");
            // Caching is enabled on the audio service only when the service is holding this
            // screen's playlist.
            if (!(Podcast16229.this.audioService == null || Podcast16229.this.playlist == null || !Podcast16229.this.playlist.isSamePlaylist(Podcast16229.this.audioService.getPlaylist()))) {
                Podcast16229.this.audioService.setCacheEnabled(true);
            }
            PlaylistAdapter cacheAdapter = (PlaylistAdapter) Podcast16229.this.recyclerView.getAdapter();
            if (cacheAdapter != null) {
                cacheAdapter.setCacheSnapshot(Podcast16229.this.cacheService);
            }
            // Same steps as startCacheUpdate: a new task for each connection, kept in
            // cacheUpdateTask so onStop can cancel it.
            Podcast16229.this.cacheUpdateTask = new CacheUpdateTask();
            if (Podcast16229.this.cacheUpdateTask != null) {
                Podcast16229.this.cacheUpdateTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter's cache reference is dropped so rows stop reading from a service that
            // has gone; the cacheService field itself is left for onStop to clear.
            Podcast16229.this.cacheBound = false;
            Podcast16229.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast16229.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Blink callback for the elapsed-time view; when it runs is up to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its space
            // while hidden and the row around it does not shift.
            if (Podcast16229.this.currentTimeView != null) {
                Podcast16229.this.currentTimeView.setVisibility(Podcast16229.this.titleVisible ? 0 : 4);
                Podcast16229.this.titleVisible = !Podcast16229.this.titleVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Polls the service and pushes the position into the seek bar and the elapsed-time text;
        // it reposts itself only while the service is playing, so pausing or stopping ends the
        // loop.
        @Override
        public final void run() {
            // Does nothing, and therefore stops rescheduling, when the service or the seek bar is
            // missing; onStop sets seekBar to null.
            if (Podcast16229.this.audioService != null && Podcast16229.this.seekBar != null) {
                int position = Podcast16229.this.audioService.getPosition();
                Podcast16229.this.seekBar.setProgress(position);
                if (Podcast16229.this.currentTimeView == null) {
                    Podcast16229.this.currentTimeView = (TextView) Podcast16229.this.findViewById(R.id.time_current);
                }
                if (Podcast16229.this.currentTimeView != null) {
                    // A position of -1 is shown as 0:00 instead of being formatted by
                    // TimeFormatter.
                    Podcast16229.this.currentTimeView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                }
                // The repost goes through the seek bar's message queue with a delay of 1000 ms,
                // one second.
                if (Podcast16229.this.audioService.isPlaying()) {
                    Podcast16229.this.seekBar.postDelayed(Podcast16229.this.progressUpdater, 1000);
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false,
     * and it is cleared whenever it is acted on.
     */
    private boolean autoStartPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item of the current options menu, or null when the menu has none;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * the animation once it finds the refresh item, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for playlists that can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is showing; saved across recreation so onPrepareDialog can
     * refill the dialog, and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resource arrays describe a playlist that the playlist manager must expand;
     * it decides between loading the JSON file and building the list in place, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list and used by every handler; broadcasts and service adoption
     * replace the whole object, and it stays null until the first load finishes.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Texts shown by the track-info dialog; an empty one hides its section in onPrepareDialog, and
     * all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up while the spinner dialog shows; it is saved across
     * recreation, and when it comes back onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup task, kept so that cancelling the spinner and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a read sees the latest write from any thread; a live-stream URI equal to it is
     * not downloaded again and its info is shown straight away.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller supplies a fresh request code
     * because PendingIntents that differ only in their extras count as the same one, and with
     * flags 0 the existing one would come back carrying the old track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent that a download-and-play hands to the cache service as its auto-play
     * intent. Besides the track index and player type it carries the playlist id when known, the
     * playlist manager prefix, the title when non-empty, and a PendingIntent for the manager's
     * load action on this screen's playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playbackIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast16229_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
        }
        // The nested load intent gets its own request code from RequestCodes.next() for the same
        // PendingIntent identity reason.
        Intent loadIntent = Podcast16229_PlaylistManager.createLoadIntent(context, "Podcast16229_playlist.json");
        playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playbackIntent;
    }

    /**
     * Builds the share text for one track: the title, then album, artist and date in brackets when
     * present, then the URI, all passed through the listening_to string. With title Lecture, album
     * Series, artist Speaker and no date the inner text is Lecture (Series, Speaker), a space and
     * the URI; with no title only the URI is used, and with neither an empty string is passed.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // The bracket opens only if at least one of album, artist or date is non-empty,
                // and the branches below put a comma only between parts that are present, so album
                // plus date gives Title (Album, date).
                if (haveAlbum || haveArtist || haveDate) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveDate) {
                            // The date string is parsed with DateParser and formatted for the
                            // device locale by DateUtils using the given flags.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (haveDate) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    title = title + ")";
                }
                description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        // Both callers test the length of the result and share the app name instead when it is
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then makes sure external-storage write access is granted before the
     * sound is set. Without it the system request is made directly, or after a rationale dialog
     * when the platform advises one, and the answer arrives in onRequestPermissionsResult under
     * requestCode. With it the sound is set at once. Request codes 1, 2 and 3 map to destinations
     * 1, 2 and 4, which getRingtoneTypeName names ringtone, notification sound and alarm sound.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means the
        // permission still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; only OK
                    // goes on to the system request, every other button forgets the waiting
                    // request.
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case -2:
                                Podcast16229.this.pendingRequestCode = -1;
                                Podcast16229.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // pendingRequestCode still holds the requestCode stored above, so
                                // onRequestPermissionsResult can tell which destination was asked
                                // for.
                                ActivityCompat.requestPermissions(Podcast16229.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast16229.this.pendingRequestCode);
                                return;
                            default:
                                Podcast16229.this.pendingRequestCode = -1;
                                Podcast16229.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale with the back key or a touch outside counts as a
                    // refusal.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast16229.this.pendingRequestCode = -1;
                        Podcast16229.this.pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: request code 3 with track 7 calls setAsRingtone(7, 4), the alarm sound
        // destination.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
        }
        // Cleared here because no permission round trip is pending on this path.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's playlist JSON, passing a maximum
     * age. The reply arrives as a broadcast: PLAYLIST_LOADED installs the playlist and
     * PLAYLIST_NOT_LOADED starts an expansion. onCreate and onRestart pass 86400000 ms, which is
     * 24 hours, and onCreate passes 0 while track info is showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.LOAD", null, this, Podcast16229_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16229_playlist.json");
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Drops the finished lookup, so the spinner's cancel and onDestroy no longer cancel it. */
    static void clearTrackInfoState(Podcast16229 podcast) {
        podcast.infoTask = null;
        podcast.pendingTrackInfo = null;
    }

    /** The info dialog that is about to show starts scrolled to the top. */
    static void updateTrackInfoDisplay(Podcast16229 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Shows the result of a track-info lookup. The lookup state is cleared straight away so
     * cancelling the spinner and onDestroy no longer touch the finished task; the dialog work
     * itself is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.infoTask = null;
        this.pendingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner, dialog 3, is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    Podcast16229.this.removeDialog(3);
                    // A null result, or the very instance returned by DownloadResult.empty(),
                    // gives the item's title alone and no listener statistics.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        Podcast16229.this.trackInfoTitle = audioItem.title;
                        Podcast16229.this.trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: title Radio with
                        // song Song becomes Radio, two line separators, then Song.
                        Podcast16229.this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + crlf + crlf + downloadResult.getSongTitle() : audioItem.title;
                        // The statistics text is built as five lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate, each formatted by its string resource.
                        String shoutcastInfo = ((getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf) + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + crlf) + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + crlf;
                        Podcast16229.this.trackInfoShoutcast = (shoutcastInfo + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + crlf) + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every looked-up track.
                    Podcast16229.this.trackInfoArtist = "";
                    Podcast16229.this.trackInfoAlbum = "";
                    Podcast16229.this.trackInfoYear = "";
                    Podcast16229.this.trackInfoDescription = audioItem.description;
                    // Scroll is reset and showingTrackInfo set before showDialog, because
                    // onPrepareDialog fills the dialog only while that flag is true.
                    Podcast16229.this.trackInfoScrollY = 0;
                    Podcast16229.this.showingTrackInfo = true;
                    Podcast16229.this.showDialog(2);
                    Podcast16229.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, to this screen's playlist and to the REPEAT_MODE
     * preference, then shows message as a short toast unless it is null or empty; the options menu
     * passes null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The preferences file is named after the sound-board activity, not after this one; commit
        // writes synchronously before returning.
        SharedPreferences settings = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its button argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file that the
     * service maps the path to exists; CacheUpdateTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for null or for a URI equal to lastBadHtml, which makes onPrepareDialog skip
     * the download for that URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Starts the write-settings step of setting a sound: it stores the request and always shows
     * the rationale dialog first. OK opens the system screen for this app with request code 50,
     * and onActivityResult resumes the stored request once Settings.System.canWrite reports
     * access; any other answer forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -2:
                        Podcast16229.this.pendingRequestCode = -1;
                        Podcast16229.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        // This action is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package
                        // URI opens the page for this app directly.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        Podcast16229.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Podcast16229.this.pendingRequestCode = -1;
                        Podcast16229.this.pendingRingtoneType = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast16229.this.pendingRequestCode = -1;
                Podcast16229.this.pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, carrying over the service's current track and state.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service reference and a new playlist; when the service has no
        // playlist the new one is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist is not identical to this screen's but is the same
                // playlist, the service's current track is located in the new list; a different
                // playlist in the service makes the method return without touching the service.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise that item is searched for in the new list, first as
                    // an item and then by URI, giving -1 when it is absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is on an item its own list no longer points at,
                            // and the refreshed list holds that item at 4, so indexOf gives 4; if
                            // only the URI matches, indexOfUri supplies the index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list rejects leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the context menu and the
                // state saved in onPause reflect what is really playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and writes it into the title view, looking that
     * view up again whenever playTrack or onStop has cleared the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays one row through the service: the index is set on this screen's playlist first, the
     * item is read from the adapter, and nothing is sent unless both the item and a service
     * reference exist. The PLAY intent carries the index and, when the cache service reports a
     * saved position of 0 or more, a SEEK_TO so playback resumes there.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set, as onCreate does, because its adapter is read without
        // a null check on the view.
        PlaylistAdapter existingAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = existingAdapter != null ? existingAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent playbackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // Example: a saved progress of 90000 is sent as SEEK_TO 90000, while a negative
                // value adds no seek at all.
                int position = this.cacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    playbackIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                }
            }
            // The service is started before it is bound, so its lifetime does not end when onStop
            // unbinds.
            startService(playbackIntent);
            // Clearing the cached title view makes setStatusText look it up again.
            this.titleView = null;
            // Binds only when not already bound; the same intent serves both the start and the
            // bind.
            if (!this.audioBound) {
                this.audioConnecting = true;
                bindService(playbackIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService with the playlist folder and destination after several
     * checks, each failure ending in a long toast: external storage must be mounted, a playlist
     * must exist, the index must be valid and the track must not be a live stream. The
     * phone-ringtone destination 1 additionally needs telephony, while notification and alarm
     * sounds do not.
     */
    private void setAsRingtone(int trackIndex, int destination) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // destination must be 1, 2 or 4, because this toast and the storage one call
                    // getRingtoneTypeName, which throws IllegalArgumentException for any other
                    // value.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(destination)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || destination != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", destination);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(destination)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lower-cases the fixed word and appends _event, giving podcast_event.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file. A playlist with this screen's id, manual type, current shuffle
     * order and repeat off is placed in the manager's loaded-playlist slot before the intent is
     * sent. The result comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING,
     * and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16229_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast16229/podcast_playlist_6";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast16229_Episode";
        Podcast16229_PlaylistManager.setLoadedPlaylist(builder.build());
        // Only resource ids travel in the intent; the manager reads the files, titles,
        // descriptions and types arrays itself.
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16229_track_files);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16229_track_titles);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16229_track_descriptions);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16229_track_types);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16229_playlist.json");
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use, or points the existing one at the current playlist
     * and cache service, then restores the saved scroll row and runs a pending auto-play.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity is passed three times; it implements both adapter listener
                // interfaces besides being the context.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast16229));
            } else {
                PlaylistAdapter existingAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (existingAdapter != null) {
                    existingAdapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        existingAdapter.setCacheSnapshot(this.cacheService);
                    }
                }
            }
            // The scroll row is restored after the adapter is set so that the target row exists.
            restoreScrollPosition();
            // Auto-play needs both playlist and service; while either is missing the request waits
            // for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on some other
                    // playlist; a service paused on this playlist keeps its paused track, and one
                    // that is neither stopped nor paused keeps playing. The request is consumed
                    // either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoStartPending) {
                    return;
                } else {
                    boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                        playTrack(0);
                    }
                }
                this.autoStartPending = false;
            }
        }
    }

    /**
     * Gives the shuffle order applied when a playlist is built here or arrives from the playlist
     * manager, and the toggle's reference when no playlist exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveScrollPosition stored under listIndex in this activity's private
     * preferences, defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Same lazy view lookup as setStatusText, for the elapsed-time view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state and current
     * index in this activity's private preferences; onPause and the refresh action call it so
     * restoreScrollPosition can return to the same row.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, and is stored as 0.
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this screen; the
     * receivers and the next, previous and shuffle handlers use it to choose between the service
     * and the local list.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before Build.VERSION_CODES.M (API 23) the write-settings permission is granted at install
     * time, so only newer platforms ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts a new CacheUpdateTask and keeps only the newest one in cacheUpdateTask; an earlier
     * task is not cancelled here, and onStop cancels only the one held in the field.
     */
    private void startCacheUpdate() {
        this.cacheUpdateTask = new CacheUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE (0); a
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so storage that is read-only, removed or not
     * present counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress view in the refresh item when the menu already exists; otherwise it sets
     * startProgress so onCreateOptionsMenu starts the animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean delayedStart = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            delayedStart = false;
        }
        this.startProgress = delayedStart;
    }

    /**
     * Also clears startProgress, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgress = false;
    }

    /**
     * Saves this screen's playlist to the JSON file through the playlist manager; the playlist is
     * put into the manager's loaded-playlist slot before the SAVE intent is sent, and the manager
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.action.SAVE", null, this, Podcast16229_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast16229_playlist.json");
        Podcast16229_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped row. Negative indexes, such as RecyclerView's
     * NO_POSITION of -1, are ignored; the playlist travels through the manager's static slot
     * rather than in the intent, and the launch is handed to AdLoader to run after its
     * interstitial.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast16229_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an episode screen already in the back stack to the top
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast16229_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Builds a row's long-press menu: each entry's group id names the action and its item id is
     * the row index, which onContextItemSelected reads back. Remote downloadable tracks not yet
     * cached get download, cancel, stream, pause, stop and rewind entries by cache state; other
     * tracks get play, pause, stop, rewind and delete. Example: an uncached track in state NONE
     * that is not current shows download and play, download, stream, track info and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no entries at all, and without a bound cache service only track info
        // and share appear.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !this.cacheService.isCached(item.uri)) {
                    // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING all hide the download entries;
                    // STREAMING still allows a plain download but hides download and play.
                    if (showDownloadOptions) {
                        CacheItem.CacheState downloadState = this.cacheService.getStatus(item.uri);
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the cache state is DOWNLOADING.
                    if (this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = this.cacheService.getStatus(item.uri);
                    // Stream is hidden while the track is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Here playing means the row is the current track of the service's playlist
                    // and that playlist is this one, whatever its state; pause then also needs the
                    // service to be playing, and stop needs it playing or paused.
                    boolean playing = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (playing && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playing && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        // A track that is not current can still be rewound when the cache service
                        // holds a saved progress above 0.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local, cached or non-downloadable tracks the playback state is taken
                    // from this screen's playlist rather than asked of the service.
                    boolean playing = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is hidden only for the current track while the state is Playing; in the
                    // Preparing state both play and pause appear.
                    if (!(playing && playbackState == AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose file is in the cache.
                    if (item != null && this.cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Group 6 is track info, which onContextItemSelected handles before all other groups.
            menu.add(6, index, 0, R.string.track_info);
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16229_activity_title);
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

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. With access granted and a request still stored, the ringtone
     * flow resumes, which may now ask for storage access; without access the stored request is
     * dropped. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop do nothing without a
     * service; previous and next go to the service when it holds this playlist and otherwise only
     * move the local selection; repeat cycles OFF, ONE_TRACK, ALL_TRACKS; shuffle toggles between
     * SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play first hands this screen's playlist to the service, so pressing play moves
                // the service over even when it held another playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Track index 0 is sent when there is no playlist.
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast16229");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId != R.id.prev) {
            // The negated id checks nest: inside here the view is not prev, inside the next block
            // it is neither prev nor next, and the last else branches of the method handle prev.
            if (viewId != R.id.next) {
                if (viewId != R.id.indicator_shuffle) {
                    if (viewId != R.id.indicator_repeat) {
                        return;
                    }
                    // A null or missing mode counts as OFF, so the first tap turns on single-track
                    // repeat; each tap persists the new mode through setRepeatMode with a toast.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
                // shuffleOn is true when the order was SEQUENTIAL, meaning this tap switches
                // shuffle on: SEQUENTIAL becomes SHUFFLE and the toast says shuffle is on.
                boolean shuffleOn = (this.playlist != null ? this.playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode shuffleMode = shuffleOn ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                // The service's playlist gets the same mode only when it is this screen's
                // playlist, which after adoption in onServiceConnected may be the very same
                // object.
                if (isPlayingPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(getString(shuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
                this.toast.show();
                return;
            } else if (isPlayingPlaylist()) {
                // When the service holds this playlist the skip is done by the service, so the
                // audio follows it.
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                // Otherwise only the local selection moves, and the adapter redraws to show the
                // new current row.
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (isPlayingPlaylist()) {
            Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            startService(previousIntent);
        } else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts on a context-menu choice whose item id is the track index and whose group id is the
     * action. An id of -1 goes to the base class. Group 6 stores the track and shows the spinner
     * dialog, whose onPrepareDialog starts the lookup; groups 1 to 3 set ringtone, notification
     * and alarm sounds, 4 shares, and 11 to 19 download, cancel, play, pause, stop, rewind or
     * delete. Unknown groups go to the base class; every handled choice returns true, even one
     * that changed nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() != 6) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Each sound destination needs its permitted flag, then the write-settings grant,
                // then the storage grant checked in setRingtoneWithPermission.
                case 1:
                    if (this.ringtonePermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                // When the track text comes out empty the app name is shared
                                // instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                // Groups 11 to 19 are dispatched by an inner switch nested in this default case;
                // its own default hands unknown groups to the base class.
                default:
                    Intent doIntent;
                    switch (item.getGroupId()) {
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent from being
                                    // merged with one made earlier for another track.
                                    int notificationId = RequestCodes.next();
                                    PendingIntent onCompletion = buildPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, notificationId);
                                    if (onCompletion != null) {
                                        if (this.cacheService != null) {
                                            // Download and play goes straight to the bound cache
                                            // service when there is one; otherwise a DOWNLOAD
                                            // intent with the autoplay extras starts the cache
                                            // service.
                                            this.cacheService.downloadFile(audioItem.uri, false, true, onCompletion);
                                        } else {
                                            doIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                            doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                            doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", onCompletion);
                                            startService(doIntent);
                                        }
                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Podcast", "Play", "Podcast16229");
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            break;
                        // Plain download takes the same two routes without the autoplay intent.
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(audioItem.uri, false);
                                        break;
                                    }
                                    doIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                    startService(doIntent);
                                    break;
                                }
                            }
                            break;
                        case 13:
                            if (!(this.playlist == null || this.cacheService == null)) {
                                audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    break;
                                }
                            }
                            break;
                        // Stream and play share one path through playTrack, followed by the same
                        // play event as the play button.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast16229");
                            break;
                        // Pause and stop act only on the row that is the service's current track
                        // in this playlist; caching is enabled on the service before the intent is
                        // sent.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 2;
                                this.audioService.setCacheEnabled(true);
                                doIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(doIntent);
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 2;
                                this.audioService.setCacheEnabled(true);
                                doIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(doIntent);
                            }
                            break;
                        // Rewind: the current track is sought to 0 and its saved progress reset,
                        // while any other track only has its saved progress set to 0, which needs
                        // the cache service. Rows are redrawn only if something was rewound.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean rewound = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setCacheEnabled(true);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                    }
                                    rewound = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                    rewound = true;
                                }
                                if (rewound) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Delete goes to the bound cache service, or as a DELETE intent that
                        // starts the cache service; its DELETED broadcast later shows a toast for
                        // tracks of this playlist.
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(audioItem.uri);
                                        break;
                                    }
                                    doIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    doIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    startService(doIntent);
                                    break;
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            // The track is stored in pendingTrackInfo before showDialog(3), because
            // onPrepareDialog reads it to start the lookup.
            AudioItem infoItem = this.playlist.getItem(trackIndex);
            if (infoItem != null) {
                this.pendingTrackInfo = infoItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads the auto-play request and then
     * obtains a playlist. If the playlist manager is already loading or expanding, as after a
     * rotation, no new request is made and only the refresh animation is restored. Otherwise an
     * expandable playlist is loaded from the JSON file through the manager, while a fixed one is
     * built in place from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16229_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the colour has not been read yet, so the theme is consulted once per instance.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getThemeColor(this);
        }
        boolean refreshingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means a lookup was under way; here it only sets
            // refreshingTrackInfo, which makes the playlist load below ask for a maximum age of 0.
            this.pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                refreshingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1 when the extra is absent.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // autoStartPending starts false, so only an explicit AutoPlayTrack index leads to
        // automatic playback.
        this.autoStartPending = false;
        if (Podcast16229_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed from the resource arrays; after
                // recreation they were already restored from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16229_track_types, R.array.Podcast16229_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Podcast16229_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16229_track_types, R.array.Podcast16229_track_files);
            // 86400000 ms is 24 hours; this maximum age goes to the manager with the load request.
            long maxAgeMillis = 86400000;
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Track info on screen or still being fetched makes the load ask for a maximum age
                // of 0.
                if (this.showingTrackInfo || refreshingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist needs no manager: its tracks come from the resource arrays with
                // manual type, the current shuffle order and repeat off, and the adapter is set up
                // immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast16229/podcast_playlist_6";
                Playlist.PlaylistExpander playlistExpander = builder.addTracks(this, R.array.Podcast16229_track_files, R.array.Podcast16229_track_titles, R.array.Podcast16229_track_descriptions, R.array.Podcast16229_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast16229_Episode";
                this.playlist = playlistExpander.build();
                setupRecyclerAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs, id 2 the track-info sheet and id 3 the lookup spinner;
     * onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                this.infoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // bring the info back.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast16229.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast16229.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner cancels a running lookup, forgets the pending track and
                // removes the dialog; with no task running the dialog is only dismissed.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast16229.this.infoTask != null) {
                            Podcast16229.this.infoTask.cancel(true);
                            Podcast16229.this.infoTask = null;
                            Podcast16229.this.pendingTrackInfo = null;
                            Podcast16229.this.removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows or removes share according to showShareAction, and keeps
     * refresh only when needRefresh is set; a refresh animation requested earlier starts now that
     * the item exists. The last call goes to the base class with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference; unbinding and receiver
     * cleanup are handled in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * detailIntentShown records whether this method handled the item; when it stays false, as for
     * the two shuffle items, for repeat items without a playlist and for unknown ids, the item
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean detailIntentShown = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                detailIntentShown = true;
                break;
            // Opens the episode screen on the current track only when the service holds this
            // playlist and a track is current; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (!(this.playlist == null || this.audioService == null)) {
                    boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (playlistPlaying && currentIndex != -1) {
                        Intent detailsIntent = new Intent(this, Podcast16229_Episode.class);
                        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16229_PlaylistManager.setLoadedPlaylist(this.playlist);
                        startActivity(detailsIntent);
                        detailIntentShown = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                detailIntentShown = true;
                break;
            // The scroll row is saved first so setupRecyclerAdapter can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast16229");
                detailIntentShown = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                detailIntentShown = true;
                break;
            // Share text prefers what the service is playing: its now-playing text, unless empty
            // or equal to the no_track text, followed by the current item's URI. Without an active
            // service the local current track's description is used, and an empty result falls
            // back to the app name. Example: now-playing text Episode 5 gives listening_to of
            // Episode 5, then a space and the URI.
            case R.id.share:
                String description = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title == null) {
                        title = "";
                    }
                    if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                detailIntentShown = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    detailIntentShown = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    detailIntentShown = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    detailIntentShown = true;
                    break;
                }
                break;
            // The shuffle items set the mode on this screen's playlist and, when it is the
            // service's playlist, on the service's copy; they show no toast.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
        }
        return detailIntentShown || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2 it copies the saved
     * track-info texts into the view and hides any section whose text is empty. For id 3 it starts
     * a lookup for pendingTrackInfo: a download for live streams, an asset read for bundled files,
     * and a stream read for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
            // without info stays as it was inflated.
            if (!this.showingTrackInfo || this.infoView == null) {
                return;
            }
            TextView title = (TextView) this.infoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View header = this.infoView.findViewById(R.id.artist_heading);
            View line = this.infoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.infoView.findViewById(R.id.artist_text);
            // Each section is a heading, a divider line and a text; all three are hidden together
            // with GONE so the dialog leaves no gap.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            header = this.infoView.findViewById(R.id.album_heading);
            line = this.infoView.findViewById(R.id.album_line);
            text = (TextView) this.infoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            header = this.infoView.findViewById(R.id.year_heading);
            line = this.infoView.findViewById(R.id.year_line);
            text = (TextView) this.infoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            header = this.infoView.findViewById(R.id.shoutcast_heading);
            line = this.infoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            View heading = this.infoView.findViewById(R.id.description_heading);
            line = this.infoView.findViewById(R.id.description_line);
            text = (TextView) this.infoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(this.trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog has laid out its content;
                // scrolling earlier would have no content height to scroll within.
                final ScrollView sv = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    sv.post(new Runnable() {
                        @Override
                        public final void run() {
                            sv.scrollTo(0, Podcast16229.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // With no pending track an error runnable is posted instead of starting a lookup.
            final AudioItem item = this.pendingTrackInfo;
            if (item != null) {
                // Live streams go to a Downloader on the stream URI, unless that URI equals
                // lastBadHtml, in which case the info is shown at once without listener
                // statistics.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfo = item;
                        Downloader downloader = new Downloader(new Podcast16229TrackDownloadListener(this, item));
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfo = item;
                TrackInfoListener infoCallback = new Podcast16229TrackInfoListener(this, item);
                // Bundled assets are opened as file descriptors and read by AssetInfoTask; any
                // other track goes to StreamInfoTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.infoTask = assetTask;
                    try {
                        String trackUri = item.uri;
                        String trackFolder = this.playlist.folder;
                        // The asset path joins the playlist folder and the URI: folder audio and
                        // URI one.mp3 give audio/one.mp3, while a null or empty folder leaves
                        // one.mp3.
                        String relativePath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackUri : trackUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast16229ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Podcast16229ErrorRunnable(this));
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and a track is
     * current; the service callback and the playlist broadcasts invalidate the menu so this runs
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean z = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (playlistPlaying && currentIndex != -1) {
                    z = true;
                }
            }
            gotoCurrentTrack.setVisible(z);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request started by setRingtoneWithPermission: request codes 1, 2 and 3
     * set the track held in pendingRingtoneType as ringtone, notification or alarm sound when the
     * first result is PERMISSION_GRANTED (0). An empty result array, as after an interrupted
     * request, counts as refused. The waiting request is cleared for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED starts a new expansion, and
     * SAVED reloads the JSON file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast16229_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks that a configuration change is keeping this instance's state; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, menu and status state that onCreate reads back under the same keys. The
     * info dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View sv = this.infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each only when not already done,
     * so an onStart after onStop restores the same set. The audio service is only bound here; the
     * cache service is also started, so its life does not end with the unbind, and it is bound
     * with BIND_IMPORTANT. When the cache service is still bound its two cache files are selected
     * and merged again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioBound && !this.audioConnecting) {
            this.audioConnecting = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheConnecting) {
            this.cacheConnecting = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast16229_cache.dat");
        }
        // Receivers are registered with LocalBroadcastManager, so they see only broadcasts sent
        // within this app; onStop unregisters each one and nulls its field, which lets the next
        // onStart register it again.
        if (this.cacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, audioCacheFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart in a set order: the playlist is saved unless the manager is busy, the cache
     * task is cancelled, the audio service is unbound, the adapter drops its cache reference
     * before the cache service is asked to save and is then unbound, and the receivers are
     * unregistered. Cached views are cleared and the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast16229_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioConnecting = false;
        }
        // The adapter's cache reference goes before the service is released, so rows do not read
        // from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // The save request is made while cacheService still holds the reference that is set to
        // null below.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheConnecting = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 is ignored so an unavailable swatch does not replace the stored toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace this screen's playlist
     * with the manager's loaded playlist, reset repeat to OFF, apply the shuffle order, sync it
     * with the service and rebuild the list, and LOADED also saves it back. NOT_LOADED starts an
     * expansion, and an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsesPlaylist = true;
            if (loaded) {
                // Whether the service used the old playlist is decided before the field is
                // replaced, because the comparison is against the old one; a service with no
                // playlist counts as using it.
                if (Podcast16229.this.audioService == null
                        || Podcast16229.this.audioService.getPlaylist() != null && !Podcast16229.this.audioService.getPlaylist().isSamePlaylist(Podcast16229.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16229.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast16229_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast16229.this.playlist = loadedPlaylist;
                    Podcast16229.this.playlist.repeatMode = repeatMode;
                    Podcast16229.this.playlist.shuffleMode = shuffleMode;
                    Podcast16229.this.syncPlaylistWithService(Podcast16229.this.playlist);
                    Podcast16229.this.setupRecyclerAdapter();
                    Podcast16229.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        // audioService is non-null here, because a null service made
                        // serviceUsesPlaylist false above.
                        Podcast16229.this.audioService.setPlaylist(Podcast16229.this.playlist);
                        Podcast16229.this.audioService.playerType = 2;
                    }
                    Podcast16229.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast16229.this.expandPlaylist();
                return;
            }
            // Unlike LOADED, no save is requested here; the expand intent already asked the
            // manager to save after expanding.
            if ("com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast16229.this.audioService == null
                        || Podcast16229.this.audioService.getPlaylist() != null && !Podcast16229.this.audioService.getPlaylist().isSamePlaylist(Podcast16229.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16229.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast16229_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast16229.this.playlist = loadedPlaylist;
                    Podcast16229.this.playlist.repeatMode = repeatMode;
                    Podcast16229.this.playlist.shuffleMode = shuffleMode;
                    Podcast16229.this.syncPlaylistWithService(Podcast16229.this.playlist);
                    Podcast16229.this.setupRecyclerAdapter();
                    if (serviceUsesPlaylist) {
                        Podcast16229.this.audioService.setPlaylist(Podcast16229.this.playlist);
                        Podcast16229.this.audioService.playerType = 2;
                    }
                    Podcast16229.this.supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                Podcast16229.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR carries a status to act on; PLAYLIST_SAVED needs nothing here.
            if (!"com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvalix.alquranfull.quranmp3.Podcast16229.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast16229.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, a LOADED
     * broadcast for either cache file reruns CacheUpdateTask, deleting one of this playlist's
     * tracks shows a toast, and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast16229.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast16229.this.playlist != null
                            && Podcast16229.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast16229.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast16229_cache.dat"))) {
                        Podcast16229.this.startCacheUpdate();
                        RecyclerView.Adapter adapter = Podcast16229.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast16229.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && Podcast16229.this.playlist != null) {
                Podcast16229.this.playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Reacts to the audio service only while it holds this screen's playlist: state changes redraw
     * the rows, position changes move the seek bar and elapsed time, and an error message replaces
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast16229.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast16229.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast16229.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    Podcast16229.this.seekBar.setProgress(seekPosition);
                    // The broadcast position is shown at once instead of waiting for the next
                    // progressUpdater poll.
                    Podcast16229.this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast16229.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player's state.
    final class CacheUpdateTask extends AsyncTask {
        public CacheUpdateTask() {
        }

        /**
         * Runs off the main thread. The three shared fields are read once into locals, so the loop
         * works on one set even if the main thread replaces them. For each track with a cache
         * entry, a pinned entry whose file is gone is unpinned, and an unpinned DOWNLOADED entry
         * is pinned if its file exists or reset to NONE. With a service it also restarts queued
         * downloads, marks stale playing or streaming rows STOPPED and gives the service's current
         * track its live state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast16229.this.playlist;
            AudioCacheService cacheService = Podcast16229.this.cacheService;
            AudioService audioService = Podcast16229.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between tracks.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: a pinned track whose file was deleted from storage is
                                // unpinned and counted as a change, so the list redraws
                                // afterwards.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && Podcast16229.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && Podcast16229.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to downloadFile again when storage is
                                // available, provided the track is downloadable and not a live
                                // stream.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.downloadFile(trackItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isPlayingItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track in this playlist is set to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; when the service is neither playing nor paused the
                            // entry is left as it is.
                            if (playlistPlaying && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file-existence checks run.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && Podcast16229.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && Podcast16229.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast16229.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast16229.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
