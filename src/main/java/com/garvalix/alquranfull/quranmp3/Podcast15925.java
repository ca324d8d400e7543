/*
 * Shows a podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from four resource arrays or loaded and expanded by the Podcast15925_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver; each new
 * playlist is passed to the audio service and to the adapter. onStart binds both services and
 * registers four local receivers, and onStop unbinds and unregisters them, so the service fields
 * are only dependable between those two calls. CacheStateTask runs on a background thread to match
 * cache entries against files on storage and against the track the service is playing.
 * Context-menu group ids choose the row actions (download, stream, pause, stop, rewind, delete,
 * share, sound types), and managed dialogs 2 and 3 show track details and the progress of fetching
 * them.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Podcast15925 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download entries that onCreateItemContextMenu adds; being static, the one value is
     * shared by every instance of this activity.
     */
    private static boolean downloadItemsEnabled = true;

    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Last status message written to the track_title view; kept in a field so onSaveInstanceState
     * can store it and onCreate can write it back after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when cacheConnection reports the service, while cacheStarted
     * turns true as soon as onStart starts and binds it; onStart checks both, so a bind still in
     * flight is not repeated, and onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recently started reconciliation task; onStop cancels this one and drops
     * the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * Vertical scroll of the track-info dialog; saved in onSaveInstanceState, read back in
     * onCreate with a default of 0, reapplied by a posted scrollTo in onPrepareDialog, and reset
     * to 0 by showTrackInfo so a newly fetched track opens at the top.
     */
    int infoScrollY;
    /**
     * These six strings are the text of dialog 2; onPrepareDialog hides each section whose string
     * is null or empty, and all six are stored in and restored from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: the info context-menu action sets it before
     * showDialog(3), onPrepareDialog reads it to start the fetch, and it is saved as a Parcelable
     * so a recreation during the fetch keeps it.
     */
    AudioItem pendingTrack;
    /**
     * Task fetching the pending track's details; cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewBadHtml; when a live stream's uri equals it, onPrepareDialog skips the
     * header fetch and shows an empty result. Declared volatile, so a write on any thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding through the playlist manager; it decides
     * between loading through the manager and building directly in onCreate, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available; onServiceConnected or setupAdapter clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAnimation falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed;
     * onCreateOptionsMenu starts it once the item is found, and stopRefreshAnimation clears it so
     * a pending start is dropped too.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set only for expandable playlists, and
     * saved so the menu looks the same after recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while track-info dialog 2 is open; the dialog's OK button and cancel listener clear it,
     * and onCreate uses the restored value to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeColor, and it is passed
     * to AppUtils.getAppName when building fallback share text.
     */
    int themeIndex = -1;
    /**
     * Carry a sound request across the asynchronous permission prompts: the type (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 in both means nothing is pending; the type
     * doubles as the permission request code so onRequestPermissionsResult can map the answer
     * back.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list; replaced whenever the manager broadcasts a loaded or expanded
     * playlist, and after onServiceConnected it may be the very object the audio service holds.
     */
    private Playlist playlist;
    private CacheSnapshot currentCacheItem;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;

    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast reused for shuffle and repeat messages, so quick repeated taps change the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;
    private int seekPositionSentinel = -536870913;
    private int seekDurationSentinel = -536870913;

    /**
     * serviceBinding turns true when a bind is requested, serviceBound when the connection
     * arrives; onStart only binds when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * Flipped by each blinkHelper tick so the elapsed-time text alternates between shown and
     * hidden.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or setupAdapter first has both a playlist and the service plays it and
     * resets this to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent
     * with the same request code and an equal intent is returned unchanged, so the caller passes a
     * fresh code from RequestCodes for each track to keep the extras of different tracks apart.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String notificationTitle, int retryRequestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, notificationTitle);
        PendingIntent playPendingIntent =
                PendingIntent.getService(context, retryRequestCode, playIntent, 0);
        return playPendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when a
     * playlist is given, the manager's action prefix, an optional title, and a PendingIntent made
     * from createLoadIntent for this podcast's playlist file, which the service receives as an
     * extra.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String notificationTitle) {
        Intent playIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15925_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra at all, rather than an empty one.
        if ((notificationTitle != null) && !notificationTitle.isEmpty()) {
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", notificationTitle);
        }
        Intent loadIntent =
                Podcast15925_PlaylistManager.createLoadIntent(context, "Podcast15925_playlist.json");
        // Each load PendingIntent gets its own request code from RequestCodes, so PendingIntents
        // that differ only in extras are not merged into one by the system.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0);
        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceRef; the null check below skips the
            // playlist setup if get() yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no tracks, this activity's playlist becomes the service's
                // playlist and caching is turned on for it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist or an empty playlist...
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // When the service already holds a version of this playlist, the activity
                    // takes over the service's object so list rows and the service share one
                    // current index and playback state; the adapter must be pointed at it too. If
                    // a different playlist is playing, the service is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // seems like it's the same playlist...
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // need to get it bound to the adapter
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Reconciles cache states now that the audio service is known, because only a task
                // running with the service can mark the playing item as PLAYING, STREAMING or
                // PAUSED.
                cacheStateTask = new CacheStateTask();
                if (cacheStateTask != null) {
                    cacheStateTask.execute();
                }

                // An explicit track wins over the pending first-track request. Example: launched
                // with AutoPlayTrack 3, this plays track 3 and resets the index to -1 so a later
                // reconnection does not start it again.
                if (autoPlayTrack >= 0) {
                    // we were told to autoplay this track...
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // we are supposed to autoplay when playlist is ready
                    playTrack(0); // play the first track
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so goto_current_track becomes visible once the service
            // shows this playlist has a current track.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference keeps its last
            // value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges this podcast's own cache file
            // into it; onStart repeats the same pair when the service is already bound, so each
            // start merges again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast15925_cache.dat");

            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Caching is enabled only when the audio service is playing a version of this same
                // playlist.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // seems like it's the same playlist...
                    audioService.setCacheEnabled(true);
                }
            }

            // pass the cache service to the adapter...
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter reads download state for each row through the cache service as a
            // CacheSnapshot.
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }

            // get the caching status for everything in the playlist
            cacheStateTask = new CacheStateTask();
            if (cacheStateTask != null) {
                cacheStateTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's snapshot so rows stop reading from a service that has gone
            // away.
            cacheBound = false;
            currentCacheItem = null;
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick first applies timeVisible and then flips it, so successive ticks alternate the
     * time text between visible and invisible; nothing happens while the view is null.
     */
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable() {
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
     * Polls the service position into the seek bar and time text, then reposts itself every 1000
     * ms only while the service reports playing; once paused or stopped it stops rescheduling and
     * has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (progressBar != null)) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has no position, so the text shows 0:00
                // instead of a formatted time.
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    // The time view is looked up on first use and cached for later ticks.
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else {
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text shaped as "title (artist, album, date) uri" wrapped in the listening_to
     * string, with each of artist, album and date included only when non-empty. Example: title "Ep
     * 1", artist "A", no album, date d gives "Ep 1 (A, <d formatted>) uri"; with no artist, album
     * or date it is "Ep 1 uri"; with no title only the uri is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted with
                            // abbreviated, date-only flags, so no time of day appears.
                            description += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        description += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                    description += ")";
                }
                // The non-empty title guarantees text here, so the uri is always separated from it
                // by a space.
                description = ((description.length() > 0) ? description + " " : description)
                        + item.uri;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here must match the key onCreate reads back, including the spelling
        // "LastBad7Html".
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open; otherwise no key is
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && (infoDialogView != null)) {
            View scrollView =
                    infoDialogView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records the request first, because every asynchronous path below reads the pending fields
     * later. With storage permission, type 1, 2 or 3 maps to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM and runs at once; otherwise permission is requested with the
     * type as request code, so onRequestPermissionsResult can repeat the mapping with
     * pendingTrackIndex.
     */
    private void saveWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after the synchronous path; the permission paths leave the values for
            // the result callback to use.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*; after the
                // user sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type serves as the request code,
                                        // matching the direct request further down.
                                        ActivityCompat.requestPermissions(
                                                Podcast15925.this,
                                                new String[]{android.Manifest
                                                        .permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    /**
     * Callback for the result from requesting the storage permission.
     * An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the request types set by saveWithPermission; any other code goes to
        // super. A denied or cancelled request does nothing for that track.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
            break;
        }
        // Cleared on every path, so a later grant for another request cannot replay this track.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMilliSeconds
     * through; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers
     * pass 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent loadIntent =  new Intent("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.action.LOAD",
                null, this, Podcast15925_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast15925_playlist.json");
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch at once, then does the dialog work in a runnable posted to the
     * main-thread handler, so the dialog is always touched on the UI thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes progress dialog 3 so the next info request builds a fresh one.
                    removeDialog(3);
                    // Artist, album and year are always reset to empty here, so their sections
                    // stay hidden in the dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // A null result, or the same object DownloadResult.empty() returns, leaves
                    // only the item's title and no server section.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line.
                        // Example: item "Live" and song "Tune" give "Live", an empty line, then
                        // "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server section lists online or offline (from status being non-zero
                        // or zero), current and unique listeners, peak, maximum and bitrate, each
                        // on its own line joined by the platform line separator.
                        trackInfoShoutcast = getString((result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button reaches only cancelListener, so both listeners must clear the
     * pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: lastBadHtml null and
     * uri "u" give true; a null uri always gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then checks canWriteSettings again and
     * continues into saveWithPermission with the stored request; Cancel or dismissal clears it.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings dialog
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri must name this application's package, or the
                                // settings screen shows the wrong app.
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The text is kept in statusText so it survives recreation; the view is looked up again
     * whenever the cached reference is null, since playTrack and onStop drop it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The item is read through the adapter, so nothing plays until setupAdapter has installed one,
     * although the playlist's current index is still moved. The service gets the playlist first,
     * then a PLAY command with the index, and then a bind if none exists, so the activity can
     * follow the service started here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);

            // Resumes from saved progress: any value of 0 or more is sent as SEEK_TO. Example:
            // getProgress of 90000 sends SEEK_TO 90000, and after a rewind it is 0, so playback
            // starts from the beginning.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);

            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The bind reuses the PLAY intent; BIND_AUTO_CREATE creates the service if it does
                // not exist.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * telephony when the type is TYPE_RINGTONE; the first failing check shows a toast. When all
     * pass, SetRingtoneService is started with the item, the playlist's folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast15925.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // a ringtone is of no use on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Podcast15925.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast15925.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast15925.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its display string for error toasts; any
     * other value throws IllegalArgumentException, and the callers here only pass those three
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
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

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_" + "event";
    }

    /**
     * While the menu item does not exist yet, the request is remembered instead; otherwise the
     * refresh icon is replaced by the refresh_progress layout.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a deferred start is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service,
     * keeping the track that is playing if it is a version of the same playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no service playlist the new playlist is simply handed over; the remapping below
        // runs only when the service already holds one.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The comparison uses the field playlist, which both callers have already set to
                // newPlaylist. Identical lists skip the index remapping and only copy the playback
                // state; a different playlist returns without touching the service.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // new playlist is just a version of the playlist
                    // currently playing
                    int track = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item at it is still the one playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: the service index is -1 and the playing episode
                    // sits at 5 in the new list, so the new list's current index becomes 5.
                    if ((track == -1) || !AudioItem.areSame(servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            track = newPlaylist.indexOf(playingItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the episode is
                    // gone, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        // adjust to the track in this playlist that is playing
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // restore playback state for the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds a version of the old one, and then the service is given the new playlist
                // again below.
                boolean playing = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }
                // NO REPEAT for podcasts
                Playlist.RepeatMode repeatMode =  Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast15925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = savedMode;

                    attachPlaylistToService(playlist);

                    setupAdapter();

                    // Writes the loaded playlist back to the same file through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded playlist except that nothing is saved here, because
                // the expand request already asked the manager to save after expanding; the
                // refresh animation stops once the result is in.
                boolean playing = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast15925_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = savedMode;

                    attachPlaylistToService(playlist);

                    setupAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra =
                        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name
                    // PlaylistStatus does not define. Only ERROR_EXPANDING has an effect, stopping
                    // the refresh animation; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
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
     * Publishes an empty playlist shell with a fixed id and MANUAL type as the manager's current
     * playlist, then sends EXPAND with the resource ids of the files, titles, descriptions and
     * types arrays, the target file and save-after-expanding. The animation it starts ends on
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Podcast15925_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id matches the one onCreate gives playlists built directly from the resources.
        expander.id = "Podcast15925/podcast_playlist_0";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15925_Episode";
        Playlist expandedPlaylist = expander
                .build();
        Podcast15925_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15925_track_files);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15925_track_titles);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15925_track_descriptions);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15925_track_types);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast15925_playlist.json");
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only rebinds the playlist and, when bound,
     * the cache service; then restores the saved scroll position and resolves any pending
     * auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, cacheService, R.layout.podcast_list_row_podcast15925));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // handle auto-play at this point
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused episode of this podcast is not restarted. Example:
            // AutoPlayTrack 2 with the service paused on this playlist plays nothing, but the
            // index is still reset to -1.
            if (autoPlayTrack >= 0) {
                // we were told to autoplay this track...
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // we are supposed to autoplay when playlist is ready
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0); // play the first track
                }
            } else {
                // With nothing pending there is nothing to clear, so the method returns before
                // resetting autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Always yields SEQUENTIAL, because mode starts non-null and the null branch never runs.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        // NO SHUFFLE FOR PODCASTS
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
     * Reads "listIndex" from this activity's private preferences, defaulting to 0 (the top), as
     * written by savePlaybackState.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0), and with a
     * playlist also its playback state name and current index; commit writes synchronously. Runs
     * in onPause and before a refresh so the list keeps its place.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service's playlist is a version of this one, so another
     * podcast's playback cannot move this screen's progress bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int  playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                // update the playlist
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Any state change redraws all rows, since the playing row's indicator comes
                    // from the playlist's state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar exists; the time text is formatted
                // from the same value.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the status text.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist reaches the manager through
     * setCurrentPlaylist, which must happen before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.action.SAVE",
                null, this, Podcast15925_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast15925_playlist.json");
        Podcast15925_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any cache status change redraws all rows so their download badges match the cache.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast appears only for a uri that belongs to this playlist.
                String fromUri =
                            intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast15925.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Reacts only to the two cache files this screen uses, the shared one and this
                // podcast's own; both are rechecked and the list redrawn.
                if ((fileName != null) &&
                    (fileName.equals("audio_cache.dat") ||
                     fileName.equals("Podcast15925_cache.dat"))) {
                    cacheStateTask =  new CacheStateTask();
                    if (cacheStateTask != null) {
                        cacheStateTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Empty or missing messages show no toast.
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast15925.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs off the UI thread and returns whether any cache entry changed; onPostExecute then
     * redraws the list on the UI thread. With the audio service known it also restarts queued
     * downloads and sets playing marks; without it only the file checks run.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            boolean changed = false;
            // The cache service is copied into a local at the start, so onStop setting the field
            // to null does not affect this run.
            final AudioCacheService cacheService = Podcast15925.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                boolean storageMounted =
                        StorageUtils.isStorageAvailable();
                boolean downloadEnabled =
                        StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    final boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, nowPlaying is AudioItem.empty(); every
                    // later use also requires playlistPlaying, so no item gets a playing mark.
                    AudioItem nowPlaying =
                            (playlistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfItems = playlist.size();
                    for (int n = 0; (n < numberOfItems); n++) {
                        // Checked for each item so that onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlaying);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry whose file cannot be found is unpinned. Example:
                                // with storage unavailable, storageMounted is false, so every
                                // pinned entry is unpinned even if its file is still on the card.
                                if (cacheItem.pinned) {
                                    // pinned item: check if its file is really there now
                                    boolean fileExists = storageMounted &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageMounted &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download is restarted when storage is available,
                                // provided the item is downloadable and not a live stream.
                                if (downloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else {
                                    // PLAYING or STREAMING marks on an item that is not the one
                                    // playing now are left over from earlier playback and become
                                    // STOPPED.
                                    if ((status == CacheItem.CacheState.PLAYING) ||
                                            (status == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistPlaying || !isNowPlayingItem) {
                                            // this is from the previously played playlist
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // if this item belongs to the playlist that is currently playing
                            if (playlistPlaying && isNowPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded file checks run;
                    // queued downloads and play marks wait for a later run that has the service.
                    int numberOfItems = playlist.size();
                    for (int n = 0; (n < numberOfItems); n++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // pinned item: check if its file is really there now
                                    boolean fileExists = storageMounted &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageMounted &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists());
                                    if (fileExists) {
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
            } else if (playlist != null) {
                // cacheService == null, just return
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw when cancelled or when nothing changed, and when the list view is
            // gone.
            if (!isCancelled() && changed && (recyclerView != null)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15925_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The intent carries only the index, so the episode screen receives the playlist through
        // the manager's static slot, which must be set before launch; CLEAR_TOP brings back an
        // episode screen already in the task instead of stacking another.
        Podcast15925_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Group ids encode the action and item ids carry the position. The first branch covers remote,
     * downloadable items not yet cached; the second covers local, non-downloadable or cached
     * items. Info and share are added for every valid position, with or without the cache service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if ((item != null) && item.isDownloadable() && !item.isLocal()
                        && !cacheService.isCached(item.uri)) {
                    if (downloadItemsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Example: an uncached item being streamed gets "download" but
                        // not "download and play", and no "stream" entry, since canStream excludes
                        // STREAMING.
                        boolean canDownload = (cacheService != null)
                                && ((state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if ((cacheService != null)
                            && (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    boolean canStream = (cacheService != null)
                            && ((streamState = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the track to be current in the service's copy of this playlist
                    // and playing; stop needs it playing or paused, and rewind also needs a
                    // position above 0. For a track that is not current, rewind appears when the
                    // cache holds saved progress above 0.
                    boolean isCurrentTrack = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own playbackState rather than asking the
                    // service. Play is hidden only when this is the current track and the state is
                    // Playing; pause shows for Playing or Preparing, and stop for any state except
                    // Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file is in the cache.
                    if ((item != null) && cacheService.isCached(item.uri)) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not a row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info stores the chosen item and opens progress dialog 3; onPrepareDialog then starts the
        // fetch and showTrackInfo replaces the progress dialog with the details.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type checks the write-settings permission (needed from API 23) first and
            // only then storage, via saveWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            // An empty description falls back to the listening_to text built
                            // around the app name.
                            String shareMessage = (description.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A new request code for each play PendingIntent keeps pending auto-plays
                        // of different tracks from sharing one PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                createPlayIntent(this, playlist, itemId, selected.title, requestCode);
                        if (playIntent != null) {
                            // With the cache service bound the download is queued directly with
                            // auto-play; otherwise the same request goes out as a DOWNLOAD start
                            // command carrying the AUTOPLAY flag and the play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(selected.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast15925");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent =
                                    new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack, which resumes from any cached progress.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15925");
                break;
            case 16:
                // Pause and stop act only when the chosen row is still the service's current track
                // in this playlist, so a menu opened before the track changed does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18:
                // For the current track the service seeks to 0 and the saved progress is reset;
                // for any other track only the saved progress is reset to 0, so the next playTrack
                // sends SEEK_TO 0. Either way the rows are redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service the delete is sent as a DELETE start
                        // command instead of a direct call.
                        if (cacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(selected.uri);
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
    public void onPause() {
        super.onPause();
        // Saves the scroll row, playback state and current index each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                intent.putExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast15925");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service while it holds this playlist; otherwise
            // only the local index moves and the rows are redrawn, with no playback started.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast15925.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast15925.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist and, while it
            // is loaded in the service, on the service's copy too.
            Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getPlaybackOrder();
            final String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
            if (isPlaylistPlaying()) {
                audioService.getPlaylist().shuffleMode = mode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode current = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: from ONE_TRACK it
            // becomes ALL_TRACKS with the repeating_all_songs toast.
            switch (current) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so a change made in the preferences
        // screen applies when returning.
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE, not started; playTrack
        // starts it when a track is played.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START",
                            null, this,
                            AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, BIND_IMPORTANT raising its priority while
        // bound; when it is already bound the shared and podcast cache files are selected and
        // merged again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent =
                    new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
                            null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                        Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && (cacheService != null)) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast15925_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, so a second onStart without
        // onStop does not register it twice; all of them go through LocalBroadcastManager, so only
        // broadcasts from inside this app arrive.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast15925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is still saving or expanding it.
        if (playlistExpandable && !Podcast15925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache before the cache is saved and unbound, so no row
        // reads from a service that is going away.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }

        // Must run before cacheService is set to null below, since the service instance is passed
        // in.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon, or removed from the menu entirely.
        if (showShareItem) {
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

        // Refresh stays only when needed; a refresh animation requested before the menu existed
        // starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-current is visible only when the service holds this playlist and it has a current
        // track.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean enabled = ((playlist != null) && (audioService != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (playlist.getCurrentIndex() != -1));
            gotoCurrent.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track, handing the playlist
                // over through the manager's static slot; without one a toast says there is no
                // current track.
                boolean sameList = (playlist != null) && (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = (sameList) ? playlist.getCurrentIndex() : -1;
                if (sameList && (currentIndex != -1)) {
                    intent =
                            new Intent(this,
                                    Podcast15925_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast15925_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(Podcast15925.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With the service active, the share text is the listening_to message around the
                // now-playing text (unless that text is the no_track placeholder string) followed
                // by the current item's uri; otherwise the playlist's current item is described,
                // and an empty result falls back to the app name.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                String shareMessage;
                if (shareText.length() == 0) {
                    shareMessage =
                    getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                } else {
                    shareMessage = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand, so the list returns to the same
                // row once the refreshed playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast15925");
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Applied to the local playlist and, while loaded in the service, to the service's
                // copy.
                Playlist.ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_on
                        ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                if (isPlaylistPlaying()) {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE
     * in a fixed-name shared preferences file; the toast shows only for a non-empty message, so
     * the menu paths, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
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
    }

    /**
     * True when the service holds a version of this playlist, whether or not it is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list view is looked up right after super.onCreate, so the layout must already be in
        // place by then.
        super.onCreate(savedInstanceState);

        // Created before onStart runs, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15925_activity_title);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex =
                    AppUtils.getThemeColor(this);
        }

        boolean collapsePlayer;

        // A restored instance brings back the info-dialog state, status text and refresh flags;
        // collapsePlayer becomes true when an info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            collapsePlayer = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                collapsePlayer = true;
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
                setStatusText(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            collapsePlayer = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, nothing
        // new is started and the result broadcast is awaited; the flags are computed only on a
        // fresh start, since a restore already brought them back.
        if (Podcast15925_PlaylistManager.isLoadingOrExpanding(this)) {
            // just wait for the results
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15925_track_types,
                        R.array.Podcast15925_track_files);
                needRefreshAction = playlistExpandable;
            }
            // show the animation if it is in progress only...
            if (Podcast15925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15925_track_types,
                    R.array.Podcast15925_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a one-day max age (86,400,000 ms) normally, and with 0 when
                // recreating with an info dialog showing or a fetch pending.
                loadPlaylist((!showingTrackInfo && !collapsePlayer) ? (24 * 60 * 60 * 1000) : 0);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // repeat off and the fixed playback order, and shown without any round trip
                // through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast15925/podcast_playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast15925_track_files,
                        R.array.Podcast15925_track_titles,
                        R.array.Podcast15925_track_descriptions,
                        R.array.Podcast15925_track_types);
                resourceExpander.type = Playlist.PlaylistType.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast15925_Episode";
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        // Allow the volume to be changed even when no audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The rotation is read once, at creation.
        Display display =
                ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the service reference dropped before the activity goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen from requestSettingsPermission; when
        // permission is now granted and a request is pending, it continues to the storage check,
        // otherwise the pending request is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    saveWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Below API 23 this returns true without asking; from API 23 the user must grant
     * write-settings through the system screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules a
        // ringtone out.
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // device is not capable of voice telephony (tablet, etc.)
                return false;
            }
        }
        return true;
    }

    /**
     * Managed dialogs are created once and reused by showDialog, so their content is filled in
     * onPrepareDialog each time. Dialog 2 shows track details and clears showingTrackInfo when
     * closed; dialog 3 is the progress shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory =
                        LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status expands again and a
        // SAVED status reloads with a one-day max age; other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast15925_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the five sections: the title always shows (with a placeholder when empty), while
        // artist, album, year, server and description show only with non-empty text, with each
        // section's heading, divider line and text shown or hidden together.
        if (id == 2) {
            if (showingTrackInfo && (infoDialogView != null)) {
                TextView titleText =
                        (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null &&
                            (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeaderView =
                        infoDialogView.findViewById(R.id.artist_heading);
                View artistLineView =
                        infoDialogView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) infoDialogView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeaderView =
                        infoDialogView.findViewById(R.id.album_heading);
                View albumLineView =
                        infoDialogView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeaderView =
                        infoDialogView.findViewById(R.id.year_heading);
                View yearLineView =
                        infoDialogView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeaderView =
                        infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeaderView =
                        infoDialogView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // has content to scroll.
                            scrollView.post(new Runnable() {
                                                public void run() {
                                                    scrollView.scrollTo(0, infoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending track: a live stream with a new uri fetches server
            // headers, a live stream with a known uri shows empty info at once, an asset is read
            // from its file descriptor, and anything else is read by StreamInfoTask.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        // live stream: try to get the server's headers
                        Downloader headerGrabber = new Downloader(new Podcast15925TrackDownloadListener(this, item));
                        pendingTask = headerGrabber;
                        headerGrabber.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener trackInfoCallback = new Podcast15925TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                        pendingTask = infoTask;
                        try {
                            AssetManager am = getAssets();
                            String fileName = item.uri;
                            String audioFolder = playlist.folder;
                            // The asset path joins the playlist folder and the uri. Example:
                            // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or
                            // empty folder gives "ep1.mp3".
                            String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ?
                                    audioFolder + "/" + fileName : fileName;
                            infoTask.execute(new AssetFileDescriptor[]{am.openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast15925ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(trackInfoCallback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending track the progress dialog is removed and a toast says why.
                if (handler != null) {
                    handler.post(new Podcast15925ErrorRunnable(this));
                }
            }
        }
    }
}
