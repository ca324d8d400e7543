/*
 * Runs a podcast screen: episodes are listed in a RecyclerView, played through a bound audio
 * service and downloaded through a bound audio cache service. onCreate either builds the playlist
 * from resource arrays or asks the playlist manager service to load or expand it. The resulting
 * broadcast installs the playlist, syncs it with the audio service and sets up the adapter.
 * onStart binds both services and registers four local receivers that redraw rows, and onStop
 * saves, unbinds and unregisters. Context menus encode the action as the group id and the row as
 * the item id. Track details flow through two managed dialogs fed by background tasks.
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
 * Podcast Activity
 */
public class Podcast36257
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set this to <code>false</code> to disable the ability to download files ahead of playing them. Set to
     * <code>true</code> to enable the ability to explicitly download audio files (not just stream them).
     */
    private static boolean showDownloadOptions = true;

    /** Use this to check if there is any parent activity that matches current name. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Used by track info code, save and restore instance state. */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is open, and onPrepareDialog reapplies it once the description section
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog. setTrackInfo fills it, and onPrepareDialog shows the
     * "no title" string when it is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream statistics lines built by setTrackInfo. It is an empty string for items
     * without stream metadata, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is showing. It must be set
     * before showDialog(3), because onPrepareDialog reads it to choose a task. It is also saved as
     * a parcelable, and onCreate then treats track info as requested.
     */
    AudioItem pendingAudioItem;
    /**
     * The background task fetching track details. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI in onPrepareDialog. When they are equal, no download is
     * started and empty metadata is shown instead. The field is volatile and is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and when it is restored as
     * true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text put in the track title view, saved and restored so it survives recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * gates the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist exist. onCreate always
     * resets it to false.
     */
    private boolean needsAutoPlay;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, paired
     * with pendingTrackIndex. A value of -1 means nothing is pending, and every cancel, denial or
     * completion path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** Whether or not we are retaining our non-configuration instance data. */
    private boolean retainingInstance;

    /** Display rotation currently in effect. */
    private int displayRotation = -1;

    /**
     * Playlist instance.
     */
    private Playlist playlist;

    /** RecyclerView used to display the playlist. */
    protected RecyclerView recyclerView;

    /** Layout manager used with recyclerView. */
    protected LinearLayoutManager layoutManager;

    /**
     * Filled once from AppUtils.getThemeColor and later passed to AppUtils.getAppName for the
     * fallback share text.
     */
    int appNameIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever runs first: the service connection callback or setupAdapter.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * audioServiceBound is true from onServiceConnected until onStop unbinds. audioServiceBinding
     * stops a second bindService call while a bind is still pending. onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Guards against starting and binding the cache service twice before its connection callback
     * arrives. onStop resets it so the next onStart starts the service again.
     */
    private boolean cacheServiceStarted;
    private CacheSnapshot pendingCacheItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Blink phase for the current time label. Each timer run applies the current phase, then flips
     * it.
     */
    private boolean timeVisible = false;

    /**
     * The refresh menu item. It is null before the menu exists or when refresh was removed from
     * the menu, in which case startRefreshAnimation defers through startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshPending;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Feature switches for the context menu. With the three sound options false, groups 1 to 3 in
     * onContextItemSelected do nothing. Share stays available both as a row option and as a
     * toolbar action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * It is used to defer dialog changes until the current callback returns.
     */
    private final Handler handler = new Handler();

    /** Used by controls to control a pending status. */
    private int toolbarSwatch;
    /**
     * A single reused toast, so rapid toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /** These allow us to suppress things as they are reported by the audio service. */
    private int suppressedFlags = -536870913;
    private int suppressedFlagsAlt = -536870913;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently started cache reconciliation task, kept so onStop can cancel it.
     */
    private Podcast36257.CacheUpdateTask cacheUpdateTask;

    /**
     * Service connection for audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. The null checks below allow
            // for that reference being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Service is live, this is a good time to put our current playlist in it.
            if (playlist != null && audioService != null) {
                // Unless the service has been kept running with a different playlist,
                // we can set this now. Otherwise use what the service has.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity adopts the
                // service's object only when it is the same playlist, so both share one current
                // index and state. When it is a different playlist, both are left alone and the
                // service keeps playing its own. Only an empty service gets our playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Player type 2 is the same value the play intents send as their
                        // PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // Set playlist on our adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Refresh our display via explicit update here (not via broadcast).
                startCacheUpdate();

                // If specified, auto-play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }

            // Rebuilds the options menu so "go to current track" reflects whether the service now
            // plays this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Service connection for audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Tell service to get the on-disk cache file, so we can get a map of everything that's in our
            // playlist.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast36257_cache.dat");

            // Cache tracking on the audio service is re-enabled only when the service is playing
            // this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Tell the service to update its player state (and thus our display).
                audioService.setCacheEnabled(true);
            }

            // Notify our adapter that we have data now.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The service doubles as the adapter's CacheSnapshot, which rows query for their
                // download state.
                adapter.setCacheSnapshot(audioCacheService);
            }

            // Do the things we need to do to manage the cache.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the snapshot so rows stop querying a service that is no longer connected.
            pendingCacheItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /** Toggles the visibility of the current time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting with timeVisible false, the first run hides the label and sets the flag
            // true, the second run shows it, and so on.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runnable that updates playback seek bar once per second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position each run. A position of -1 means no position is known,
            // and the label then resets to "0:00".
            if (audioService != null) {
                // Update the seek bar if we have one.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself every 1000 ms only while playing. Pausing or stopping ends
                    // the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. The caller passes a fresh request code, so
     * pending intents for different tracks are not merged with each other, since extras alone do
     * not make two PendingIntents differ.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for the audio service with track index, player type 2, the playlist id
     * when there is a playlist, the manager prefix and a non-empty title. A nested PendingIntent
     * lets the receiver start a load of the saved playlist JSON through the playlist manager. Each
     * call takes a new request code from RequestCodes.next().
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36257_PlaylistManager.getPackagePrefix());
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast36257_PlaylistManager.createLoadIntent(
                context, "Podcast36257_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Formats an item as "title (details) uri" inside the listening_to string. With artist "A" and
     * album "B" and no date, the text is "T (A, B) uri". With only an album it is "T (B) uri".
     * With only a date, the date follows the parenthesis with no comma. Dates are parsed by
     * DateParser and shown by DateUtils with the date and abbreviated names.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                // Build our text components.
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.date;
                boolean validArtist = artistText != null && artistText.length() > 0;
                boolean validAlbum = albumText != null && albumText.length() > 0;
                boolean validYear = yearText != null && yearText.length() > 0;

                // OK, now format track info.
                if (validArtist || validAlbum || validYear) {
                    String details = titleText + " (";
                    if (validArtist) {
                        details = details + artistText;
                        if (validAlbum) {
                            details = details + ", " + albumText;
                        }
                        if (validYear) {
                            Date date = DateParser.parse(yearText);
                            details += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (!validAlbum) {
                        if (validYear) {
                            Date date = DateParser.parse(yearText);
                            details += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + albumText;
                        if (validYear) {
                            Date date = DateParser.parse(yearText);
                            details += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    titleText = details + ")";
                }

                // titleText is non-empty here, so a space always separates it from the URI.
                message = (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri;
            } else {
                // No track info, so fall back to the URI if we have it.
                String uri = audioItem.uri;
                // With no title, the URI alone is used. When both are empty, the message is empty,
                // but it is still wrapped by listening_to.
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the pending kind and index before any prompt, because onRequestPermissionsResult
     * reads pendingTrackIndex. The ringtone kind doubles as the permission request code, and the
     * result switch maps 1, 2 and 3 back to RingtoneManager types.
     */
    private void setRingtoneWithPermission(int ringtoneService, int trackIndex) {
        pendingRequestCode = ringtoneService;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one listener for both buttons. Only the positive
                // button goes on to the system permission request, and the negative button or a
                // cancel clears the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast36257.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Clear pending info, since request was cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending info, since request was cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneService);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending pair is
            // cleared straight away.
            switch (ringtoneService) {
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

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD to the playlist manager service with the JSON file name and a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Kick off a playlist load. This might obviate our need to expand the playlist.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.action.LOAD", null,
                this, Podcast36257_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36257_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /** Shows the track info dialog for the given item, using stream metadata if available. */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult metadata) {
        // Clearing the pending task and item first means a cancel of the progress dialog arriving
        // after results no longer cancels anything.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // The dialog swap is posted, so it runs after the current callback on the handler's
            // thread. The progress dialog is removed, fields are filled, the scroll offset resets
            // so new info starts at the top, and dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /** Sets the repeat mode on the audio service and playlist object. Display provided message in a toast. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service, the local playlist and the REPEAT_MODE preference in a separate
        // named preferences file, stored as the enum name. commit writes synchronously. A null
        // message, as the options menu passes, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode to shared preferences.
        SharedPreferences prefs =
                getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                if (message != null) {
                    if (message.length() > 0) {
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
        }
    }

    /** Fills the track info fields from the audio item and optional stream metadata. */
    private void setTrackInfo(AudioItem audioItem, DownloadResult metadata) {
        String shoutcastText;
        // Both null and the DownloadResult.empty() instance, compared by reference, mean there is
        // no stream data to show.
        if (metadata != null && metadata != DownloadResult.empty()) {
            // When the stream reports a song title, the dialog title becomes the item title, a
            // blank line, then the song. An empty song title leaves the item title alone.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // A non-zero status selects the online text. The listener counts, peak, maximum and
            // bitrate follow, one per line.
            shoutcastText = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so bindTrackInfoSection hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument. Back or
        // outside taps reach cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Returns <code>true</code> if the cached file with the given name exists on disk. */
    private boolean isCachedFilePresent(String fileName) {
        // The field is read once into a local, so the null check and the use see the same
        // reference. CacheUpdateTask calls this method off the main thread.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBad(String filename) {
        // A null name always counts as not different, so no download is started for it.
        return filename != null && !filename.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Asks to open the system write-settings screen for this app's package URI, with request code
     * 50. onActivityResult checks that code, rechecks canWrite and resumes the ringtone flow,
     * which may still ask for storage permission.
     */
    private void requestWriteSettingsAndSetRingtone(int ringtoneService, int trackIndex) {
        pendingRequestCode = ringtoneService;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the settings activity and wait for a result.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Clear pending info, since request was cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear pending info, since request was cancelled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /** Hands the given playlist to the audio service, keeping the current track if the service plays the same list. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. If the service holds a different
        // playlist, the method returns and leaves the service untouched. If the service holds no
        // playlist, the new one is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds the activity's playlist object, index repair is
                // skipped and only the playback state is copied.
                if (!currentPlaylist.isIdenticalTo((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service sits at index 3 on item X, and X is at index 5 in the
                    // refreshed list. The index no longer matches, so X is looked up by item, then
                    // by URI, and the new list's index becomes 5. An unmatched item yields -1, and
                    // the index is then left unset.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // Find the AudioItem that was being played.
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            // Use index if we can find it.
                            currentIndex = newPlaylist.indexOf(oldAudioItem);
                            // Fallback to URI if that fails.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so rows keep showing
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        // The view is looked up lazily. playTrackAt and onStop null it, so the next call finds it
        // again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playing the selected track on the audio service.
     *
     * @param trackIndex Playlist index.
     */
    private void playTrackAt(int trackIndex) {
        // The local current index is updated even when no play happens. The item comes from the
        // adapter, and nothing plays without both an adapter item and a connected service.
        // Auto-play before connection therefore waits for onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume from the saved position, if any.
                int position = audioCacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                }
            }
            // The service is started, not only bound, so it keeps playing after the activity
            // unbinds. It is bound here only if no binding exists yet.
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and, for ringtones only, a phone radio. The first one that fails shows its own long
        // toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual write is done by SetRingtoneService from the item, the playlist
                    // folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used by this screen have names. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands podcast episodes.
     */
    private void expandPlaylist() {
        // Registers a playlist shell, carrying the id, MANUAL type, modes and episode class, in
        // the manager's loaded-playlist slot. It then sends EXPAND with the four resource array
        // ids and asks for a save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // the spinner started here.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36257_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36257/podcast_playlist_5";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36257_Episode";
        Podcast36257_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast36257_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast36257_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36257_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast36257_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36257_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets up the playlist adapter.
     * <p>
     * This should be called at these points in the activity lifecycle:
     * <ul>
     * <li>In onCreate.</li>
     * <li>In the Playlist Manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcast handlers.</li>
     * </ul>
     */
    private void setupAdapter() {
        // The adapter is created once. Later calls only swap in the new playlist and cache
        // snapshot, and restore the saved scroll row.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36257));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never takes over this playlist's own paused playback. Example: service paused on this
        // playlist, autoPlayTrack 2. Nothing plays, but autoPlayTrack is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentSameAsNew = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! currentSameAsNew)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean currentSameAsNew = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! currentSameAsNew)) {
                    playTrackAt(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return Shuffle preference as a {@link Playlist.ShuffleMode} value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Restores scroll position of the album list.
     */
    private void restoreScrollPosition() {
        // Reads the "listIndex" row saved by saveScrollPosition from the activity's own
        // preferences. It defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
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
     * Save scroll position of the album list.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Also save the current track's play status for later reference.
                    if (playlist != null) {
                        // Saves the playback state name and current index next to the scroll row
                        // in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns <code>true</code> if current playlist is playing on the audio service; otherwise <code>false</code>. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Do we have permission to write settings?
     *
     * @return <code>true</code> if we have permission to write settings; otherwise <code>false</code>.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M the permission is granted at install, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /** Runs a new cache update task. */
    private void startCacheUpdate() {
        // Each call starts a fresh task, and only the latest one is kept for onStop to cancel.
        // AsyncTask.execute runs tasks one after another on the default serial executor.
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /** Returns <code>true</code> if the device has a phone radio (or the type cannot be determined). */
    private boolean hasTelephony() {
        // A missing telephony service counts as having a phone radio. Only PHONE_TYPE_NONE blocks
        // ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Swaps the refresh icon for a progress layout. Without a menu item yet, it only records
        // that the spinner is wanted.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's loaded-playlist slot before SAVE is sent, and
        // the manager writes it to the JSON file.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.action.SAVE", null,
                this, Podcast36257_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36257_playlist.json");
        Podcast36257_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        // Opens the episode screen at this track with CLEAR_TOP and passes the playlist through
        // the manager slot. The launch waits until AdLoader's interstitial step is done.
        final Intent intent = new Intent(this, Podcast36257_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast36257_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Row options are added as group id = action and item id = row position, which
        // onContextItemSelected reads back. The codes are 4 share, 6 info, 11 download and play,
        // 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
        // Without a cache service, only info and share appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // A remote item not yet cached gets download and stream options. A local or
                // already cached item takes the plain playback branch.
                boolean showCacheOptions =
                        audioItem != null && audioItem.isRemote() && ! audioItem.isLocal() &&
                                ! audioCacheService.isCached(audioItem.uri);
                if (showCacheOptions) {
                    if (showDownloadOptions) {
                        boolean canCache = false;
                        String key = audioItem.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(key);
                            // Example states: NONE gives download and play, download, and stream.
                            // STREAMING gives only download. DOWNLOADING gives only cancel.
                            canCache = (cacheState != CacheItem.CacheState.QUEUED) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                    (cacheState != CacheItem.CacheState.PLAYING);
                        }

                        if (canCache) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel = false;
                    if (audioCacheService != null) {
                        canCancel = (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
                    }

                    if (canCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        String url = audioItem.uri;
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                        canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                (cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean currentlyPlaying = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentlyPlaying = playlist.isCurrentIndex(position);
                    }
                    // currentlyPlaying can be true only when audioService is non-null, so these
                    // calls are reached only with a connected service.
                    if (currentlyPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // If we're not using the audio service, we may still need to offer rewind.
                        int currentPosition = audioCacheService.getProgress(audioItem.uri);
                        if (currentPosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean currentlyPlaying = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentlyPlaying = playlist.isCurrentIndex(position);
                    }
                    // Uses the playlist's recorded playback state rather than asking the service.
                    // Play is offered unless this row is current and Playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if ( ! currentlyPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentlyPlaying) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // If we're not using the audio service, we may still need to offer rewind.
                        int currentPosition = audioCacheService.getProgress(audioItem.uri);
                        if (currentPosition > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache holds.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36257_activity_title);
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
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings request. The flow resumes only when the permission is now
        // held and both pending values are set, and a denial clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear pending info, since request was denied
                pendingRequestCode = -1;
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
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and starts the current index, falling back
            // to 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36257");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous goes to it. Otherwise only the
                // local cursor moves and the rows redraw, leaving other playback alone.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass()));
                } else {
                    // Local prev that doesn't interrupt the service.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Local next that does not interrupt the service.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE. The service's copy changes only when it
                // plays this playlist.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from
                // OFF when there is no playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. An id of -1 means no row,
        // and the superclass handles it.
        int options = item.getItemId();
        if (options == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean logPlay = false;
        switch (groupId) {
            case 1:
                // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, options);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, options);
                    }
                }
                break;
            case 2:
                // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, options);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, options);
                    }
                }
                break;
            case 3:
                // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, options);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, options);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(options);
                        if (audioItem != null) {
                            // Builds the share text with describeItem. An empty result is replaced
                            // with the app name inside the listening_to string.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(options);
                    if (audioItem != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // starts the fetch from it.
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(options);
                    // only non live streaming files can be cached
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // tell the audio service to autoplay our file once it's downloaded
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist, options,
                                        audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(options);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            intent =
                                    new Intent(
                                            "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(options);
                    if (audioItem != null) {
                        audioCacheService
                                .cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrackAt, which starts or binds the service as
            // needed.
            case 14:
            case 15:
                // stream or play
                playTrackAt(options);
                logPlay = true;
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(options)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(options)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // The current row seeks the player to 0 and resets its cached progress. Other
                    // rows only reset cached progress. The rows redraw when either path ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(options)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(options), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        // For non-playing element, set progress to 0.
                        audioCacheService.setProgress(playlist.getUri(options), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(options);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(
                                    audioItem.uri);
                        } else {
                            intent =
                                    new Intent(
                                            "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logPlay) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast36257");
        }

        // Returns true for every handled group, even when a disabled switch made the option do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36257_activity_title);

        // The recycler view is looked up after super.onCreate, so the layout must be in place by
        // then.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppUtils.getThemeColor(this);
        }

        // Handle a saved instance state object.
        boolean trackInfoRequested;
        // A pending track info item also counts as a request, so the playlist load below uses a
        // max age of 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoRequested = true;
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
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded, with max age 24*60*60*1000 =
        // 86,400,000 ms, or 0 while track info is shown. Otherwise the playlist is built directly
        // from the four resource arrays and the adapter is set up now, since no broadcast will
        // follow.
        if (! Podcast36257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36257_track_types,
                    R.array.Podcast36257_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                // Load only fresh playlists unless track info is showing.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);
            } else {
                // No files to expand, so make a basic playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.id = "Podcast36257/podcast_playlist_5";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast36257_track_files,
                        R.array.Podcast36257_track_titles,
                        R.array.Podcast36257_track_descriptions,
                        R.array.Podcast36257_track_types);
                tracks.type = Playlist.PlaylistType.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36257_Episode";
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // The manager is already busy, for example after a rotation, and its broadcast will
            // deliver the playlist. Expandability is recomputed only without saved state, and the
            // spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast36257_track_types,
                                R.array.Podcast36257_track_files);
            }
            if (Podcast36257_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hook up our volume controls to affect music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // managed dialog is shown again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the running fetch and removes dialog 3, so the next
                    // showDialog(3) builds it fresh.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingAudioItem = null;
                                removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the toolbar with an icon, or removed entirely.
        if (shareActionEnabled) {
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
        // Refresh stays only for expandable playlists. Keeping refreshItem lets a spinner
        // requested earlier start now.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and drops the service reference before teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service plays this playlist and a current
                // index exists. Otherwise a toast explains, and the item still counts as handled.
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playing && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast36257_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast36257_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                {
                    Intent intent =
                            new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    // The scroll row is saved first, so setupAdapter restores the same spot after
                    // the expanded playlist arrives.
                    saveScrollPosition();
                    expandPlaylist();

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Refresh", "Podcast36257");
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
            case R.id.share:
                {
                    String message = "";
                    // Prefers the service's now-playing text, skipping the placeholder "no track"
                    // string, plus the current URI. Otherwise it describes the local current item.
                    // An empty result falls back to the app name.
                    if (audioService != null && audioService.isActive()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0
                                && ! currentTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, currentTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                AppUtils.getAppName(this, appNameIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    // The shuffle items do not set handled, so their result comes from the
                    // superclass.
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.getPlaylist().shuffleMode = mode;
                    }
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.getPlaylist().shuffleMode = mode;
                    }
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll row, playback state and current index are stored every time the screen leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Shows or hides one section of the track info dialog.
     *
     * @return <code>true</code> if the text was put into the section's text view.
     */
    private boolean bindTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Shows heading, divider and text only for non-empty text. It returns true only when the
        // text view exists and received the text. Example: an empty artist hides all three views
        // and returns false.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the reused dialog view from the fields. This runs on every showDialog(2),
            // including after recreation.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                if (bindTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // Restore the previous scroll position once laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout. Before layout the content
                        // has no height, so the offset would have nothing to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Picks one fetch per item and returns right after starting it. Live streams download
            // stream data, unless their URI equals lastBadHtml. Assets read the file at
            // folder/uri, for example "audio/a.mp3". Everything else reads stream info from the
            // URI.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        Downloader shoutcastTask = new Downloader(new Podcast36257TrackDownloadListener(this, audioItem));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoListener listener = new Podcast36257TrackInfoLoadListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Podcast36257ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, so the progress dialog is closed with an error toast. The removal is
            // posted so it happens after the current showDialog call finishes, not from inside it.
            if (handler != null) {
                handler.post(new Podcast36257TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            // Uses the same condition as the "go to current track" action, so the item is shown
            // only when it would work.
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playing && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 come from setRingtoneWithPermission. An empty result array, meaning a
            // cancelled request, does nothing. The pending pair is cleared after every code,
            // including ones passed to the superclass.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending update info.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Use this restart as a cue to update playlist files.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status =
                    Podcast36257_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Max age is 1 day.
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Scroll position will be restored later, in setupAdapter().
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save track info if it's still showing.
        if (pendingAudioItem != null) {
            // The item is saved so onCreate can resume the fetch, with max age 0 for the playlist
            // load.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows. Otherwise nothing is
        // written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh play mode prefs.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start services and bind as appropriate.
        if (! audioServiceBound) {
            if (! audioServiceBinding) {
                audioServiceBinding = true;
                Intent intent =
                        new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                                AudioService.class);
                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound, as important. If it is already bound, its
        // cache files are reloaded directly, and that reload's LOADED broadcast refreshes the
        // rows.
        if (!cacheServiceBound) {
            if (! cacheServiceStarted) {
                cacheServiceStarted = true;
                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
            }
        } else {
            // Already connected to the cache, so reload its files directly.
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36257_cache.dat");
            }
        }

        // Each receiver is registered once per start through LocalBroadcastManager, so only
        // in-process broadcasts arrive. onStop unregisters and nulls them so the next onStart
        // registers them again.
        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.ERROR");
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

        // Saves the playlist unless the manager is busy writing or expanding it.
        if (playlistExpandable && ! Podcast36257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the audio service.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter's snapshot is cleared before the cache service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }

        // Ask the service to save the cache state.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            // Resetting cacheServiceStarted makes the next onStart start and bind the cache
            // service again.
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so lazy lookups find them again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColorIndex, int backgroundIndex) {
        // An index of -1 means no title color, so the previous swatch is kept.
        if (titleTextColorIndex != -1) {
            toolbarSwatch = titleTextColorIndex;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playing is true when the service exists and has no playlist or the same one. It
                // is computed before playlist is replaced, so it compares against the old list.
                // Example: no connected service gives false.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast36257_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets the default repeat mode (OFF) and the current shuffle
                    // mode, then is synced with the service and shown.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Set up adapter.
                    setupAdapter();

                    // Save this playlist now, so the edits to shuffle/repeat modes won't be lost.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist files, so start an expansion.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast36257_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Handled like the loaded case but without a save, since the expansion was
                    // requested with SAVE_AFTER_EXPANDING. The spinner stops either way.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Set up adapter.
                    setupAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if (!"com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.garvalix.alquranfull.quranmp3.Podcast36257.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here. The status extra must be an exact
                // PlaylistStatus name, or valueOf throws IllegalArgumentException.
                String statusString =
                        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A cache status change redraws all rows so download indicators update.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Async notify the adapter about the changed items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A toast appears only when the deleted file's URI belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast36257.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger reconciliation and a
                    // redraw.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast36257_cache.dat")) {
                        startCacheUpdate();

                        // Async notify the adapter about the changed items.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // No processing at present.
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Non-empty error messages from the cache service are shown as a long toast.
                if (message != null) {
                    if (message.length() > 0) {
                        Toast.makeText(Podcast36257.this, message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one playing.
            if (! isPlayingThisPlaylist()) {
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
                if (seekBar != null) {
                    // The seek bar and time label follow the service's reported position,
                    // defaulting to 0 when it is missing.
                    int currentPosition = intent.getIntExtra(
                            "com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text.
            } else if (!"com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Service errors replace the track title text.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /** A task used to refresh cache contents. */
    final class CacheUpdateTask extends AsyncTask<Void, Object, Object> {
        public CacheUpdateTask() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Reconciles cache entries for every playlist item and returns whether anything
            // changed. A pinned entry whose file or storage is missing is unpinned. An unpinned
            // DOWNLOADED entry is pinned when its file exists, or reset to NONE. Example:
            // DOWNLOADED, unpinned, file present gives pinned and updated true.
            boolean updated = false;
            AudioCacheService audioCacheService = Podcast36257.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean greenLightDownloads = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty().
                    AudioItem currentAudioItem = currentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean thisItemIsCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                            // Check for 0-length or missing cache file.
                            if (audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (! (storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        // No offline file, or offline storage is not available.
                                        audioCacheService.setPinned(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Check for queued items, kick off download if allowed.
                                if (greenLightDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!currentlyPlaying || !thisItemIsCurrentAudioItem)) {
                                    // Update state to STOPPED, lest it stay in PLAYING indefinitely.
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Check for items that the audio service is currently playing.
                            if (currentlyPlaying && thisItemIsCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not connected, so only check the downloaded files.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setPinned(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always a boxed boolean from doInBackground. Rows redraw only when
            // something changed and the task was not cancelled.
            Boolean success = (Boolean) result;
            if (! isCancelled() && success && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
