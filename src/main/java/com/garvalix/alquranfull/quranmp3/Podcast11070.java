/*
 * Shows a podcast playlist screen that loads or expands its track list through the playlist
 * manager service and plays tracks through a bound audio service. It also tracks downloads and
 * resume positions through a bound audio cache service. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves, cancels the cache sync task, unbinds and
 * unregisters, so service-driven updates arrive only while the screen is started. The playlist,
 * audioService and cacheService fields are shared between the service connections, the receivers,
 * the menus and the CacheSyncTask worker thread. Playback commands go out as intents built from
 * the service's own action names. Setting a ringtone passes through a write-settings check, then
 * the storage permission, then SetRingtoneService.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons, and is also the adapter's
 * item-click and context-menu listener. refreshAdapter passes this three times when it first
 * creates the PlaylistAdapter.
 */
public class Podcast11070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Permission request codes
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen, so
     * onActivityResult can find that answer. It is kept apart from codes 1 to 3, which are runtime
     * permission request codes that onRequestPermissionsResult maps back to a ringtone type.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private final static int GROUP_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the track's playlist position
     * as its item id. onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_INFO = 6;
    private final static int GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int GROUP_DOWNLOAD = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_STREAM = 14;
    private final static int GROUP_PLAY = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_REWIND = 18;
    private final static int GROUP_DELETE = 19;

    // Pending permission request
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, this holds a ringtone request while a permission dialog
     * or the settings screen is open. -1 means nothing is pending, and every path that ends the
     * request resets both fields together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reassigned in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int playbackFlags = -536870913;
    private int pendingPlaybackFlags = -536870913;
    /**
     * Set when the player connection comes up and cleared in onDestroy. It is not cleared on
     * disconnect, so every user of it still checks for null rather than relying on playerBound.
     */
    private AudioService audioService;
    private boolean playerBound = false;
    /**
     * Set as soon as a bind is issued, so that onStart or playTrack do not bind a second time
     * before onServiceConnected arrives. onStop clears it together with playerBound after
     * unbinding.
     */
    private boolean playerBindRequested = false;

    // Dialog showing track info
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. GROUP_INFO sets it before showing the progress
     * dialog, onPrepareDialog starts the fetch from it, and it is saved across recreation under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running background fetch for the info dialog. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and a match skips the network fetch
     * so that the info dialog opens without stream details. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * dialog's views only while this is true, and onCreate uses it to decide how fresh a playlist
     * to load.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private final static int INFO_DIALOG = 2;
    private final static int INFO_PROGRESS_DIALOG = 3;

    /**
     * These flags gate the ringtone, notification and alarm groups in onContextItemSelected. While
     * a flag is false, that group is ignored even if such an item arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * When false, the Share entry is left out of the item context menu and a GROUP_SHARE selection
     * does nothing.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    // Cache service
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Works like playerBindRequested, but for the cache service: it stops onStart from issuing a
     * second bind before cacheConnection reports in.
     */
    private boolean cacheBindRequested;
    private CacheSource cacheSource;

    // Broadcast reception
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A Handler built with no Looper argument uses the thread that creates it, which is the main
     * thread for an activity. Runnables posted through it can therefore touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    // List stuff
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action while the options menu contains it, and null otherwise.
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    /**
     * Records a request to start the refresh animation made before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * True when the resource track list has to be expanded by the playlist manager rather than
     * built directly. It chooses the loading path in onCreate, and it allows the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst and autoPlayTrack are one-shot play requests. Whichever of onServiceConnected
     * or refreshAdapter first runs with both a playlist and a service consumes them, and then
     * resets them to false and -1.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Starts at -1. onCreate replaces it with AppUtils.getThemeColor, and the share paths pass it
     * to AppUtils.getAppName.
     */
    int appSectionId = -1;

    /**
     * The playlist on screen. Manager broadcasts replace it, and onServiceConnected swaps in the
     * service's own instance when that instance is the same playlist, so the activity and the
     * service can then share one object.
     */
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean currentTimeHidden = false;
    /**
     * Static, so every instance of this screen uses one checker for isParentReachable.
     */
    private static ParentChecker parentAccessChecker = new ParentChecker();
    /**
     * Static and true, so the download entries appear whenever the other conditions in
     * onCreateItemContextMenu allow them.
     */
    private static boolean showDownloadOptions = true;

    // Toolbar color support
    private int toolbarSwatch;
    private String statusText;

    /**
     * The most recent CacheSyncTask. startCacheSyncTask replaces it on each call, and onStop
     * cancels the task it refers to.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance. The null check below covers
            // the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            // Three cases follow. If the service holds this same playlist, the activity adopts the
            // service's instance. If the service holds no playlist or an empty one, the service
            // receives ours. If the service holds a different non-empty playlist, it is left
            // alone, so whatever is playing elsewhere is not disturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object shares its current index and playback
                        // state with the list, so the adapter is pointed at it as well.
                        playlist = servicePlaylist;
                        // Player type 2 is the same value that every intent in this class sends as
                        // PLAYER_TYPE.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Now that the service is known, the sync task can work out which cache entries
                // are really playing, streaming or paused.
                startCacheSyncTask();
                // A specific track from the launch intent takes precedence over playing the first
                // track. Both requests are cleared so that refreshAdapter does not start them
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The goto_current_track item depends on audioService, so onPrepareOptionsMenu has to
            // run again now that the service is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService reference stays until
            // onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and then this screen's own file is merged
            // into it. onStart repeats the same pair when the service is already bound, and the
            // LOADED broadcast for either file name triggers a sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11070_cache.dat");
            // Caching is turned on for the player only when it is playing this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads download state and progress for each row from this snapshot.
                adapter.setCacheSnapshot(cacheService);
            }
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the adapter's snapshot stops rows from querying a service that has gone.
            // Note that the cacheService field itself is kept until onStop.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSource) null);
            }
        }
    };

    // Toggles visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    // Updates the progress bar once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast11070.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value because intents that differ only in extras, with the same request code and flags 0,
     * resolve to one existing PendingIntent that keeps its first extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String notificationTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, notificationTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist currentPlaylist, int trackIndex,
                                           String notificationTitle) {

        // Builds a PLAY intent for the audio service carrying the track index, the player type,
        // the playlist id and the manager prefix. It also nests a PendingIntent that loads the
        // saved playlist JSON, so the service can rebuild the playlist when it is started without
        // this activity.
        Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        // Lets the service re-load the playlist on restart
        if (currentPlaylist != null) {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11070_PlaylistManager.getActionPrefix());
        // The title extra is added only when it is non-empty. An empty string is treated the same
        // as no title.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", notificationTitle);
        }
        Intent loadIntent = Podcast11070_PlaylistManager.createLoadIntent(context, "Podcast11070_playlist.json");
        // The embedded load intent gets its own RequestCodes code for the same reason: a fixed code
        // would make every play intent share one load PendingIntent.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return playIntent;
    }

    /**
     * Builds the share text for one track. With title "Ep 1", artist "Host" and album "Season", it
     * produces "Ep 1 (Host, Season) " followed by the uri, wrapped in the listening_to string.
     * With no title it uses just the uri, and with a null item it formats an empty description.
     */
    private String buildTrackDescription(AudioItem trackItem) {

        String trackDescription = "";
        if (trackItem != null) {

            String title = trackItem.title;
            if (title != null && title.length() > 0) {

                String artist = trackItem.artist;
                String album = trackItem.album;
                String date = trackItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                trackDescription = title;
                // The bracketed part appears only when at least one of artist, album or date is
                // present. Commas separate only the fields that are present, so an album alone
                // gives "(Season)".
                if (hasArtist || hasAlbum || hasDate) {

                    trackDescription += " (";

                    if (hasArtist) {
                        trackDescription += artist;

                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }

                        if (hasDate) {
                            // The date string is parsed and then formatted as an abbreviated
                            // localized date without the time.
                            Date d = DateParser.parse(date);
                            trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // No artist
                        if (hasAlbum) {
                            trackDescription += album;

                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            // No artist or album
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                trackDescription += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    trackDescription += ")";
                }

                // The title is non-empty on this path, so a space always separates the description
                // from the uri.
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }

                trackDescription += trackItem.uri;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = trackItem.uri;
                }     // if uri
            }         // if no title
        }             // if trackItem

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the request first so that asynchronous answers can find the track. If storage write
     * permission is missing, it shows a rationale dialog or requests the permission directly,
     * using the REQUEST_* code so that onRequestPermissionsResult can map the result back. If the
     * permission is already granted, it sets the sound at once.
     */
    private void ensureStoragePermissionThenSet(final int requestCode, final int trackIndex) {

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        // Write permission is requested at runtime
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the pending type recorded above, which is
                                        // the same code that the switch in
                                        // onRequestPermissionsResult expects.
                                        ActivityCompat.requestPermissions(Podcast11070.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request so that a later
                                        // permission result cannot apply it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No rationale is needed, so the system permission dialog is shown straight away.
                // Its answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {

            // Already granted
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type. Any code other than 1 to 3 sets
                // nothing.
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request has been handled, so it is cleared to keep a later permission result
            // from repeating it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings. OK opens the system screen for
     * this package, and onActivityResult with REQUEST_WRITE_SETTINGS then rechecks and continues
     * to the storage step using the pending values stored here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling here ends the whole ringtone request,
                                // including the storage step that would have followed.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds. For example, TimeUnit.DAYS.toMillis(1) is 86,400,000. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long ageDefinitionToApplyMS) {
        Intent playlistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.LOAD", null, this, Podcast11070_PlaylistManager.class);
        playlistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11070_playlist.json");
        playlistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageDefinitionToApplyMS);
        startService(playlistIntent);
    }

    /**
     * Clears the task and the pending item first, so that saved state no longer names a fetch in
     * progress. The dialog work is posted through mainHandler so that it runs on the main thread
     * whichever thread calls in.
     */
    void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates it again and its cancel listener is fresh.
                    removeDialog(INFO_PROGRESS_DIALOG);

                    String statusText = "";
                    // DownloadResult.empty() is compared by identity. Both null and that empty
                    // result give a title-only dialog with no stream statistics.
                    if (result != null && result != DownloadResult.empty()) {

                        String lineEnding = System.getProperty("line.separator");
                        // When the stream reports a song title, it is placed under the track title
                        // after a blank line.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? trackItem.title + lineEnding + lineEnding + result.getSongTitle() : trackItem.title;

                        statusText =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)                       // Online/offline
                                + lineEnding + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) // Current listeners
                                + lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners)                                      // Peak listeners
                                + lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners)                                        // Max listeners
                                + lineEnding + getString(R.string.metadata_bitrate, result.bitrate);                                                  // Bitrate
                    } else {
                        trackInfoTitle = trackItem.title;
                        statusText = "";
                    }

                    // Shoutcast info
                    trackInfoShoutcast = statusText;

                    // ID3 fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = trackItem.description;

                    // A freshly shown dialog starts scrolled to the top. Only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, and stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. It shows the message only when one is given, so the
     * options-menu callers, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace the text instead of queueing
            // several toasts.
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
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * tapping outside reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The text is kept in statusText so that onSaveInstanceState can restore it. The view is
     * looked up lazily because playTrack and onStop set titleView to null.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the track current, takes its item from the adapter, hands the playlist to the service
     * and starts a play intent. If the cache holds a saved progress of 0 or more for the uri, it
     * is sent as SEEK_TO; -1 sends no seek. Nothing happens without an adapter, an item or a bound
     * service.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            // Resume from the last saved position
            if (cacheService != null) {
                int progress = cacheService.getProgress(trackItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            // startService keeps the service running on its own after this screen unbinds. The
            // bind below, with BIND_AUTO_CREATE, only supplies the reference when none is held
            // yet.
            startService(intent);
            titleView = null;

            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a track that is
     * not a live stream, and a radio when a ringtone is asked for. Each failed check shows a toast
     * and stops; otherwise the item, the folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem;
        if (playlist.isValidIndex(trackIndex)) {
            trackItem = playlist.getItem(trackIndex);
        } else {
            trackItem = null;
        }

        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // hasTelephony treats a missing TelephonyManager as having a radio, so only devices that
        // report no phone type are refused a ringtone. Notification and alarm sounds are still
        // allowed on them.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Returns the localized name for one of the three RingtoneManager types. Any other value
     * throws IllegalArgumentException.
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

    private static String getEventName() {
        // Lower-casing the constant yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    // Receiver for listening to broadcast messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Notify user if item in current playlist
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The deletion warning appears only when the uri belongs to the playlist on
                    // screen.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast11070.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only loads of the two cache files that this screen selects and merges are acted
                // on. Loads of any other file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11070_cache.dat"))) {

                    // Cache states may have changed with the loaded file, so they are validated
                    // again before the redraw below.
                    startCacheSyncTask();

                    // Update the current playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast11070.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }      // class AudioCacheServiceReceiver

    // Receiver for listening to broadcast messages from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                // Update current item in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    // The position extra is in milliseconds and defaults to 0 when absent.
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Ignored
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {

                // Ignored
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    // A player error replaces the title line, and statusText keeps it across
                    // recreation.
                    showTrackTitle(error);
                }
            }
        }
    }

    // Receiver for listening to broadcast messages from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Receiver for listening to broadcast messages from the Podcast11070_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, because the comparison has to
                // use the old playlist. It is also true when the service holds no playlist at all.
                boolean isPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The new playlist starts with repeat turned off and with the shuffle mode from
                // getPlaybackOrder, whatever the previous playlist used.
                Playlist.RepeatMode oldPlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldPlaylistShuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Podcast11070_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    playlist.repeatMode = oldPlaylistRepeatMode;
                    playlist.shuffleMode = oldPlaylistShuffleMode;

                    // Carries the service's current track and playback state over to the new
                    // object before the list is drawn from it.
                    updateServicePlaylist(playlist);

                    // Display the playlist
                    refreshAdapter();

                    // Save playlist, which may have been updated
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();

                }    // if currentPlaylist

            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as a loaded playlist, but without saving it
                boolean isPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldPlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldPlaylistShuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Podcast11070_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    playlist.repeatMode = oldPlaylistRepeatMode;
                    playlist.shuffleMode = oldPlaylistShuffleMode;

                    updateServicePlaylist(playlist);

                    // Display the playlist
                    refreshAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();

                }    // if currentPlaylist

                // The animation stops even when the manager had no current playlist to hand back.
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue =
                        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Enum.valueOf throws for a name that is not one of the PlaylistStatus
                    // constants, so the STATUS extra must hold an exact constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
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
    }   // PlaylistManagerReceiver

    // Points the service at the given playlist, carrying over its current track and state
    private void updateServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This runs ahead of isIdenticalTo in the check below.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Update current track index
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The index is recomputed when the service has none, or when its item at that
                    // index is not the item it is actually playing. It is matched by item first
                    // and by uri second; for example, if one episode is inserted above the playing
                    // one at index 3, the result is 4.
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIndex = newPlaylist.indexOf(curItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    // An index that is not found (-1) is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // Update player state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Installs an empty placeholder playlist with the same id and type as the one onCreate builds,
     * then sends the manager the resource array ids to expand and save under the playlist file
     * name. The answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11070_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11070/podcast_playlist_38";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11070_Episode";
        // The placeholder is made current in the manager before the service starts, so the manager
        // has a playlist object from the moment this request is sent.
        Podcast11070_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass resource references so the service can expand them
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11070_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11070_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11070_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11070_track_types);

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11070_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the playlist and the cache
     * snapshot, then restores the scroll position. A pending auto-play starts only when the
     * service is stopped, or paused on another playlist, so playback already under way on this
     * playlist is not restarted.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11070));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Play selected and/or first track if requested
        if (playlist != null && audioService != null) {

            boolean isPlayingCurrentPlaylist = false;
            if (autoPlayTrack >= 0) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The specific-track request is consumed even when it did not start playback.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, nothing more is done here.
                return;
            }
            autoPlayFirst = false;
        }
    }

    //
    // Helpers
    //

    private Playlist.ShuffleMode getPlaybackOrder() {

        // Gives the shuffle mode used for newly built playlists. As the code runs, the result is
        // SEQUENTIAL.
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playbackOrder == null) {

            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }


    /**
     * Reads "listIndex" from this activity's own preferences file, which getPreferences keeps
     * separate per activity. When nothing was saved it scrolls to position 0.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveScrollState() {

        if (layoutManager != null) {

            // The first fully visible row is saved. It is -1 when no row is fully visible, and
            // that is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            topIndex = (topIndex != -1) ? topIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {

                        // The playback state and the current track are saved next to the scroll
                        // index, in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist. Prev, next, shuffle and the player receiver use this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if this app may write system settings.
     */
    private boolean canWriteSettings() {

        // Before API 23 there is no separate permission to write settings, so the result is true
        // there.
        boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;

        return result;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means the device has no radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // True unless no radio available
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh icon with a progress view. If the menu has not been created yet,
     * refreshPending remembers the request and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending as well, so a menu created later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * The manager saves the playlist it holds as current, so that playlist is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.action.SAVE", null, this, Podcast11070_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11070_playlist.json");
        Podcast11070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startCacheSyncTask() {
        // Each call starts a fresh task. Only the newest one is kept in cacheTask for onStop to
        // cancel.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    //
    // PlaylistAdapter.ItemClickListener overrides
    //

    @Override
    public final void onItemClick(int position) {

        // Positions below 0 are ignored.
        if (position < 0) {
            return;
        }

        Intent playerIntent = new Intent(this, Podcast11070_Episode.class);
        // CLEAR_TOP reuses an episode screen that is already in the task instead of stacking a new
        // one. The screen finds the track through TRACK_INDEX and the playlist through the
        // manager's current playlist, which is set just below.
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playerIntent.putExtra("TRACK_INDEX", position);
        Podcast11070_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped, so it runs through AdLoader.runAfterInterstitial rather than
        // immediately.
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, playerIntent));
    }

    //
    // PlaylistAdapter.ContextMenuListener overrides
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(position);

        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {

            if (    trackItem != null &&
                    trackItem.isDownloadable() &&
                    !trackItem.isLocal() &&
                    !cacheService.isCached(trackItem.uri)) {

                // Download
                if (showDownloadOptions) {

                    CacheItem.CacheState state = cacheService.getStatus(trackItem.uri);
                    // Downloading is offered only when the track is not queued, downloading,
                    // downloaded or playing. "Download and play" is also hidden while the track is
                    // streaming, leaving plain Download.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel download
                boolean isDownloading = cacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                CacheItem.CacheState streamState = cacheService.getStatus(trackItem.uri);
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // True only for the current index of this playlist while the service holds it.
                boolean isCurrentPlaylistTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                // Pause
                if (isCurrentPlaylistTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaylistTrack && (audioService.isPlaying() || audioService.isPaused())) {

                    // Stop
                    menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                    // Rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {

                    // Rewind (only if track in cache has progress)
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {

                boolean isCurrentPlaylistTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                // Play
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Here the playing state comes from the playlist's playbackState, which
                // updateServicePlaylist copies from the service. Play is offered unless this exact
                // track is playing.
                boolean isPlaying = isCurrentPlaylistTrack && playbackState == AudioService.PlaybackState.Playing;
                if (!isCurrentPlaylistTrack || !isPlaying) {
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentPlaylistTrack) {

                    // Pause
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }

                    // Rewind
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {

                    // Rewind (only if track in cache has progress)
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete
                if (trackItem != null && cacheService.isCached(trackItem.uri)) {
                    menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Info is always added, and Share is added while canShare is true.
        menu.add(GROUP_INFO, position, 0, R.string.track_info);
        // Share
        if (canShare) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // AndromoActivity overrides
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11070_activity_title);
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
        return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play current track
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11070");
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // No player is on this playlist, so only the highlighted track moves, and the
                    // adapter is redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on and is turned off.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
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
                if (isPlayingPlaylist()) {
                    // The service's playlist object is updated too, because after a reload it can
                    // be a different instance from the one on screen.
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            // Cycle repeat mode
            else if (id == R.id.indicator_repeat) {

                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode nextRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextRepeatMode) {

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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupType = item.getGroupId();
        switch (groupType) {
            case GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        // Ringtone requests go through two gates in turn: the write-settings
                        // permission first, then the storage permission, whose step finally calls
                        // setAsRingtone.
                        ensureStoragePermissionThenSet(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }
                break;

            case GROUP_INFO:
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {

                        // Only the item is stored here. The fetch itself starts in onPrepareDialog
                        // when the progress dialog is prepared.
                        pendingTrackItem = trackItem;
                        showDialog(INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case GROUP_SHARE: {

                Intent shareIntent = null;
                if (canShare) {

                    if (playlist != null) {

                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {

                            // Get track description
                            String trackDescription = buildTrackDescription(trackItem);
                            // If the description comes back empty, the app name is shared instead.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appSectionId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // A fresh request code keeps this autoplay PendingIntent separate from
                        // those made for other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast11070.createPlayPendingIntent(
                                this,
                                playlist,
                                itemId,
                                trackItem.title,
                                requestCode);
                        // A null PendingIntent means the play request could not be created, so the
                        // toast below is shown.
                        if (autoplayIntent != null) {

                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, true, autoplayIntent);
                            } else {

                                // With no bound cache service, the download is sent as an intent,
                                // and the autoplay PendingIntent travels with it as an extra.
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);

                                // Play after downloading
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast11070");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Without a bound cache service the download goes as an intent, with
                        // AUTOPLAY set to false.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(trackItem.uri, false);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD:

                if (playlist != null && cacheService != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case GROUP_STREAM:
            case GROUP_PLAY:

                // Play the selected item
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast11070");
                break;

            case GROUP_PAUSE:

                if (audioService != null && playlist != null) {

                    // Pause and stop reach the service only when the chosen row is the current
                    // track of the playlist it is playing. For any other row they do nothing.
                    boolean isCurrentSong = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentSong) {

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_STOP:

                if (audioService != null && playlist != null) {

                    boolean isCurrentSong = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentSong) {

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_REWIND: {

                // For the current track, the player seeks to 0 and the saved progress is reset.
                // For any other track only the saved progress is reset. The list is redrawn only
                // when something was changed.
                boolean stateNeedsUpdate = false;
                if (audioService != null && playlist != null) {

                    // If current track, rewind in service, too
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);

                        // Update cache state of current
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        stateNeedsUpdate = true;
                    } else if (cacheService != null) {

                        // Update cache state of selected
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        stateNeedsUpdate = true;
                    }

                    if (stateNeedsUpdate) {

                        // Refresh adapter if anything changed
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_DELETE:

                // Delete the downloaded file
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // A bound service deletes the file directly; otherwise a DELETE intent is
                        // sent. A DELETED broadcast will later show the toast in
                        // AudioCacheServiceReceiver.
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11070_activity_title);

        // Set up the playlist layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache App Section
        if (appSectionId == -1) {
            appSectionId = AppUtils.getThemeColor(this);
        }

        // Restore track info state
        boolean expandPlaylist = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // When the info dialog was open or info was being fetched, the later load asks for a
            // maximum age of 0 instead of one day.
            expandPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                expandPlaylist = true;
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
                showTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track any start track requested
        Intent intent = getIntent();
        if (intent != null) {

            // An AutoPlayTrack extra of -1, or none at all, means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load or expand the playlist unless the manager is already doing so
        if (!Podcast11070_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast11070_track_types,
                    R.array.Podcast11070_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;
                // The usual maximum age is one day, 86,400,000 ms. It is 0 while restoring
                // info-dialog state.
                loadPlaylist(!showingTrackInfo && !expandPlaylist ? TimeUnit.DAYS.toMillis(1) : 0);
            } else {

                // Load playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11070/podcast_playlist_38";
                expander = expander.addTracks(
                        this,
                        R.array.Podcast11070_track_files,
                        R.array.Podcast11070_track_titles,
                        R.array.Podcast11070_track_descriptions,
                        R.array.Podcast11070_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11070_Episode";

                playlist = expander.build();
                refreshAdapter();
            }
        } else {

            // Wait for load or expansion to complete before populating the adapter
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast11070_track_types,
                        R.array.Podcast11070_track_files);
                refreshNeeded = expandable;
                playlistExpandable = expandable;
            }
            if (Podcast11070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume should be controlled by buttons and/or volume rocker on the device
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad, if appropriate
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // The cancel does nothing unless a fetch task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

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
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {

                    // Show as icon
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {

                startRefreshAnimation();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true /*register*/);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected = true;
        switch (item.getItemId()) {

            // Update the playlist
            case R.id.refresh:
                // The scroll position is saved first, so restoreScrollPosition can return to it
                // after the expanded playlist is shown.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11070");
                break;

            case R.id.preferences:

                // Open the preferences activity
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;

            case R.id.goto_current_track:

                boolean foundPlaylistItem = false;
                if (playlist != null && audioService != null) {

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {

                        Intent playerIntent = new Intent(this, Podcast11070_Episode.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11070_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playerIntent);

                        foundPlaylistItem = true;
                    }
                }

                if (!foundPlaylistItem) {

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share: {

                String trackDescription = "";
                // While the service is active, the share text is its now-playing title (skipped
                // when it equals the no_track string) followed by the current uri. Otherwise the
                // description of the playlist's current item is used.
                if (audioService != null && audioService.isActive()) {

                    String title = audioService.getNowPlayingText();
                    boolean haveTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    if (haveTitle) {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    // File or stream URL
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Get description of current item
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appSectionId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.shuffle_mode_off: {

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // itemSelected is false here, so the final return also passes the item to the
                // superclass.
                itemSelected = false;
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
                itemSelected = false;
                break;
            }

            // Stop
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Unhandled request
            default:
                itemSelected = false;
                break;
        }

        // The superclass is asked only for items that were not handled here.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Save scroll state
        saveScrollState();
        configChanging = false;
    }

    /**
     * True for any non-null uri other than lastBadHtml. While lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
             !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == INFO_DIALOG && showingTrackInfo && trackInfoView != null) {

            // Title
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Shoutcast fields
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {

                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll to saved position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == INFO_PROGRESS_DIALOG) {

            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {

                        pendingTrackItem = trackItem;

                        Podcast11070TrackDownloadListener callback = new Podcast11070TrackDownloadListener(this, trackItem);

                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { trackItem.uri });
                        return;
                    }

                    // Show results without stream details
                    showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }

                // Not a live stream: read the metadata
                pendingTrackItem = trackItem;

                final Podcast11070TrackInfoLoadListener callback = new Podcast11070TrackInfoLoadListener(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {

                        String uri = trackItem.uri;
                        String folder = playlist.folder;
                        // The asset path is the folder and the uri joined by "/" when the folder
                        // is non-empty. For example, folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {

                        // openFd throws for missing assets, and also for assets stored compressed.
                        // The dialog then shows only the item's title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Podcast11070ShowTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                // Tracks that are neither live streams nor assets have their metadata read from
                // the uri by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { trackItem.uri });
                return;
            }

            // No pending item means there is nothing to fetch, so the error runnable is posted to
            // the main thread.
            if (mainHandler != null) {
                mainHandler.post(new Podcast11070TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" is visible only when the service plays this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {

            boolean enableMenu = false;
            if (playlist != null && audioService != null) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    enableMenu = true;
                }
            }

            item.setVisible(enableMenu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Consume the request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast11070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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

        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view while the dialog is open, so the
                // restored dialog can scroll back to it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Pending action
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Playlist-related
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {

            // Load the current cache data
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11070_cache.dat");
        }

        if (cacheReceiver == null) {

            IntentFilter cacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Register to receive messages from the AudioService
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for results from SetRingtoneService
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Loading or expanding operations
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Podcast11070_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's snapshot is cleared before the service reference is dropped, so no row
            // reads from an unbound service.
            adapter.setCacheSnapshot((CacheSource) null);
        }

        // The save is requested with the current cacheService before it is unbound and set to
        // null.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {

            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored and the previous swatch is kept.
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Inner classes
    //

    // Synchronizes the cache status of each playlist item with the cached files and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Runs on a worker thread and reads playlist and audioService directly from the activity,
         * using a copy of cacheService taken at the start. It returns true when any cache entry changed, so onPostExecute redraws the
         * list only then.
         */
        @Override
        protected final Boolean doInBackground(Object... parameters) {

            boolean changed = false;
            // A local copy, so that onStop setting the field to null cannot change which service
            // this run uses.
            final AudioCacheService cacheService = Podcast11070.this.cacheService;

            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService curService = cacheService;
                }
                return changed;
            }

            // When storage cannot be read, no cached file is found valid: pinned items are
            // unpinned and downloaded items are reset to NONE.
            boolean canReadCache = StorageUtils.isStorageAvailable();

            boolean wifiOnly = StorageUtils.isStorageAvailable();

            if (audioService != null) {

                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For a playlist the service is not playing, AudioItem.empty() is compared against,
                // so no track counts as active.
                AudioItem activeItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {

                        String uri = item.uri;
                        boolean isActiveTrack = item.isSameAs(activeItem);
                        if (cacheService.containsItem(uri)) {

                            CacheItem cacheItem = cacheService.getItem(uri);

                            // Validate pinned items and update status only if downloaded
                            if (cacheItem.pinned) {

                                boolean cachedFileValid = canReadCache &&
                                        cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                if (!cachedFileValid) {

                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean cachedFileValid = canReadCache &&
                                        cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (cachedFileValid) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state was read before the updates above, so the checks below
                            // still see the item's original state.
                            CacheItem.CacheState status = cacheItem.state;

                            // Restart queued downloads
                            if (wifiOnly && status == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {

                                    cacheService.downloadFile(item.uri, false);
                                }
                            }
                            // Mark items that are no longer playing as stopped
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {

                                // An item marked PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                if (!isActivePlaylist || !isActiveTrack) {

                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Take the state of the current item from the audio service
                        if (isActivePlaylist && isActiveTrack) {

                            // The active track takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other player
                            // state leaves the item unchanged.
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }
                }
            }
            else {

                // With no player bound, only the file checks run. Play states are left as they
                // are.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem item = playlist.getItem(i);
                    if (item != null) {

                        String uri = item.uri;
                        if (cacheService.containsItem(uri)) {

                            CacheItem cacheItem = cacheService.getItem(uri);

                            // Validate pinned items and update status only if downloaded
                            if (cacheItem.pinned) {

                                boolean cachedFileValid = canReadCache &&
                                        cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                if (!cachedFileValid) {

                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean cachedFileValid = canReadCache &&
                                        cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (cachedFileValid) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }      // if containsItem()
                    }    // if item != null
                }    // for each item
            }    // if no audio service

            return changed;
        }    // doInBackground()

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, an entry changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean success) {

            if (!isCancelled() && success && recyclerView != null) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }      // class CacheSyncTask
}
